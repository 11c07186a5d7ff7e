/*
 * Holds the scheduler settings that both config variants share: key prefixes, lock expiry and
 * heartbeat seconds, record expiry and a re-push limit. All of them are nullable wrapper types
 * with no initial values. They are set either through the public setters after the no-arg
 * constructor, or through the nested Builder, whose build passes each builder field through those
 * same setters. Equality and hashing cover exactly these seven fields, so a subclass that adds
 * state has to extend both, as DQConfig does.
 */
package com.github.drameno.dquartz.config;

import java.io.Serializable;
import java.util.Objects;

/**
 * Fields are protected so that subclasses can read them directly, as DQConfig.toSerializableConfig
 * does when it copies them into a serializable config.
 */
public class DQBaseConfig implements Serializable {
    // 任务组前缀
    protected String jobGroupPrefix;
    // 缓存前缀
    protected String redisKeyPrefix;
    // 锁过期时间，默认10秒
    protected Integer lockExpireSec;
    // 任务执行记录过期时间: 默认一天(秒)
    protected Integer jobInstanceRecordExpireSec;
    // 负载均衡平衡redis key
    protected String balancedKey;

    // 锁心跳时间(秒) 默认等于锁过期时间
    protected Integer lockHeartbeatSec;

    // LBJob最大重新推送消息队列数量
    protected Integer lbJobMaxRePushCount;

    public String getJobGroupPrefix() {
        return jobGroupPrefix;
    }

    public void setJobGroupPrefix(String jobGroupPrefix) {
        this.jobGroupPrefix = jobGroupPrefix;
    }

    public String getRedisKeyPrefix() {
        return redisKeyPrefix;
    }

    public void setRedisKeyPrefix(String redisKeyPrefix) {
        this.redisKeyPrefix = redisKeyPrefix;
    }

    public Integer getLockExpireSec() {
        return lockExpireSec;
    }

    public void setLockExpireSec(Integer lockExpireSec) {
        this.lockExpireSec = lockExpireSec;
    }

    public Integer getJobInstanceRecordExpireSec() {
        return jobInstanceRecordExpireSec;
    }

    public void setJobInstanceRecordExpireSec(Integer jobInstanceRecordExpireSec) {
        this.jobInstanceRecordExpireSec = jobInstanceRecordExpireSec;
    }

    public String getBalancedKey() {
        return balancedKey;
    }

    public void setBalancedKey(String balancedKey) {
        this.balancedKey = balancedKey;
    }

    public Integer getLockHeartbeatSec() {
        return lockHeartbeatSec;
    }

    public void setLockHeartbeatSec(Integer lockHeartbeatSec) {
        this.lockHeartbeatSec = lockHeartbeatSec;
    }

    public Integer getLbJobMaxRePushCount() {
        return lbJobMaxRePushCount;
    }

    public void setLbJobMaxRePushCount(Integer lbJobMaxRePushCount) {
        this.lbJobMaxRePushCount = lbJobMaxRePushCount;
    }

    /**
     * Leaves every field null. Nothing here fills in the default values that the field comments
     * mention, so callers using this constructor must set each value they rely on.
     */
    public DQBaseConfig() {
    }

    /**
     * Reachable only through Builder.build. It copies each builder value once, so later changes to
     * the builder do not touch this instance.
     */
    private DQBaseConfig(Builder builder) {
        setJobGroupPrefix(builder.jobGroupPrefix);
        setRedisKeyPrefix(builder.redisKeyPrefix);
        setLockExpireSec(builder.lockExpireSec);
        setJobInstanceRecordExpireSec(builder.jobInstanceRecordExpireSec);
        setBalancedKey(builder.balancedKey);
        setLockHeartbeatSec(builder.lockHeartbeatSec);
        setLbJobMaxRePushCount(builder.lbJobMaxRePushCount);
    }

    /**
     * Each setter stores its value and returns the same builder, so calls chain in any order. A
     * repeated call keeps the last value, and fields never set stay null in the built config.
     */
    public static final class Builder {
        private String redisKeyPrefix;
        private Integer lockExpireSec;
        private Integer jobInstanceRecordExpireSec;
        private String balancedKey;
        private Integer lockHeartbeatSec;
        private Integer lbJobMaxRePushCount;
        private String jobGroupPrefix;

        public Builder() {
        }

        public Builder jobGroupPrefix(String val) {
            jobGroupPrefix = val;
            return this;
        }

        public Builder redisKeyPrefix(String val) {
            redisKeyPrefix = val;
            return this;
        }

        public Builder lockExpireSec(Integer val) {
            lockExpireSec = val;
            return this;
        }

        public Builder jobInstanceRecordExpireSec(Integer val) {
            jobInstanceRecordExpireSec = val;
            return this;
        }

        public Builder balancedKey(String val) {
            balancedKey = val;
            return this;
        }

        public Builder lockHeartbeatSec(Integer val) {
            lockHeartbeatSec = val;
            return this;
        }

        public Builder lbJobMaxRePushCount(Integer val) {
            lbJobMaxRePushCount = val;
            return this;
        }

        /**
         * Creates a new instance on every call from the builder's current values, so one builder
         * can produce several equal configs.
         */
        public DQBaseConfig build() {
            return new DQBaseConfig(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity short-circuit. After it, the getClass test, rather than instanceof, means a
        // DQBaseConfig never equals a subclass instance even when all seven values match.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DQBaseConfig that = (DQBaseConfig) o;
        // Objects.equals treats two nulls as equal, so two configs with the same unset fields
        // compare equal.
        return Objects.equals(jobGroupPrefix, that.jobGroupPrefix) &&
                Objects.equals(redisKeyPrefix, that.redisKeyPrefix) &&
                Objects.equals(lockExpireSec, that.lockExpireSec) &&
                Objects.equals(jobInstanceRecordExpireSec, that.jobInstanceRecordExpireSec) &&
                Objects.equals(balancedKey, that.balancedKey) &&
                Objects.equals(lockHeartbeatSec, that.lockHeartbeatSec) &&
                Objects.equals(lbJobMaxRePushCount, that.lbJobMaxRePushCount);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping the two consistent.
        // Objects.hash accepts null elements.
        return Objects.hash(jobGroupPrefix, redisKeyPrefix, lockExpireSec, jobInstanceRecordExpireSec, balancedKey, lockHeartbeatSec, lbJobMaxRePushCount);
    }
}
