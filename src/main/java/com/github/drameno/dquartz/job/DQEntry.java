/*
 * Builds a working configuration, fills in defaults, optionally starts a load-balanced consumer,
 * and registers the configuration with SchedulerContext. The scheduling and deletion methods hand
 * straight to static DQUtil methods.
 */
package com.github.drameno.dquartz.job;

import com.github.drameno.dquartz.redis.RedisOpr;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

public class DQEntry {

	private final DQConfig dqConfig;

	public DQEntry() {
		// With an empty config, every setting takes its default in init.
		this(new DQConfig.Builder().build());
	}

	public DQEntry(DQConfig dqConfig) {
		// Copies the caller's config, so init's setters change the copy and not the caller's
		// object. The scheduler and executor objects are still shared.
		this.dqConfig = new DQConfig.Builder()
			.sched(dqConfig.getSched())
			.redisKeyPrefix(dqConfig.getRedisKeyPrefix())
			.redisOpr(dqConfig.getRedisOpr())
			.balancedKey(dqConfig.getBalancedKey())
			.lockHeartbeatSec(dqConfig.getLockHeartbeatSec())
			.executorService(dqConfig.getExecutorService())
			.build();

		init();
	}

	private void init() {
		try {
			Scheduler sched = dqConfig.getSched();
			if (sched == null) {
				dqConfig.setSched(new StdSchedulerFactory().getScheduler());
			}

			Integer lockHeartbeatSec = dqConfig.getLockHeartbeatSec();
			if (lockHeartbeatSec == null) {
				dqConfig.setLockHeartbeatSec(10);
			} else if (lockHeartbeatSec <= 1) {
				throw new DQException("lockHeartbeatSec must be greater than 1");
			}
			
			ExecutorService executorService = dqConfig.getExecutorService();
			if (executorService == null) {
				dqConfig.setExecutorService(Executors.newFixedThreadPool(100));
			}
			
			String redisKeyPrefix = dqConfig.getRedisKeyPrefix();
			if (redisKeyPrefix == null) {
				dqConfig.setRedisKeyPrefix("dq-cache");
			}
			
			RedisOpr redisOpr = dqConfig.getRedisOpr();
			String balancedKey = dqConfig.getBalancedKey();
			// Both settings are required, and an empty key counts as absent. The consumer is
			// started on an executor thread, so the constructor does not wait for it.
			if(redisOpr != null && balancedKey != null && !"".equals(balancedKey)) {
				dqConfig.getExecutorService().submit(() -> {
					LBJobConsumer lbJobConsumer = new LBJobConsumer();
					lbJobConsumer.start();
				});
			}

			// This runs after all defaults are set, so the context receives the completed values.
			SchedulerContext.initInstance(dqConfig);
		} catch (Exception e) {
			throw new DQException("DQEntry init fail", e);
		}
        
	}
	
	public void scheduleJob(QuartzTask quartzTask) {
		DQUtil.scheduleJob(quartzTask);
	}

	public void scheduleJobs(QuartzTask... quartzTasks) {
		DQUtil.scheduleJobs(quartzTasks);
	}
	
	public void scheduleJobList(List<QuartzTask> quartzTaskList) {
		DQUtil.scheduleJobList(quartzTaskList);
	}
	
	public void deleteJob(String jobName, String group) {
		DQUtil.deleteJob(jobName, group);
	}
	
	public void deleteJob(JobKey ...jobKeys) {
		DQUtil.deleteJob(jobKeys);
	}

}
