/*
 * Quartz job that does not run the worker itself. It takes a Redis lock for the fire and pushes
 * the packed execution context onto the balanced Redis list, where an LBJobConsumer pops and runs
 * it. The lock keys are built the same way as in HAJob, but no pre-execution check is made here;
 * the consumer makes it after popping. On success the lock is left in place, and only a failure in
 * the catch block releases it.
 */
package com.github.drameno.dquartz.job;

import com.github.drameno.dquartz.config.DQSerializableConfig;
import com.github.drameno.dquartz.core.DQHelper;
import com.github.drameno.dquartz.exception.DQException;
import com.github.drameno.dquartz.redis.RedisLock;
import com.github.drameno.dquartz.util.SerializeUtils;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.impl.JobExecutionContextImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LBJob implements Job {
    private static final Logger logger = LoggerFactory.getLogger(LBJob.class);
    @Override
    public void execute(JobExecutionContext jobExecutionContext)  {
        String jobName = DQHelper.getJobName(jobExecutionContext);
        logger.debug(" >> LBJob << " + jobName);
        RedisLock redisLock=null;
        String jobInstanceId ="";
        String noSingletonJobInstanceId ="";
        DQHelper dqHelper=null;
        try {
            JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
            QuartzTask quartzTask = (QuartzTask) jobDataMap.get("quartzTask");
            DQSerializableConfig dqSerializableConfig = (DQSerializableConfig) jobDataMap.get("dqSerializableConfig");
            dqHelper=new DQHelper(dqSerializableConfig);
            boolean singleton=quartzTask.isSingleton();
            int lockExpireSeconds=dqSerializableConfig.getLockExpireSec();
            jobInstanceId= DQHelper.getJobInstanceId(jobExecutionContext,singleton);
            noSingletonJobInstanceId=DQHelper.getNoSingletonJobInstanceId(jobExecutionContext);
            if(singleton) {
                redisLock = new RedisLock(dqSerializableConfig, lockExpireSeconds, dqHelper.formatRedisKey(jobInstanceId),dqHelper.formatRedisKey(noSingletonJobInstanceId) );
            }else{
                //no singleton job 与可能的同类单例job占用同一锁
                redisLock = new RedisLock(dqSerializableConfig, lockExpireSeconds,dqHelper.formatRedisKey(noSingletonJobInstanceId));
            }
            boolean acquire = redisLock.acquire();
            if (acquire){
                // A missing balanced key counts as a failure, so the catch block releases the lock
                // that was just acquired.
                String balancedKey=dqHelper.getBalancedKey();
                if(balancedKey==null||balancedKey.isEmpty()){
                    throw new DQException("balancedKey not initialized!");
                }
                // The consumer pops with brpop from the other end, so the list is first in, first
                // out: the oldest pushed context runs first.
                dqHelper.getRedisOpr().lpush(balancedKey, SerializeUtils.initPackJobExecutionContext((JobExecutionContextImpl) jobExecutionContext));
            } else{
                //没有获取到锁
                logger.debug("redisLock not acquired:"
                        + (singleton? jobInstanceId:noSingletonJobInstanceId));
            }
        } catch (Exception e) {
            logger.error("LBJob ERROR",e);
            // A non-null redisLock means dqHelper and both ids were already set, so the release
            // gets real keys rather than the empty defaults.
            if (redisLock != null) {
                //释放锁
                redisLock.release(dqHelper.formatRedisKey(jobInstanceId),dqHelper.formatRedisKey(noSingletonJobInstanceId));
            }
        }
    }
}
