/*
 * Extends the shared settings with two live runtime objects, a Redis operator and an executor
 * service. It can be created only through its nested Builder because its single constructor is
 * private. toSerializableConfig turns it into a DQSerializableConfig that copies the seven shared
 * settings. In place of the two runtime objects, that copy records string keys derived from its
 * own id. Equality first delegates to the base comparison and then adds the two runtime objects.
 */
package com.github.drameno.dquartz.config;

import com.github.drameno.dquartz.redis.RedisOpr;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

public class DQConfig extends DQBaseConfig implements Serializable {
    // redis操作器
    private RedisOpr redisOpr;
    // 线程池
    private ExecutorService executorService;

    public RedisOpr getRedisOpr() {
        return redisOpr;
    }

    public void setRedisOpr(RedisOpr redisOpr) {
        this.redisOpr = redisOpr;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * The serializable config is built before the key map because the keys depend on its configId,
     * which exists only after construction. For example, an id X gives the entries
     * redisOpr→"X#redisOpr" and executorService→"X#executorService". The redisOpr and
     * executorService objects themselves are not carried over, and each call produces a fresh id
     * and therefore different keys.
     */
    public DQSerializableConfig toSerializableConfig() {
        DQSerializableConfig config = new DQSerializableConfig.Builder().jobGroupPrefix(this.jobGroupPrefix)
                .redisKeyPrefix(this.redisKeyPrefix)
                .lockExpireSec(this.lockExpireSec)
                .jobInstanceRecordExpireSec(this.jobInstanceRecordExpireSec)
                .balancedKey(this.balancedKey)
                .lockHeartbeatSec(this.lockHeartbeatSec)
                .lbJobMaxRePushCount(this.lbJobMaxRePushCount)
                .build();
        // A new mutable HashMap is created on each call and stored by reference, so later edits
        // through getConfigKeyMap change the returned config's map.
        Map<String, String> configKeyMap = new HashMap<>();
        configKeyMap.put(DQSerializableConfig.REDIS_OPR, config.getRedisOprKey());
        configKeyMap.put(DQSerializableConfig.EXECUTOR_SERVICE, config.getExecutorServiceKey());
        config.setConfigKeyMap(configKeyMap);
        return config;
    }

    /**
     * Implicitly runs DQBaseConfig's no-arg constructor first, then sets all nine fields. Any
     * builder value that was never set stays null.
     */
    private DQConfig(Builder builder) {
        setJobGroupPrefix(builder.jobGroupPrefix);
        setRedisKeyPrefix(builder.redisKeyPrefix);
        setLockExpireSec(builder.lockExpireSec);
        setJobInstanceRecordExpireSec(builder.jobInstanceRecordExpireSec);
        setBalancedKey(builder.balancedKey);
        setLockHeartbeatSec(builder.lockHeartbeatSec);
        setLbJobMaxRePushCount(builder.lbJobMaxRePushCount);
        setRedisOpr(builder.redisOpr);
        setExecutorService(builder.executorService);
    }

    /**
     * Follows the same chaining rules as the base Builder and adds the two runtime objects. It is
     * an independent class, not a subclass of DQBaseConfig.Builder.
     */
    public static final class Builder {
        private String jobGroupPrefix;
        private String redisKeyPrefix;
        private RedisOpr redisOpr;
        private Integer lockExpireSec;
        private Integer jobInstanceRecordExpireSec;
        private String balancedKey;
        private Integer lockHeartbeatSec;
        private Integer lbJobMaxRePushCount;
        private ExecutorService executorService;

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

        public Builder redisOpr(RedisOpr val) {
            redisOpr = val;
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

        public Builder executorService(ExecutorService val) {
            executorService = val;
            return this;
        }

        public DQConfig build() {
            return new DQConfig(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Compares the seven shared settings. The getClass check above already guarantees that the
        // cast below succeeds.
        if (!super.equals(o)) return false;
        DQConfig config = (DQConfig) o;
        // The runtime objects are compared with their own equals, which means identity for types
        // that do not override it.
        return Objects.equals(redisOpr, config.redisOpr) &&
                Objects.equals(executorService, config.executorService);
    }

    @Override
    public int hashCode() {
        // Folds the base hash in as a single element, so configs that are equal here also hash
        // equally.
        return Objects.hash(super.hashCode(), redisOpr, executorService);
    }
}
