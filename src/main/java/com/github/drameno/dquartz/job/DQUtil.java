package com.github.drameno.dquartz.job;

import com.github.drameno.dquartz.redis.RedisOpr;
import com.github.drameno.dquartz.util.DateUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DQUtil {

	private static final Logger logger = LoggerFactory.getLogger(DQUtil.class);

	public static RedisOpr getRedisOpr() {
		return SchedulerContext.getDqConfig().getRedisOpr();
	}

	public static String getJobInstanceId(JobExecutionContext context, boolean singleton) {
		String id = "";
		String fireTimeStr = "";
		if (!singleton) {
			Date scheduledFireTime = context.getScheduledFireTime();
			fireTimeStr = DateUtils.formatDate(scheduledFireTime, "yyyyMMddHHmmss");
		}
		JobDetail jobDetail = context.getJobDetail();
		JobKey key = jobDetail.getKey();
		String group = key.getGroup();
		String name = key.getName();
		id = "dquartz:" + group + "_" + name + "_" + fireTimeStr;
		return id;
	}
	
	public static String getNoSingletonJobInstanceId(JobExecutionContext context) {
		return getJobInstanceId(context, false);
	}

	public static String getJobName(JobExecutionContext context) {
		return context.getJobDetail().getKey().getName();
	}

	public static String getJobGroup(JobExecutionContext context) {
		return context.getJobDetail().getKey().getGroup();
	}

	public static String getBalancedKey() {
		String balancedKey = SchedulerContext.getDqConfig().getBalancedKey();
		if(balancedKey == null) {
			return null;
		}
		if(!balancedKey.startsWith(getRedisKeyPrefix())) {
			balancedKey = formatRedisKey(balancedKey);
		}
		return balancedKey;
	}

	public static String getRedisKeyPrefix() {
		return SchedulerContext.getDqConfig().getRedisKeyPrefix();
	}

	public static String formatRedisKey(String redisKey) {
		return getRedisKeyPrefix() + ":" + redisKey;
	}
	
	public static void scheduleJob(QuartzTask quartzTask) {
		
		logger.debug("quartzTask:"+quartzTask);
		String jobGroup = quartzTask.getJobGroup();
		String jobName = quartzTask.getJobName();
		String cronExpress = quartzTask.getCron();
		Job worker = quartzTask.getWorker();
		boolean singleton = quartzTask.isSingleton();
		int lockExpireSeconds = quartzTask.getLockExpireSeconds();
		int jobInstanceRecordExpireSeconds = quartzTask.getJobInstanceRecordExpireSeconds();
		String config = quartzTask.getConfig();
		Scheduler sched = SchedulerContext.getDqConfig().getSched();
		Class<? extends Job> jobClass = null;
		if(TaskTypeEnum.HA.equals(quartzTask.getTaskType())) {
			jobClass = HAJob.class;
		} else if (TaskTypeEnum.LB.equals(quartzTask.getTaskType())) {
			jobClass = LBJob.class;
		} else if (TaskTypeEnum.LOCAL.equals(quartzTask.getTaskType())) {
			jobClass = LocalJob.class;
		}
		JobDetailImpl jobDetail = (JobDetailImpl) JobBuilder
			.newJob(jobClass)
			.withIdentity(jobName, jobGroup)
			.build();
		Map<String, Object> workerMap = new HashMap<String, Object>();
		workerMap.put("worker", worker);
		workerMap.put("singleton", singleton);
		workerMap.put("lockExpireSeconds", lockExpireSeconds);
		workerMap.put("jobInstanceRecordExpireSeconds", jobInstanceRecordExpireSeconds);
		workerMap.put("extraConfig", config);
		JobDataMap jobDataMap = new JobDataMap(workerMap);
		jobDetail.setJobDataMap(jobDataMap);
		
		String triggerName = jobName + "_trigger";
		CronTrigger trigger = (CronTrigger) TriggerBuilder.newTrigger().withIdentity(triggerName, jobGroup)
				.withSchedule(CronScheduleBuilder.cronSchedule(cronExpress)).build();
		try {
			sched.scheduleJob(jobDetail, trigger);
			sched.start();
		} catch (SchedulerException e) {
			throw new DQException("scheduleJob failed", e);
		}

		Date nextFireTime = trigger.getNextFireTime();
		logger.info("[jobName] : " + jobName + " [groupName] : " + jobGroup + " - " + nextFireTime);
	
	}

	public static void scheduleJobs(QuartzTask... quartzTasks) {
		if (quartzTasks == null) {
			return;
		}
		Arrays.stream(quartzTasks).forEach(DQUtil::scheduleJob);
	}

	public static void scheduleJobList(List<QuartzTask> quartzTaskList) {
		if (quartzTaskList == null) {
			return;
		}
		quartzTaskList.forEach(DQUtil::scheduleJob);
	}

	public static void deleteJob(String jobName, String group) {
		Scheduler sched = SchedulerContext.getDqConfig().getSched();
		boolean rt = false;
		try {
			rt = sched.deleteJob(new JobKey(jobName, group));
		} catch (SchedulerException e) {
			throw new DQException(e);
		} finally {
			logger.debug("delete Job:" + jobName + " group:" + group + " result:" + rt);
		}
	}

	public static void deleteJob(JobKey... jobKeys) {
		if (jobKeys == null) {
			return;
		}
		Arrays.stream(jobKeys).forEach(jobKey -> deleteJob(jobKey.getName(), jobKey.getGroup()));
	}

	public static void logAllJobs(Scheduler sched) {
		try {
			for (String groupName : sched.getJobGroupNames()) {
				for (JobKey jobKey : sched.getJobKeys(GroupMatcher.jobGroupEquals(groupName))) {
					String jobname = jobKey.getName();
					String jobGroup = jobKey.getGroup();
					List<? extends Trigger> triggers = sched.getTriggersOfJob(jobKey);
					Date nextFireTime = triggers.get(0).getNextFireTime();
					logger.debug("[jobName] : " + jobname + " [groupName] : " + jobGroup + " - " + nextFireTime);
				}
			}
		} catch (Exception e) {
			throw new DQException(e);
		}
	}

	public static Class<? extends Job> getJobClass(String className) throws ClassNotFoundException {
		return Class.forName(className).asSubclass(Job.class);
	}

}
