/*
 * Builds Quartz jobs and cron triggers on the scheduler held by SchedulerSingleton. It also
 * derives the Redis key names that consumers use for locks and run records. Scheduling a
 * QuartzTask picks HAJob or LBJob by task type and stores the worker and its settings in the job
 * data map, which JobConsumer later reads back from the deserialized context. The other helpers
 * read job keys, delete or list jobs, and check whether a job is already running in this
 * scheduler.
 */
package com.github.drameno.dquartz.job;

import com.github.drameno.dquartz.enums.TaskTypeEnum;
import com.github.drameno.dquartz.util.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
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

public class QuartzUtil {

	private static Logger logger = Logger.getLogger(QuartzUtil.class);

	/**
	 * Counts the contexts executing in this scheduler that share the job's key. When called from a
	 * running job, that job is one of them, so two or more means another run is in progress and
	 * false is returned. Any scheduler error also yields false.
	 */
	public static boolean confirmSingleJob(JobExecutionContext context) {
		boolean b = true;
		try {
			Scheduler scheduler = context.getScheduler();
			List<JobExecutionContext> list = scheduler.getCurrentlyExecutingJobs();
			Iterator<JobExecutionContext> iterator = list.iterator();
			int i = 0;
			while (iterator.hasNext()) {
				JobExecutionContext job = iterator.next();
				if (job.getJobDetail().getKey().equals(context.getJobDetail().getKey())) {
					i++;
				}
			}
			if (i > 1) {
				logger.warn(context.getJobDetail().getKey().getName() + " is working now ,work will start on next chance!");
				b = false;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			b = false;
		}
		return b;
	}

	/**
	 * 
	 * @Description 执行实例的唯一标识<br/>
	 */
	public static String getJobInstanceId(JobExecutionContext context, boolean singleton) {
		// Only non-singleton ids carry a time, so a singleton job keeps one id across all its
		// firings.
		String fireTimeStr = "";
		if (!singleton) {
			Date scheduledFireTime = context.getScheduledFireTime();
			fireTimeStr = DateUtils.formatDate(scheduledFireTime, "yyyyMMddHHmmss");
		}
		JobDetail jobDetail = context.getJobDetail();
		JobKey key = jobDetail.getKey();
		String group = key.getGroup();
		String name = key.getName();
		// For example, group g with name n as a singleton gives dquartz:g_n_; a non-singleton job
		// appends the scheduled fire time formatted as yyyyMMddHHmmss.
		return "dquartz:" + group + "_" + name + "_" + fireTimeStr;
	}

	/**
	 * 
	 * @Description 获取非单例的实例ID<br/>
	 */
	public static String getNoSingletonJobInstanceId(JobExecutionContext context) {
		// Always the per-firing form, whatever the job's own singleton setting.
		return getJobInstanceId(context, false);
	}

	/**
	 * 
	 * @Description 获取作业名
	 * @Title getJobName<br/>
	 */
	public static String getJobName(JobExecutionContext context) {
		return context.getJobDetail().getKey().getName();
	}

	/**
	 * 
	 * @Description 获取作业组名
	 * @Title getJobGroup<br/>
	 */
	public static String getJobGroup(JobExecutionContext context) {
		return context.getJobDetail().getKey().getGroup();
	}

	/**
	 * 
	 * @Description 获取从节点机器用来消费负载均衡任务的Key的存储Key<br/>
	 */
	public static String getBalancedKey() {
		// Throws if SchedulerSingleton has not been initialized; returns null until
		// initBalancedKey has been called.
		return SchedulerSingleton.getInstance().getBalancedKey();
	}

	/**
	 * 
	 * @Description 使用默认模式，执行自定义Java作业类
	 * @Title scheduleJob<br/>
	 * @throws SchedulerException
	 * @throws ParseException
	 * @throws ClassNotFoundException
	 */
	public static void scheduleJob(String jobGroup, String jobName, String cronExpress, Job worker, boolean singleton) throws ClassNotFoundException, ParseException, SchedulerException {

		Scheduler sched = SchedulerSingleton.getInstance().getSched();

		logger.debug("jobName:" + jobName);
		logger.debug("cronExpress:" + cronExpress);

		// Always uses HAJob, and its data map holds only worker and singleton.
		JobDetailImpl jobDetail = (JobDetailImpl) JobBuilder.newJob(HAJob.class).withIdentity(jobName, jobGroup).build();

		Map<String, Object> workerMap = new HashMap<String, Object>();
		workerMap.put("worker", worker);
		workerMap.put("singleton", singleton);

		JobDataMap jobDataMap = new JobDataMap(workerMap);
		jobDetail.setJobDataMap(jobDataMap);

		String triggerName = jobName + "_trigger";

		CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, jobGroup).withSchedule(CronScheduleBuilder.cronSchedule(cronExpress)).build();

		sched.scheduleJob(jobDetail, trigger);

		// The scheduler is started after each job is added, so jobs fire without a separate start
		// call.
		sched.start();
		Date nextFireTime = trigger.getNextFireTime();
		logger.debug("[jobName] : " + jobName + " [groupName] : " + jobGroup + " - " + nextFireTime);
	}

	/**
	 * 
	 * @Description 根据任务配置，创建和启动定时任务器<br/>
	 */
	public static void scheduleJob(QuartzTask quartzTask) throws SchedulerException {

		// 根据任务配置，获取任务的重要属性
		String jobGroup = quartzTask.getJobGroup();
		String jobName = quartzTask.getJobName();
		String cronExpress = quartzTask.getCron();
		Job worker = quartzTask.getWorker();
		boolean singleton = quartzTask.isSingleton();
		// QuartzTask no longer holds these: the defaults of DQConfig (see DQEntry)
		int lockExpireSeconds = 10;
		// Fixed values: a 10 second lock expiry and an 86400 second (one day) lifetime for the run
		// record that JobConsumer writes.
		int jobInstanceRecordExpireSeconds = 86400;
		String config = quartzTask.getConfig();

		// 获取调度器
		Scheduler sched = SchedulerSingleton.getInstance().getSched();

		logger.debug("jobName:" + jobName);
		logger.debug("cronExpress:" + cronExpress);

		// 配置任务执行的规则类型
		Class<? extends Job> jobClass = null;
		// HA selects HAJob and LB selects LBJob.
		if (TaskTypeEnum.HA.equals(quartzTask.getTaskType())) {
			jobClass = HAJob.class;
		} else if (TaskTypeEnum.LB.equals(quartzTask.getTaskType())) {
			jobClass = LBJob.class;
		}

		// 创建一个工作详情的类
		JobDetailImpl jobDetail = (JobDetailImpl) JobBuilder.newJob(jobClass).withIdentity(jobName, jobGroup).build();

		// 将参数放入jobDataMap
		Map<String, Object> workerMap = new HashMap<String, Object>();
		workerMap.put("worker", worker);
		workerMap.put("singleton", singleton);
		// JobConsumer casts these keys back to Boolean singleton, Integer lockExpireSeconds and
		// Integer jobInstanceRecordExpireSeconds, which autoboxing of these locals provides.
		workerMap.put("lockExpireSeconds", lockExpireSeconds);
		workerMap.put("jobInstanceRecordExpireSeconds", jobInstanceRecordExpireSeconds);
		// The task's own config string is kept under extraConfig for the job class to read.
		workerMap.put("extraConfig", config);

		// 设置jobDataMap
		JobDataMap jobDataMap = new JobDataMap(workerMap);
		jobDetail.setJobDataMap(jobDataMap);

		// The trigger lives in the job's group; for example, job report in group daily gets
		// trigger report_trigger. An invalid cron expression makes cronSchedule throw before
		// anything is scheduled.
		String triggerName = jobName + "_trigger";

		// 构造trigger
		CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, jobGroup).withSchedule(CronScheduleBuilder.cronSchedule(cronExpress)).build();

		// 将jobDetail 和 trigger 装配到调度器中
		sched.scheduleJob(jobDetail, trigger);

		// 启动调度器
		sched.start();
		Date nextFireTime = trigger.getNextFireTime();
		logger.info("[jobName] : " + jobName + " [groupName] : " + jobGroup + " - " + nextFireTime);

	}

	/**
	 * 
	 * @Description 批量执行任务调度<br/>
	 */
	public static void scheduleJobList(List<QuartzTask> quartzTaskList) throws Exception {
		// A null list schedules nothing; the loop stops at the first task that throws and leaves
		// earlier ones scheduled.
		if (quartzTaskList != null) {
			for (QuartzTask quartzTask : quartzTaskList) {
				scheduleJob(quartzTask);
			}
		}
	}

	/**
	 * 
	 * @Description 删除job
	 * @Title deleteJob<br/>
	 * @param jobName
	 * @param group
	 * @throws SchedulerException
	 */
	public static void deleteJob(String jobName, String group) throws SchedulerException {
		logger.debug("delete Job:" + jobName + " group:" + group);
		Scheduler sched = SchedulerSingleton.getInstance().getSched();
		// A null or empty group falls back to defaultGroup; Quartz returns false for a missing
		// key, and that result is ignored here.
		if (group == null || group.equals("")) {
			group = "defaultGroup";
		}
		sched.deleteJob(new JobKey(jobName, group));
	}

	/**
	 * 
	 * @Description 打印所有任务
	 */
	public static void logAllJobs(Scheduler sched) {
		try {
			for (String groupName : sched.getJobGroupNames()) {
				for (JobKey jobKey : sched.getJobKeys(GroupMatcher.jobGroupEquals(groupName))) {
					String jobname = jobKey.getName();
					String jobGroup = jobKey.getGroup();
					List<? extends Trigger> triggers = sched.getTriggersOfJob(jobKey);
					// Uses only the first trigger; a job with no triggers makes get(0) throw,
					// which the catch logs and which ends the listing.
					Date nextFireTime = triggers.get(0).getNextFireTime();
					logger.debug("[jobName] : " + jobname + " [groupName] : " + jobGroup + " - " + nextFireTime);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 
	 * @Description 获取任务所执行class
	 * @Title getJobClass<br/>
	 * @param className
	 */
	public static Class<? extends Job> getJobClass(String className) throws ClassNotFoundException {
		// Throws ClassNotFoundException for an unknown name and ClassCastException when the class
		// does not implement Job.
		return Class.forName(className).asSubclass(Job.class);
	}

}
