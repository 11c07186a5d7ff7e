/*
 * Holds the definition of one distributed scheduled task: job name and group, cron string, work
 * slices, the Quartz Job that does the work, a free-form config string, a singleton flag, a task
 * type and a pre-execution checker. An instance can be made through the all-arguments constructor,
 * through setters, or through the nested Builder, whose build routes every field through the
 * public setters. TeamJob reads an instance back from the job's JobDataMap under the key
 * quartzTask. Equality and hashing cover seven fields and leave out the worker and the checker.
 */
package com.github.drameno.dquartz.job;

import com.github.drameno.dquartz.enums.TaskTypeEnum;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.quartz.Job;

public class QuartzTask implements Serializable {
    private String jobName;
    private String jobGroup;
    /**
     * Kept exactly as given; nothing here parses or validates the expression.
     */
    private String cron;
    /**
     * 任务分片列表
     */
    private List<TaskSlice> taskSlices;
    /**
     * 执行任务的对象
     */
    private Job worker;
    /**
     * 可序列化配置，用于补充任务的配置数据
     */
    private String config;
    /**
     * 是否单例，默认：false，即允许同时多个任务同时执行
     */
    private boolean singleton;
    /**
     * 任务类型
     */
    private TaskTypeEnum taskType;

    /**
     * 任务执行前校验器
     */
    private TaskPreExecutionChecker taskPreExecutionChecker;


    public QuartzTask() {
    }

    /**
     * Assigns each argument directly with no null checks, so the slice list reference is shared
     * with the caller rather than copied.
     */
    public QuartzTask(String jobName, String jobGroup, String cron,
                      List<TaskSlice> taskSlices, Job worker, String config,
                      boolean singleton, TaskTypeEnum taskType, TaskPreExecutionChecker taskPreExecutionChecker) {
        this.jobName = jobName;
        this.jobGroup = jobGroup;
        this.cron = cron;
        this.taskSlices = taskSlices;
        this.worker = worker;
        this.config = config;
        this.singleton = singleton;
        this.taskType = taskType;
        this.taskPreExecutionChecker = taskPreExecutionChecker;
    }


    /**
     * Private, so only Builder.build reaches it; builder fields that were never set arrive as
     * null, or false for singleton.
     */
    private QuartzTask(Builder builder) {
        setJobName(builder.jobName);
        setJobGroup(builder.jobGroup);
        setCron(builder.cron);
        setTaskSlices(builder.taskSlices);
        setWorker(builder.worker);
        setConfig(builder.config);
        setSingleton(builder.singleton);
        setTaskType(builder.taskType);
        setTaskPreExecutionChecker(builder.taskPreExecutionChecker);
    }


    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobGroup() {
        return jobGroup;
    }

    public void setJobGroup(String jobGroup) {
        this.jobGroup = jobGroup;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this task; TeamJob reads
     * it again on every pass when it works out which slices are still pending.
     */
    public List<TaskSlice> getTaskSlices() {
        return taskSlices;
    }

    /**
     * No checks happen here; duplicate, empty or null slice ids are caught only if
     * TeamJob.validateSlice is called on the task.
     */
    public void setTaskSlices(List<TaskSlice> taskSlices) {
        this.taskSlices = taskSlices;
    }


    public Job getWorker() {
        return worker;
    }

    public void setWorker(Job worker) {
        this.worker = worker;
    }

    /**
     * When true, TeamJob ends a run early if DQHelper.sameJobRunning reports the same job already
     * running.
     */
    public boolean isSingleton() {
        return singleton;
    }

    public void setSingleton(boolean singleton) {
        this.singleton = singleton;
    }


    public TaskTypeEnum getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskTypeEnum taskType) {
        this.taskType = taskType;
    }

    public TaskPreExecutionChecker getTaskPreExecutionChecker() {
        return taskPreExecutionChecker;
    }

    public void setTaskPreExecutionChecker(TaskPreExecutionChecker taskPreExecutionChecker) {
        this.taskPreExecutionChecker = taskPreExecutionChecker;
    }

    /**
     * Mutable and holds no lock; build may be called more than once, and each task it returns
     * shares the same slice list reference.
     */
    public static final class Builder {
        private String jobName;
        private String jobGroup;
        private String cron;
        private List<TaskSlice> taskSlices;
        private Job worker;
        private String config;
        private boolean singleton;
        private TaskTypeEnum taskType;
        private TaskPreExecutionChecker taskPreExecutionChecker;

        public Builder() {
        }

        public Builder jobName(String jobName) {
            this.jobName = jobName;
            return this;
        }

        public Builder jobGroup(String jobGroup) {
            this.jobGroup = jobGroup;
            return this;
        }

        public Builder cron(String cron) {
            this.cron = cron;
            return this;
        }

        public Builder taskSlices(List<TaskSlice> val) {
            taskSlices = val;
            return this;
        }

        public Builder worker(Job worker) {
            this.worker = worker;
            return this;
        }

        public Builder config(String config) {
            this.config = config;
            return this;
        }

        public Builder singleton(boolean singleton) {
            this.singleton = singleton;
            return this;
        }

        public Builder taskType(TaskTypeEnum taskType) {
            this.taskType = taskType;
            return this;
        }

        public Builder taskPreExecutionChecker(TaskPreExecutionChecker taskPreExecutionChecker) {
            this.taskPreExecutionChecker = taskPreExecutionChecker;
            return this;
        }

        public QuartzTask build() {
            return new QuartzTask(this);
        }
    }

    /**
     * Worker and taskPreExecutionChecker take no part, so two tasks that differ only in those
     * compare equal; taskType is compared with == because it is an enum.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QuartzTask that = (QuartzTask) o;
        return singleton == that.singleton &&
                Objects.equals(jobName, that.jobName) &&
                Objects.equals(jobGroup, that.jobGroup) &&
                Objects.equals(cron, that.cron) &&
                Objects.equals(taskSlices, that.taskSlices) &&
                Objects.equals(config, that.config) &&
                taskType == that.taskType;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal tasks always produce equal
        // hash codes.
        return Objects.hash(jobName, jobGroup, cron, taskSlices, config, singleton, taskType);
    }

    @Override
    public String toString() {
        // Prints the worker but not the pre-execution checker, and wraps the slice list in quotes
        // as though it were a string.
        return "QuartzTask{" +
                "jobName='" + jobName + '\'' +
                ", jobGroup='" + jobGroup + '\'' +
                ", cron='" + cron + '\'' +
                ", taskSlices='" + taskSlices + '\'' +
                ", worker=" + worker +
                ", config='" + config + '\'' +
                ", singleton=" + singleton +
                ", taskType=" + taskType +
                '}';
    }
}
