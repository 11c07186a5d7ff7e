/*
 * Runs an endless consumer loop that pops serialized job execution contexts from a Redis list, one
 * per blocking pop, and hands each to a shared 100-thread pool. Each task restores the context and
 * takes a Redis lock on the job instance. It then starts a heartbeat thread and runs the worker
 * from the job data map. Afterwards it releases the lock and rewrites a Redis record of the
 * instance.
 */
package com.github.drameno.dquartz.job;

import com.github.drameno.dquartz.redis.LockHeartbeatThread;
import com.github.drameno.dquartz.redis.RedisLock;
import com.github.drameno.dquartz.redis.RedisProxy;
import com.github.drameno.dquartz.util.SerializeUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class JobConsumer {

	private static Logger logger = Logger.getLogger(JobConsumer.class);

	/**
	 * Seconds that brpop blocks; when nothing arrives in that time there is no usable result, the
	 * size check skips it, and the loop polls again.
	 */
	private static final int DEFAULT_TIMEOUT = 5;

	/**
	 * Shared by every consumer; Executors.newFixedThreadPool queues tasks without bound, so at
	 * most 100 jobs run at once and the rest wait.
	 */
	private static final ExecutorService FIXED_THREAD_POOL = Executors.newFixedThreadPool(100);

	public JobConsumer() {

	}

	/**
	 * Never returns: it loops on the calling thread. The balanced key is read once, so
	 * SchedulerSingleton must be initialized and its key set before this call, and a later change
	 * does not reach a running consumer.
	 */
	public void start() {
		
		String balancedKey = QuartzUtil.getBalancedKey();
		
		while (true) {
			try {
				// brpop 当可以读取到值时，会将读取到的值和当前的key返回给我们。这就相当于做了一次点对点通信。
				List<String> values = RedisProxy.getCmd().brpop(DEFAULT_TIMEOUT, balancedKey);
				// brpop answers as [key, value]; index 1 holds the serialized JobExecutionContext.
				if (values != null && values.size() >= 2) {
					logger.debug("fixedThreadPool:" + FIXED_THREAD_POOL);
					FIXED_THREAD_POOL.submit(() -> {
						// 实际的执行逻辑
						try {
							String msg = values.get(1);
							JobExecutionContext context = (JobExecutionContext) SerializeUtils.fromString(msg);
							JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
							// These entries are put by QuartzUtil.scheduleJob(QuartzTask); if one
							// is absent, unboxing throws and the task only logs the error.
							boolean singleton = (Boolean) jobDataMap.get("singleton");
							int lockExpireSeconds = (Integer) jobDataMap.get("lockExpireSeconds");
							int jobInstanceRecordExpireSeconds = (Integer) jobDataMap.get("jobInstanceRecordExpireSeconds");
							
							// A singleton id has no fire time, so all firings share one lock; the
							// non-singleton id adds the scheduled fire time and differs per
							// firing.
							String jobInstanceId = QuartzUtil.getJobInstanceId(context, singleton);
							String noSingletonJobInstanceId = QuartzUtil.getNoSingletonJobInstanceId(context);
							
							// RedisLock
							RedisLock redisLock = new RedisLock(lockExpireSeconds, new String[]{jobInstanceId});
							// A singleton job locks both ids; for a non-singleton job the two ids
							// are equal, so one key is enough.
							if(singleton) {
								redisLock = new RedisLock(lockExpireSeconds, new String[]{jobInstanceId, noSingletonJobInstanceId});
							}
							redisLock.setLockAcquired(true);
							
							LockHeartbeatThread lockThread = new LockHeartbeatThread(jobInstanceId);
							try {
					            // Daemon so the heartbeat cannot keep the JVM alive; it is
					            // interrupted in the finally block once the worker ends.
					            lockThread.setDaemon(true);
					            lockThread.start();
							
								Job worker = (Job) jobDataMap.get("worker");
								logger.debug(" worker: " + worker);
								
								// 在执行的job 在redis数据库中是存在key的
								RedisProxy.getCmd().setex(noSingletonJobInstanceId, jobInstanceRecordExpireSeconds, noSingletonJobInstanceId);
								worker.execute(context);
							} finally {
								// 释放锁
								logger.debug(" --release-- ");
								// Runs even when the worker throws, so each firing ends its lock
								// and heartbeat; the record is rewritten so its expiry counts from
								// the end of the run.
								redisLock.release();
								RedisProxy.getCmd().setex(noSingletonJobInstanceId, jobInstanceRecordExpireSeconds, noSingletonJobInstanceId);
					            lockThread.interrupt();
							}
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}
					});
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				try {
					// Pause after any failure in polling or submitting so a broken connection does
					// not spin the loop.
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					logger.error(e1.getMessage(), e1);
				}
			}
		}
	}

}
