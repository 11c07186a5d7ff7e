/*
 * Runs a QuartzTask's slices as one Quartz Job: each firing loops over the slices whose Redis
 * execution key is absent, picks one at random, takes a RedisLock on that key, records the key and
 * calls the task's worker. The loop stops when no slice is pending, when
 * DQHelper.isExecutionAllowed refuses, or after more than 100 lock failures in a row. Inputs come
 * from the JobDataMap entries quartzTask and dqSerializableConfig, and the chosen slice is handed
 * to the worker in the context under taskSlice. A task with no slices runs as one default slice.
 */
package com.github.drameno.dquartz.job;

import com.github.drameno.dquartz.config.DQSerializableConfig;
import com.github.drameno.dquartz.core.DQHelper;
import com.github.drameno.dquartz.exception.DQException;
import com.github.drameno.dquartz.redis.RedisLock;
import com.github.drameno.dquartz.redis.RedisOpr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamJob implements Job {
  private static final Logger logger = LoggerFactory.getLogger(TeamJob.class);
  /**
   * 没有任何分片时默认的分片ID
   */
  private static final String DEFAULT_SLICE_ID = "DEFAULT_SLICE_ID";


  /**
   * checks that every slice is non-null and has a non-empty, unique id
   */
  public static void validateSlice(QuartzTask quartzTask) {
    List<TaskSlice> taskSlices = quartzTask.getTaskSlices();
    // A null or empty list passes, since execution falls back to the default slice.
    if (taskSlices == null || taskSlices.isEmpty()) {
      return;
    }
    // Used only in error messages, e.g. group g1 and name job1 give g1_job1.
    String taskInfo = quartzTask.getJobGroup() + "_" + quartzTask.getJobName();
    List<String> sliceIds = new ArrayList<>();
    for (TaskSlice taskSlice : taskSlices) {
      if (taskSlice == null) {
        throw new DQException("taskSlice is null; [" + taskInfo + "]");
      }
      String sliceId = taskSlice.getSliceId();
      if (sliceId == null || sliceId.isEmpty()) {
        throw new DQException("taskSlice id is empty; [" + taskInfo + "]");
      }
      // Linear search over the ids seen so far; ids a, b, a throw on the third slice.
      if (sliceIds.contains(sliceId)) {
        throw new DQException("sliceId:+" + sliceId + " is duplicate; [" + taskInfo + "]");
      }
      sliceIds.add(sliceId);
    }
  }

  @Override
  public void execute(JobExecutionContext jobExecutionContext) {
    logger.debug(" >> TeamJob << " + DQHelper.getJobName(jobExecutionContext));
    try {
      JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();

      QuartzTask quartzTask = (QuartzTask) jobDataMap.get("quartzTask");

      boolean singleton = quartzTask.isSingleton();
      if (singleton) {
        if (DQHelper.sameJobRunning(jobExecutionContext)) {
          logger.warn(quartzTask.getJobGroup() + "_" + quartzTask.getJobName() + " is running, wait for next turn.");
          return;
        }
      }

      DQSerializableConfig dqSerializableConfig = (DQSerializableConfig) jobDataMap.get("dqSerializableConfig");
      DQHelper dqHelper = new DQHelper(dqSerializableConfig);

      //for redis lock
      int lockExpireSeconds = dqSerializableConfig.getLockExpireSec();
      int jobInstanceRecordExpireSeconds = dqSerializableConfig.getJobInstanceRecordExpireSec();
      // Caps consecutive lock failures only, since the counter is reset after each successful
      // acquire; the 101st failure in a row ends the loop.
      int maxTimes = 100;
      int lockFailTimes = 0;

      while (true) {
        // Recomputed on every pass, so a slice whose key was written since the previous pass, by
        // this loop or under the same key elsewhere, drops out.
        List<TaskSlice> pendingSlices = getPendingSlices(jobExecutionContext, dqHelper, quartzTask);
        if (pendingSlices.isEmpty()) {
          logger.debug("no pending slices for {}", DQHelper.getNoSingletonJobInstanceId(jobExecutionContext));
          break;
        }
        //1.choose
        TaskSlice randomChooseSlice = randomChooseSlice(pendingSlices);
        // Placed in the context before the pre-check and the worker call, both of which receive
        // this context.
        jobExecutionContext.put("taskSlice", randomChooseSlice);

        //2.try lock
        if (!DQHelper.isExecutionAllowed(quartzTask, jobExecutionContext)) {
          // A refusal ends the whole loop, not just this slice.
          break;
        }
          String sliceId = randomChooseSlice.getSliceId();
          String sliceRedisExecutionKey = dqHelper.formatRedisKey(DQHelper.getSliceExecutionId(jobExecutionContext, sliceId));
          RedisLock redisLock = new RedisLock(dqSerializableConfig, lockExpireSeconds, sliceRedisExecutionKey);
          boolean acquire = redisLock.acquire();
          if (!acquire) {
            lockFailTimes++;
            if (lockFailTimes > maxTimes) {
              logger.warn("redisLock acquire fail count exceeded[max=" + maxTimes + "], current lockKey=" + sliceRedisExecutionKey);
              break;
            }
            // Retries with a fresh pending list and a new random pick rather than waiting on the
            // same slice.
            continue;
          }
          lockFailTimes = 0;
          //3.record execution + run
          Job worker = null;
          try {
            worker = quartzTask.getWorker();
            logger.debug(" worker: {}, sliceId: {} started", worker, sliceId);
            // Writes the key before the worker runs, so later pending scans skip this slice even
            // while it is still executing.
            dqHelper.getRedisOpr().setex(sliceRedisExecutionKey, jobInstanceRecordExpireSeconds, sliceRedisExecutionKey);
            worker.execute(jobExecutionContext);
          } catch (Exception e) {
            // A worker exception is logged and swallowed so the loop moves on to other slices.
            logger.error("TeamJob ERROR, sliceId=" + sliceId, e);
          } finally {
            logger.debug(" worker: {}, sliceId: {} finished", worker, sliceId);
            // Runs even after a failure, so a failed slice is not picked again in this loop.
            dqHelper.getRedisOpr().setex(sliceRedisExecutionKey, jobInstanceRecordExpireSeconds, sliceRedisExecutionKey);
          }
      }
    } catch (Exception e) {
      // Catches anything from the setup, such as a missing or mistyped JobDataMap entry, so no
      // exception reaches Quartz.
      logger.error("TeamJob ERROR", e);
    }
  }

  /**
   * 获取本次未处理item
   */
  private List<TaskSlice> getPendingSlices(JobExecutionContext jobExecutionContext,
                                          DQHelper dqHelper, QuartzTask quartzTask) {
    List<TaskSlice> taskSlices = quartzTask.getTaskSlices();
    if (taskSlices == null || taskSlices.isEmpty()) {
      // A fresh default slice is built on each call; its content is null.
      taskSlices = Collections.singletonList(new TaskSlice.Builder().sliceId(DEFAULT_SLICE_ID).build());
    }
    List<TaskSlice> pendingItems = new ArrayList<>();
    RedisOpr redisOpr = dqHelper.getRedisOpr();
    taskSlices.forEach(taskSlice -> {
      // The key combines the execution id from DQHelper with the slice id, matching the key
      // execute locks and writes.
      String sliceRedisExecutionKey = dqHelper.formatRedisKey(DQHelper.getSliceExecutionId(jobExecutionContext, taskSlice.getSliceId()));
      if (!redisOpr.exists(sliceRedisExecutionKey)) {
        pendingItems.add(taskSlice);
      }
    });
    return pendingItems;
  }

  /**
   * 随机抽取item
   */
  private TaskSlice randomChooseSlice(List<TaskSlice> pendingTaskSlices) {
    // The caller's isEmpty check keeps the size at least 1, so nextInt gets a valid bound; e.g.
    // size 3 yields index 0, 1 or 2.
    return pendingTaskSlices.get(new Random().nextInt(pendingTaskSlices.size()));
  }

}
