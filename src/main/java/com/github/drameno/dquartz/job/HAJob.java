/*
 * Quartz job that runs a task's worker only on the node that acquires a Redis lock for the fire.
 * It reads the QuartzTask and DQSerializableConfig from the job data map and applies the
 * pre-execution check first. It then builds a lock over the singleton instance key plus the
 * non-singleton key, or over the non-singleton key alone, and runs the worker only if acquire
 * succeeds. For singleton tasks, a daemon LockHeartbeatThread on the instance key is submitted
 * while the worker runs and is terminated afterwards.
 */
package com.github.drameno.dquartz.job;

import com.github.drameno.dquartz.config.DQSerializableConfig;
import com.github.drameno.dquartz.core.DQHelper;
import com.github.drameno.dquartz.redis.LockHeartbeatThread;
import com.github.drameno.dquartz.redis.RedisLock;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HAJob implements Job {
    private static final Logger logger = LoggerFactory.getLogger(HAJob.class);
    @Override
    public void execute(JobExecutionContext jobExecutionContext)  {
        logger.debug(" >> HAJob << " + DQHelper.getJobName(jobExecutionContext));
        RedisLock redisLock=null;
        DQHelper dqHelper=null;
        try {
            JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
            QuartzTask quartzTask = (QuartzTask) jobDataMap.get("quartzTask");
            // A task that fails the pre-execution check is skipped quietly, before any helper or
            // lock is created.
            if(!DQHelper.isExecutionAllowed(quartzTask,jobExecutionContext)){
                return;
            }
            DQSerializableConfig dqSerializableConfig = (DQSerializableConfig) jobDataMap.get("dqSerializableConfig");
            dqHelper=new DQHelper(dqSerializableConfig);
            boolean singleton=quartzTask.isSingleton();
            int lockExpireSeconds=dqSerializableConfig.getLockExpireSec();
            int jobInstanceRecordExpireSeconds=dqSerializableConfig.getJobInstanceRecordExpireSec();
            String jobInstanceId= DQHelper.getJobInstanceId(jobExecutionContext,singleton);
            String noSingletonJobInstanceId=DQHelper.getNoSingletonJobInstanceId(jobExecutionContext);
            // The singleton lock spans both keys, while the non-singleton branch uses only the
            // non-singleton key, so that key is the one the two kinds have in common.
            if(singleton) {
                redisLock = new RedisLock(dqSerializableConfig, lockExpireSeconds, dqHelper.formatRedisKey(jobInstanceId),dqHelper.formatRedisKey(noSingletonJobInstanceId) );
            }else{
                //no singleton job 与可能的同类单例job占用同一锁
                redisLock = new RedisLock(dqSerializableConfig, lockExpireSeconds,dqHelper.formatRedisKey(noSingletonJobInstanceId));
            }
            boolean acquire = redisLock.acquire();
            if (acquire){
                LockHeartbeatThread lockThread =null;
                Job worker=null;
                try {
                    if(singleton) {
                        lockThread = new LockHeartbeatThread(dqHelper.formatRedisKey(jobInstanceId), dqSerializableConfig);
                        lockThread.setDaemon(true);
                        dqHelper.getExecutorService().submit(lockThread);
                    }
                    worker=quartzTask.getWorker();
                    logger.debug(" worker: {} started",worker);
                    //记录noSingletonJobInstanceId以防同类singleton job在本节点执行
                     dqHelper.getRedisOpr().setex(dqHelper.formatRedisKey(noSingletonJobInstanceId), jobInstanceRecordExpireSeconds,noSingletonJobInstanceId);
                    worker.execute(jobExecutionContext);
                }finally {
                    logger.debug(" worker: {} finished",worker);
                    //记录noSingletonJobInstanceId以防同类singleton job在本节点执行
                    dqHelper.getRedisOpr().setex(dqHelper.formatRedisKey(noSingletonJobInstanceId),jobInstanceRecordExpireSeconds, noSingletonJobInstanceId);
                    // Only the singleton instance key is released. The non-singleton key keeps the
                    // expiry set by the setex just above.
                    if(singleton) {
                        redisLock.release(dqHelper.formatRedisKey(jobInstanceId));
                    }
                    // lockThread is null for non-singleton tasks, or when an exception came before
                    // it was created.
                    if (lockThread != null) {
                        lockThread.terminate();
                    }
                }
            } else{
                //没有获取到锁
                logger.debug("redisLock not acquired:"
                        + (singleton? dqHelper.formatRedisKey(jobInstanceId):
                                    dqHelper.formatRedisKey(noSingletonJobInstanceId)));
            }
        } catch (Exception e) {
            // Any Exception, including one thrown by the worker, is logged here and not rethrown
            // to Quartz.
            logger.error("HAJob ERROR",e);
        }
    }
}
