/*
 * Serializable form of the settings. It carries the seven shared values plus a map of named string
 * keys in place of runtime objects. A random UUID is fixed per instance at construction, and the
 * key getters join that id with a resource name. Instances come only from the Builder, which
 * DQConfig.toSerializableConfig uses.
 */
package com.github.drameno.dquartz.config;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

public class DQSerializableConfig extends DQBaseConfig implements Serializable {
    /**
     * These names are used both as suffixes in the key getters and as map keys by
     * DQConfig.toSerializableConfig.
     */
    public static final String REDIS_OPR = "redisOpr";
    public static final String EXECUTOR_SERVICE = "executorService";
    private Map<String, String> configKeyMap;
    /**
     * Final and assigned only in the constructor, so no setter can change it, and it is written
     * out with the object when serialized.
     */
    private final String configId;

    private DQSerializableConfig(Builder builder) {
        // Generated anew on each construction, so two builds from the same builder get different
        // ids and therefore different keys.
        configId = UUID.randomUUID().toString();
        setJobGroupPrefix(builder.jobGroupPrefix);
        setRedisKeyPrefix(builder.redisKeyPrefix);
        setLockExpireSec(builder.lockExpireSec);
        setJobInstanceRecordExpireSec(builder.jobInstanceRecordExpireSec);
        setBalancedKey(builder.balancedKey);
        setLockHeartbeatSec(builder.lockHeartbeatSec);
        setLbJobMaxRePushCount(builder.lbJobMaxRePushCount);
        setConfigKeyMap(builder.configKeyMap);
    }

    public Map<String, String> getConfigKeyMap() {
        return configKeyMap;
    }

    public void setConfigKeyMap(Map<String, String> configKeyMap) {
        this.configKeyMap = configKeyMap;
    }

    public String getConfigId() {
        return configId;
    }

    /**
     * Joins the id and the name with "#". The result is recomputed on each call but stays the same
     * because configId never changes.
     */
    public String getRedisOprKey() {
        return configId + "#" + REDIS_OPR;
    }

    public String getExecutorServiceKey() {
        return configId + "#" + EXECUTOR_SERVICE;
    }

    public static final class Builder {
        private String jobGroupPrefix;
        private String redisKeyPrefix;
        private Integer lockExpireSec;
        private Integer jobInstanceRecordExpireSec;
        private String balancedKey;
        private Integer lockHeartbeatSec;
        private Integer lbJobMaxRePushCount;
        private Map<String, String> configKeyMap;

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
         * The map reference is kept as given, not copied. If this is never called, the built
         * config's map is null.
         */
        public Builder configKeyMap(Map<String, String> val) {
            configKeyMap = val;
            return this;
        }

        public DQSerializableConfig build() {
            return new DQSerializableConfig(this);
        }
    }
}
