/*
 * Builds or reuses a scheduling front end for one job-group prefix and hands scheduling work to a
 * DQHelper. fetchOrInitDQEntry returns the instance already registered for that prefix, or
 * constructs a new one. Construction rebuilds the config, fills in defaults, validates the
 * heartbeat and initializes the shared DQContext and Quartz scheduler. It then registers the
 * instance under its prefix and stores the RedisOpr and executor in the context map. hubTasks
 * reconciles the tasks held by the scheduler with a task source: it deletes tasks that changed or
 * disappeared, then schedules new and changed ones.
 */
package com.github.drameno.dquartz;

import com.github.drameno.dquartz.config.DQConfig;
import com.github.drameno.dquartz.config.DQSerializableConfig;
import com.github.drameno.dquartz.core.DQContext;
import com.github.drameno.dquartz.core.DQHelper;
import com.github.drameno.dquartz.exception.DQException;
import com.github.drameno.dquartz.job.QuartzTask;
import com.github.drameno.dquartz.job.QuartzTaskSource;
import com.github.drameno.dquartz.redis.RedisOpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DQEntry {
    private static final Logger logger = LoggerFactory.getLogger(DQEntry.class);

    /**
     * Used whenever the supplied prefix is null or empty, both for the registry lookup and for the
     * prefix this instance registers under.
     */
    private static final String DEFAULT_GROUP_PREFIX = "dquartz-grp@";
    private final DQConfig dqConfig;
    private DQHelper dqHelper;

    public static DQEntry fetchOrInitDQEntry() {
        return fetchOrInitDQEntry(DEFAULT_GROUP_PREFIX);
    }

    public static DQEntry fetchOrInitDQEntry(String jobGroupPrefix) {
        return fetchOrInitDQEntry(new DQConfig.Builder().jobGroupPrefix(jobGroupPrefix).build());
    }

    /**
     * The class-wide lock makes the lookup and any construction one step for callers of this
     * method. Before DQContext is initialized, a new instance is always built. Afterwards the
     * prefix is normalized the same way the constructor does, so the lookup uses the key
     * registered in init.
     */
    public static DQEntry fetchOrInitDQEntry(DQConfig dqConfig) {
        synchronized (DQEntry.class) {
            if (!DQContext.inited()) {
                return new DQEntry(dqConfig);
            }
            String jobGroupPrefix = dqConfig.getJobGroupPrefix();
            if (jobGroupPrefix == null || "".equals(dqConfig.getJobGroupPrefix())) {
                jobGroupPrefix = DEFAULT_GROUP_PREFIX;
            }
            DQEntry dqEntry = DQContext.getDQEntryByJobGroupPrefix(jobGroupPrefix);
            if (dqEntry == null) {
                return new DQEntry(dqConfig);
            }
            return dqEntry;
        }
    }

    private DQEntry(DQConfig dqConfig) {
        // Rebuilds the config with the prefix normalized, and init then fills defaults on this
        // rebuilt object rather than on the caller's argument.
        this.dqConfig = new DQConfig.Builder()
                .jobGroupPrefix(dqConfig.getJobGroupPrefix() == null || "".equals(dqConfig.getJobGroupPrefix()) ?
                        DEFAULT_GROUP_PREFIX : dqConfig.getJobGroupPrefix())
                .redisKeyPrefix(dqConfig.getRedisKeyPrefix())
                .redisOpr(dqConfig.getRedisOpr())
                .lockExpireSec(dqConfig.getLockExpireSec())
                .jobInstanceRecordExpireSec(dqConfig.getJobInstanceRecordExpireSec())
                .balancedKey(dqConfig.getBalancedKey())
                .lockHeartbeatSec(dqConfig.getLockHeartbeatSec())
                .lbJobMaxRePushCount(dqConfig.getLbJobMaxRePushCount())
                .executorService(dqConfig.getExecutorService())
                .build();
        init();
    }

    /**
     * The lockExpireSec default of 10 is set before the heartbeat check because the check compares
     * against it. A missing heartbeat takes the lock expiry value. A given heartbeat must lie in
     * [2, lockExpireSec], so lockExpireSec 10 with heartbeat 15 fails. Any exception here,
     * including these checks, surfaces as "DQEntry init fail".
     */
    private void init() {
        try {
            Integer jobInstanceRecordExpireSec = this.dqConfig.getJobInstanceRecordExpireSec();
            if (jobInstanceRecordExpireSec == null) {
                this.dqConfig.setJobInstanceRecordExpireSec(86400);
            }
            Integer lockExpireSec = this.dqConfig.getLockExpireSec();
            if (lockExpireSec == null) {
                this.dqConfig.setLockExpireSec(10);
            }
            Integer lockHeartbeatSec = this.dqConfig.getLockHeartbeatSec();
            if (lockHeartbeatSec == null) {
                this.dqConfig.setLockHeartbeatSec(this.dqConfig.getLockExpireSec());
            } else {
                if (lockHeartbeatSec < 2) {
                    throw new DQException("lockHeartbeatSec can't be less than 2");
                }
                if (lockHeartbeatSec > this.dqConfig.getLockExpireSec()) {
                    throw new DQException("lockHeartbeatSec can't be greater than lockExpireSec");
                }
            }
            ExecutorService executorService = this.dqConfig.getExecutorService();
            if (executorService == null) {
                this.dqConfig.setExecutorService(Executors.newFixedThreadPool(100));
            }
            String redisKeyPrefix = this.dqConfig.getRedisKeyPrefix();
            if (redisKeyPrefix == null) {
                this.dqConfig.setRedisKeyPrefix("dq-cache");
            }
            Integer lbJobMaxRePushCount = this.dqConfig.getLbJobMaxRePushCount();
            if (lbJobMaxRePushCount == null) {
                this.dqConfig.setLbJobMaxRePushCount(10);
            }

            RedisOpr redisOpr = this.dqConfig.getRedisOpr();
            String balancedKey = this.dqConfig.getBalancedKey();
            // Taken after all defaults are applied, so the serializable form carries them. Its
            // keys decide where RedisOpr and the executor are stored in the context map below.
            DQSerializableConfig serializableConfig = this.dqConfig.toSerializableConfig();
            DQContext.initInstance();
            DQContext.initScheduler(new StdSchedulerFactory().getScheduler());
            DQContext.regJobGroupPrefix(this.dqConfig.getJobGroupPrefix(), this);
            DQContext.putToContextMap(serializableConfig.getRedisOprKey(), this.dqConfig.getRedisOpr());
            DQContext.putToContextMap(serializableConfig.getExecutorServiceKey(), this.dqConfig.getExecutorService());
            dqHelper = new DQHelper(serializableConfig);
            // The load-balanced job consumer starts only when both a RedisOpr and a non-empty
            // balancedKey are configured.
            if (redisOpr != null && balancedKey != null && !"".equals(balancedKey)) {
                this.dqHelper.startLBJobConsumer();
            }
        } catch (Exception e) {
            throw new DQException("DQEntry init fail", e);
        }
    }

    public DQConfig getDqConfig() {
        return dqConfig;
    }

    public DQHelper getDqHelper() {
        return dqHelper;
    }

    public void scheduleJob(QuartzTask quartzTask) {
        dqHelper.scheduleJob(quartzTask);
    }

    public void scheduleJobs(QuartzTask... quartzTasks) {
        dqHelper.scheduleJobs(quartzTasks);
    }

    public void scheduleJobList(List<QuartzTask> quartzTaskList) {
        dqHelper.scheduleJobList(quartzTaskList);
    }

    public boolean deleteJob(String jobName, String group) {
        return dqHelper.deleteJob(jobName, group);
    }

    public int deleteJobs(JobKey... jobKeys) {
        return dqHelper.deleteJobs(jobKeys);
    }

    /**
     * A null name array deletes nothing and returns 0. Each name is paired with the same group,
     * and the per-key counts are summed.
     */
    public int deleteJobs(String group, String... jobNames) {
        if (jobNames == null) {
            return 0;
        }
        int count = 0;
        for (String jobName : jobNames) {
            count += this.deleteJobs(new JobKey(jobName, group));
        }
        return count;
    }

    public List<QuartzTask> getAllQuartzTasks() {
        return dqHelper.getAllQuartzTasks();
    }

    /**
     * The first task that fails stops the loop with a DQException; tasks scheduled before it stay
     * scheduled.
     */
    private void schedTasks(List<QuartzTask> tasks) {
        tasks.forEach(task -> {
            try {
                this.scheduleJob(task);
            } catch (Exception e) {
                throw new DQException("schedTask fail, task[" + task + "]", e);
            }
        });
    }

    /**
     * Deletes by name and group only, so passing a source task removes whichever job currently
     * holds that key.
     */
    private void delTasks(List<QuartzTask> tasks) {
        tasks.forEach(task -> {
            try {
                this.deleteJobs(new JobKey(task.getJobName(), task.getJobGroup()));
            } catch (Exception e) {
                throw new DQException("delTask fail, task[" + task + "]", e);
            }
        });
    }

    /**
     * A null result from the source counts as no tasks. A null or empty group list keeps every
     * group; otherwise both sides are filtered to the listed groups. Example: memory holds {A, B},
     * and the source holds {A', C}, where A' has A's id but is not equal to it. Then A' and B are
     * deleted, and A' and C are scheduled.
     */
    public void hubTasks(QuartzTaskSource quartzTaskSource, String... groups) {
        List<QuartzTask> memTasks = this.getAllQuartzTasks();
        List<QuartzTask> sourceTasks = quartzTaskSource.findTasks();
        if (sourceTasks == null) {
            sourceTasks = Collections.emptyList();
        }
        if (groups != null && groups.length > 0) {
            List<String> groupList = Arrays.asList(groups);
            memTasks = memTasks.stream().filter(t -> groupList.contains(t.getJobGroup())).collect(Collectors.toList());
            sourceTasks = sourceTasks.stream().filter(t -> groupList.contains(t.getJobGroup())).collect(Collectors.toList());
        }
        Map<String, QuartzTask> memTaskMap = dqHelper.taskMap(memTasks);
        Map<String, QuartzTask> sourceTaskMap = dqHelper.taskMap(sourceTasks);
        List<QuartzTask> tasks2Del = new ArrayList<>();
        List<QuartzTask> tasks2Sched = new ArrayList<>();
        // Tasks are matched by getTaskId. A match that is not equal is deleted and rescheduled as
        // a replacement; an unmatched source task is only scheduled.
        for (QuartzTask sourceTask : sourceTasks) {
            String taskId = dqHelper.getTaskId(sourceTask);
            if (memTaskMap.containsKey(taskId)) {
                QuartzTask quartzTaskLocal = memTaskMap.get(taskId);
                if (!Objects.equals(sourceTask, quartzTaskLocal)) {
                    tasks2Del.add(sourceTask);
                    tasks2Sched.add(sourceTask);
                }
            } else {
                tasks2Sched.add(sourceTask);
            }
        }
        // Second pass: scheduled tasks whose id no longer appears in the source are removed.
        memTaskMap.forEach((taskId, quartzTask) -> {
            if (!sourceTaskMap.containsKey(taskId)) {
                tasks2Del.add(quartzTask);
            }
        });
        // Deletion runs first so a changed task's old job is gone before it is scheduled again
        // under the same name and group.
        delTasks(tasks2Del);
        schedTasks(tasks2Sched);
    }
}
