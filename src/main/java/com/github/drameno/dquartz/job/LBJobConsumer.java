/*
 * Consumer loop that pops packed job contexts from the balanced Redis list and runs their workers
 * on the helper's executor. start blocks the calling thread and keeps polling with a five-second
 * brpop until the helper reports that the consumer has stopped. Each context is deserialized and
 * checked, then handed to the executor, where the lock is marked as already held because LBJob
 * took it before pushing. Contexts that fail the pre-execution check, or whose task is not
 * registered on this node, go through rePushTask, which caps how often the same key is pushed
 * back.
 */
package com.github.drameno.dquartz.job;

import com.github.drameno.dquartz.config.DQSerializableConfig;
import com.github.drameno.dquartz.core.DQHelper;
import com.github.drameno.dquartz.enums.RePushReasonEnum;
import com.github.drameno.dquartz.exception.LBTaskNeedRePushException;
import com.github.drameno.dquartz.redis.LockHeartbeatThread;
import com.github.drameno.dquartz.redis.RedisLock;
import com.github.drameno.dquartz.util.SerializeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LBJobConsumer  {
    private static final Logger logger = LoggerFactory.getLogger(LBJobConsumer.class);
    /**
     * Seconds that brpop waits for an item. On an empty list the loop therefore rechecks the
     * running flag about this often.
     */
    private static final int DEFAULT_TIMEOUT=5;

    private  final DQHelper dqHelper;

    public LBJobConsumer(DQSerializableConfig dqSerializableConfig) {
        this.dqHelper = new DQHelper(dqSerializableConfig);
    }

    public void start() {
        while(dqHelper.isLBConsumerRunning()) {
            // Declared outside the try so the re-push handler can reach the pack. It is still null
            // if the failure came before parsing.
            JobExecutionContextPack executionContextPack = null;
            try {
                DQSerializableConfig dqSerializableConfig = dqHelper.getDqSerializableConfig();
                List<String> values = dqHelper.getRedisOpr().brpop(DEFAULT_TIMEOUT, dqHelper.getBalancedKey());
                // BRPOP returns the list key and the value, or nothing on timeout, so fewer than
                // two elements means nothing arrived.
                if(values==null||values.size()<2){
                    continue;
                }
                ExecutorService executorService = dqHelper.getExecutorService();
                logger.debug("executorService:" + executorService);
                String msg = values.get(1);
                executionContextPack = SerializeUtils.fromPackJson(msg);
                JobExecutionContext context = (JobExecutionContext) SerializeUtils.fromString(executionContextPack.getSerializedExecutionContext());
                JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
                QuartzTask quartzTask = (QuartzTask) jobDataMap.get("quartzTask");
                // PRE_EXE_CHK_FALSE uses the task id as the re-push id, so its count is kept per
                // task.
                if (!DQHelper.isExecutionAllowed(quartzTask, context)) {
                    throw new LBTaskNeedRePushException("execution not allowed: group=" + quartzTask.getJobGroup() + ", name=" + quartzTask.getJobName(), dqHelper.getTaskId(quartzTask), RePushReasonEnum.PRE_EXE_CHK_FALSE);
                }
                // NO_SUCH_TASK uses an empty re-push id, so every such re-push from one config
                // shares the key configId + "#".
                if (!dqHelper.existMemTask(quartzTask.getJobGroup(), quartzTask.getJobName())) {
                    throw new LBTaskNeedRePushException("no such task: group=" + quartzTask.getJobGroup() + ", name=" + quartzTask.getJobName(), "", RePushReasonEnum.NO_SUCH_TASK);
                }
                // The lambda captures this iteration's context, task and config. It runs on the
                // executor while the loop goes on to the next pop.
                executorService.submit(() -> {
                    try {
                        RedisLock redisLock = null;
                        boolean singleton = quartzTask.isSingleton();
                        int lockExpireSeconds = dqSerializableConfig.getLockExpireSec();
                        int jobInstanceRecordExpireSeconds = dqSerializableConfig.getJobInstanceRecordExpireSec();
                        String jobInstanceId = DQHelper.getJobInstanceId(context, singleton);
                        String noSingletonJobInstanceId = DQHelper.getNoSingletonJobInstanceId(context);
                        if (singleton) {
                            redisLock = new RedisLock(dqSerializableConfig, lockExpireSeconds, dqHelper.formatRedisKey(jobInstanceId), dqHelper.formatRedisKey(noSingletonJobInstanceId));
                        } else {
                            redisLock = new RedisLock(dqSerializableConfig, lockExpireSeconds, dqHelper.formatRedisKey(noSingletonJobInstanceId));
                        }
                        // No acquire is made here: LBJob took this lock before the push, so the
                        // lock is only marked as held.
                        redisLock.setLockAcquired(true);
                        LockHeartbeatThread lockThread = null;
                        Job worker = null;
                        try {
                            if (singleton) {
                                lockThread = new LockHeartbeatThread(dqHelper.formatRedisKey(jobInstanceId), dqSerializableConfig);
                                lockThread.setDaemon(true);
                                executorService.submit(lockThread);
                            }
                            worker = quartzTask.getWorker();
                            logger.debug(" worker: {} started", worker);
                            //记录noSingletonJobInstanceId以防同类singleton job在本节点执行
                            dqHelper.getRedisOpr().setex(dqHelper.formatRedisKey(noSingletonJobInstanceId), jobInstanceRecordExpireSeconds, noSingletonJobInstanceId);
                            worker.execute(context);
                        } finally {
                            logger.debug(" worker: {} finished", worker);
                            //记录noSingletonJobInstanceId以防同类singleton job在本节点执行
                            dqHelper.getRedisOpr().setex(dqHelper.formatRedisKey(noSingletonJobInstanceId), jobInstanceRecordExpireSeconds, noSingletonJobInstanceId);
                            if (singleton) {
                                redisLock.release(dqHelper.formatRedisKey(jobInstanceId));
                            }
                            if (lockThread != null) {
                                lockThread.terminate();
                            }
                        }
                    } catch (Exception e) {
                        logger.error("LBJobConsumer executing error", e);
                    }
                });
            } catch (LBTaskNeedRePushException re) {
                logger.warn(re.getMessage(), re);
                rePushTask(executionContextPack, re);
            } catch (Exception e) {
                logger.error("LBJobConsumer error", e);
                pause(5000);
            }
        }
        logger.warn("LBJobConsumer stopped! JobGroupPrefix={}",dqHelper.getDqSerializableConfig().getJobGroupPrefix());
    }




    /**
     * Pushes the pack back as JSON while its count for configId + "#" + rePushId is below
     * lbJobMaxRePushCount; otherwise it only logs. The count travels inside the pack, so it
     * carries over to whichever node pops the item next.
     */
    private void rePushTask(JobExecutionContextPack executionContextPack, LBTaskNeedRePushException exception) {
        // A null pack means parsing never finished, so there is nothing to push back.
        if(executionContextPack!=null) {
            String configId = dqHelper.getDqSerializableConfig().getConfigId();
            String rePushKey = configId + "#" + exception.getRePushId();
            Map<String, Integer> rePushCountMap = executionContextPack.getRePushCountMap();
            // An empty map is replaced with a fresh HashMap. The putIfAbsent below covers a
            // non-empty map that lacks this key.
            if (rePushCountMap == null||rePushCountMap.isEmpty()) {
                rePushCountMap = new HashMap<>();
                rePushCountMap.put(rePushKey, 0);
                executionContextPack.setRePushCountMap(rePushCountMap);
            }
            rePushCountMap.putIfAbsent(rePushKey, 0);
            Integer lbJobMaxRePushCount = dqHelper.getDqSerializableConfig().getLbJobMaxRePushCount();
            // With a max of 3, counts 0, 1 and 2 each re-push and become 1, 2 and 3. The fourth
            // failure sees 3 and the item is dropped.
            if (rePushCountMap.get(rePushKey) < lbJobMaxRePushCount) {
                rePushCountMap.put(rePushKey, rePushCountMap.get(rePushKey) + 1);
                executionContextPack.setRePushReasonEnum(exception.getRePushReasonEnum());
                // lpush adds at the end opposite to where brpop takes, so the item waits behind
                // everything already queued.
                dqHelper.getRedisOpr().lpush(dqHelper.getBalancedKey(), SerializeUtils.GSON.toJson(executionContextPack));
                logger.warn("task re-pushed due to {},rePushKey={}", exception.getRePushReasonEnum(), rePushKey);
            } else {
                logger.warn("lbJobMaxRePushCount:" + lbJobMaxRePushCount + " reached.");
            }
            // The pause happens whether or not the item was re-pushed, which slows a loop that
            // keeps popping items it cannot run.
            pause(3000);
        }
    }

    /**
     * 调用该方法后本线程将睡眠指定的毫秒数
     * @param millis
     */
    private void pause(long millis){
        // An interrupt only ends the sleep early. It is logged and the caller carries on.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            logger.warn("pause interrupted",e);
        }
    }
}
