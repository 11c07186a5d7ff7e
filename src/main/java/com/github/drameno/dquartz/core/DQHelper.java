/*
 * Schedules framework tasks on the shared Quartz scheduler, and lists and deletes them, under the
 * configured job group prefix. scheduleJob picks the job class from the task type and stores the
 * task and the config in the job's data map, where getAllQuartzTasks later finds the task again.
 * The static methods build the ids that the job classes use to coordinate. A singleton gets one id
 * per job, any other task one per scheduled fire, and each slice one per fire and slice.
 */
package com.github.drameno.dquartz.core;

import com.github.drameno.dquartz.config.DQSerializableConfig;
import com.github.drameno.dquartz.enums.TaskTypeEnum;
import com.github.drameno.dquartz.exception.DQException;
import com.github.drameno.dquartz.job.HAJob;
import com.github.drameno.dquartz.job.LBJob;
import com.github.drameno.dquartz.job.LBJobConsumer;
import com.github.drameno.dquartz.job.LocalJob;
import com.github.drameno.dquartz.job.QuartzTask;
import com.github.drameno.dquartz.job.TaskPreExecutionChecker;
import com.github.drameno.dquartz.job.TeamJob;
import com.github.drameno.dquartz.redis.RedisOpr;
import com.github.drameno.dquartz.util.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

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
import org.quartz.TriggerBuilder;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DQHelper {

	private static final Logger logger = LoggerFactory.getLogger(DQHelper.class);

	/**
	 * Supplies the prefixes and the keys under which getRedisOpr and getExecutorService look up
	 * their objects in DQContext; it also goes into each job's data map.
	 */
	private final DQSerializableConfig dqSerializableConfig;

	public DQHelper(DQSerializableConfig dqSerializableConfig) {
		this.dqSerializableConfig = dqSerializableConfig;
	}

	public DQSerializableConfig getDqSerializableConfig() {
		return dqSerializableConfig;
	}

	public RedisOpr getRedisOpr() {
		return (RedisOpr) DQContext.getFromContextMap(dqSerializableConfig.getRedisOprKey());
	}

	public ExecutorService getExecutorService() {
		return (ExecutorService) DQContext.getFromContextMap(dqSerializableConfig.getExecutorServiceKey());
	}

	/**
	 * Uses the scheduled fire time, not the real start, formatted to the second, so every run for
	 * one trigger time gets the same id. For a singleton the time part is empty: group "g", name
	 * "a" give "dquartz:g_a_" on every fire. The group is the job key's, so it already carries the
	 * prefix.
	 */
	public static String getJobInstanceId(JobExecutionContext context, boolean singleton) {
		String fireTimeStr = "";
		if (!singleton) {
			Date scheduledFireTime = context.getScheduledFireTime();
			fireTimeStr = DateUtils.formatDate(scheduledFireTime, "yyyyMMddHHmmss");
		}
		JobDetail jobDetail = context.getJobDetail();
		JobKey key = jobDetail.getKey();
		String group = key.getGroup();
		String name = key.getName();
		return "dquartz:" + group + "_" + name + "_" + fireTimeStr;
	}
	
	public static String getNoSingletonJobInstanceId(JobExecutionContext context) {
		return getJobInstanceId(context, false);
	}

	/**
	 * Slice "b" of that job gives "dquartz:g_a_<fire time>_b", one id per slice per fire.
	 */
	public static String getSliceExecutionId(JobExecutionContext context, String sliceId) {
		return getNoSingletonJobInstanceId(context) + "_" + sliceId;
	}

	public static String getJobName(JobExecutionContext context) {
		return context.getJobDetail().getKey().getName();
	}

	public static boolean isExecutionAllowed(QuartzTask quartzTask, JobExecutionContext context) {
		TaskPreExecutionChecker checker = quartzTask.getTaskPreExecutionChecker();
		return checker == null || checker.isExecutionAllowed(context);
	}

	/**
	 * The executing list includes this context itself, so only a count above one means another run
	 * of the same job key is in progress.
	 */
	public static boolean sameJobRunning(JobExecutionContext context) {
		try {
			int i = 0;
			for (JobExecutionContext job : context.getScheduler().getCurrentlyExecutingJobs()) {
				if (job.getJobDetail().getKey().equals(context.getJobDetail().getKey())) {
					i++;
				}
			}
			return i > 1;
		} catch (SchedulerException e) {
			throw new DQException(e);
		}
	}

	/**
	 * Returns null when none is configured; otherwise it adds the Redis prefix unless the key
	 * already starts with it, so prefix "dq" turns "bal" into "dq:bal" and leaves "dq:bal" as it
	 * is.
	 */
	public String getBalancedKey() {
		String balancedKey = dqSerializableConfig.getBalancedKey();
		if(balancedKey == null) {
			return null;
		}
		if(!balancedKey.startsWith(getRedisKeyPrefix())) {
			balancedKey = formatRedisKey(balancedKey);
		}
		return balancedKey;
	}

	public String getRedisKeyPrefix() {
		return dqSerializableConfig.getRedisKeyPrefix();
	}

	public String formatRedisKey(String redisKey) {
		return getRedisKeyPrefix() + ":" + redisKey;
	}

	public String getTaskId(QuartzTask quartzTask) {
		return quartzTask.getJobGroup() + "#" + quartzTask.getJobName();
	}

	/**
	 * Tasks with the same group and name share an id, so a later one replaces an earlier one; the
	 * id uses the task's own group, without the job group prefix.
	 */
	public Map<String, QuartzTask> taskMap(List<QuartzTask> quartzTaskList) {
		Map<String, QuartzTask> taskMap = new HashMap<>();
		quartzTaskList.forEach(quartzTask -> taskMap.put(getTaskId(quartzTask), quartzTask));
		return taskMap;
	}
	
	public void scheduleJob(QuartzTask quartzTask) {
		
		logger.debug("quartzTask:"+quartzTask);
		// The prefix keeps the jobs of different entries apart in one scheduler. Delete and lookup
		// add it too, so callers always pass the bare group.
		String jobGroup = dqSerializableConfig.getJobGroupPrefix() + quartzTask.getJobGroup();
		String jobName = quartzTask.getJobName();
		String cronExpress = quartzTask.getCron();
		Scheduler sched = DQContext.getScheduler();
		Class<? extends Job> jobClass = null;
		if(TaskTypeEnum.HA.equals(quartzTask.getTaskType())) {
			jobClass = HAJob.class;
		} else if (TaskTypeEnum.LB.equals(quartzTask.getTaskType())) {
			jobClass = LBJob.class;
		} else if (TaskTypeEnum.LOCAL.equals(quartzTask.getTaskType())) {
			jobClass = LocalJob.class;
		} else if (TaskTypeEnum.TEAM.equals(quartzTask.getTaskType())) {
			// The slices are checked before anything is built, so when the check throws, nothing
			// of this task is scheduled.
			TeamJob.validateSlice(quartzTask);
			jobClass = TeamJob.class;
		}
		JobDetailImpl jobDetail = (JobDetailImpl) JobBuilder
			.newJob(jobClass)
			.withIdentity(jobName, jobGroup)
			.build();
		Map<String, Object> workerMap = new HashMap<String, Object>();
		// getAllQuartzTasks reads the task back under this same key.
		workerMap.put("quartzTask", quartzTask);
		workerMap.put("dqSerializableConfig", dqSerializableConfig);
		JobDataMap jobDataMap = new JobDataMap(workerMap);
		jobDetail.setJobDataMap(jobDataMap);
		
		String triggerName = jobName + "_trigger";
		// An invalid cron expression fails here, before the scheduler is touched.
		CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, jobGroup)
				.withSchedule(CronScheduleBuilder.cronSchedule(cronExpress)).build();
		try {
			// A job key that already exists makes Quartz throw, and that surfaces as DQException.
			// start is called after each scheduling so the scheduler is running once any task is
			// added.
			sched.scheduleJob(jobDetail, trigger);
			sched.start();
		} catch (SchedulerException e) {
			throw new DQException("scheduleJob failed", e);
		}

		Date nextFireTime = trigger.getNextFireTime();
		logger.info("[jobName] : " + jobName + " [groupName] : " + jobGroup + " - " + nextFireTime);
	
	}

	public void scheduleJobs(QuartzTask... quartzTasks) {
		if (quartzTasks == null) {
			return;
		}
		// Tasks are scheduled in order; an exception stops the rest, while earlier ones stay
		// scheduled.
		Arrays.stream(quartzTasks).forEach(this::scheduleJob);
	}

	public void scheduleJobList(List<QuartzTask> quartzTaskList) {
		if (quartzTaskList == null) {
			return;
		}
		quartzTaskList.forEach(this::scheduleJob);
	}

	public boolean deleteJob(String jobName, String group) {
		Scheduler sched = DQContext.getScheduler();
		boolean rt = false;
		try {
			// Returns false when no such job exists; the finally block logs even when the call
			// throws.
			rt = sched.deleteJob(new JobKey(jobName, dqSerializableConfig.getJobGroupPrefix() + group));
		} catch (SchedulerException e) {
			throw new DQException(e);
		} finally {
			logger.debug("delete Job:" + jobName + " group:" + group + " result:" + rt);
		}
		return rt;
	}

	public int deleteJobs(JobKey... jobKeys) {
		if (jobKeys == null) {
			return 0;
		}
		// Each key's group is taken as bare, since deleteJob adds the prefix. One existing and one
		// missing key give 1.
		return (int) Arrays.stream(jobKeys).filter(jobKey -> deleteJob(jobKey.getName(), jobKey.getGroup())).count();
	}

	public boolean existMemTask(String group, String jobName) {
		try {
			return DQContext.getScheduler().checkExists(new JobKey(jobName, dqSerializableConfig.getJobGroupPrefix() + group));
		} catch (SchedulerException e) {
			throw new DQException(e);
		}
	}

	public List<QuartzTask> getAllQuartzTasks() {
		Scheduler sched = DQContext.getScheduler();
		List<QuartzTask> quartzTasks = new ArrayList<>();
		try {
			// A job without a QuartzTask under "quartzTask", or any other failure, comes out as
			// DQException.
			for (JobKey jobKey : sched.getJobKeys(GroupMatcher.jobGroupStartsWith(dqSerializableConfig.getJobGroupPrefix()))) {
				quartzTasks.add((QuartzTask) sched.getJobDetail(jobKey).getJobDataMap().get("quartzTask"));
			}
		} catch (Exception e) {
			throw new DQException(e);
		}
		return quartzTasks;
	}

	public void startLBJobConsumer() {
		getExecutorService().submit(() -> new LBJobConsumer(dqSerializableConfig).start());
	}

	public boolean isLBConsumerRunning() {
		try {
			// The answer reflects the scheduler's shutdown state, not the submitted consumer
			// itself.
			return !DQContext.getScheduler().isShutdown();
		} catch (SchedulerException e) {
			throw new DQException(e);
		}
	}

}
