/*
 * Takes an all-or-nothing Redis lock over several keys. Each key is set only if absent, with a
 * fixed expiry and the key itself as its value. acquire() records success in lockAcquired, and
 * release() deletes keys only while that flag is set.
 */
package com.github.drameno.dquartz.redis;

import com.github.drameno.dquartz.config.DQSerializableConfig;
import com.github.drameno.dquartz.core.DQHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisLock {
    private final static Logger logger = LoggerFactory.getLogger(RedisLock.class);
    private final String[] lockKeys;
    private final int lockExpireSeconds;
    private boolean lockAcquired;

    private final DQHelper dqHelper;

    public RedisLock(final DQSerializableConfig dqSerializableConfig, final int lockExpireSeconds,  final String... lockKeys) {
        dqHelper = new DQHelper(dqSerializableConfig);
        this.lockKeys = lockKeys;
        this.lockExpireSeconds = lockExpireSeconds;
    }

    public String[] getLockKeys() {
        return lockKeys;
    }

    public boolean isLockAcquired() {
        return lockAcquired;
    }

    public void setLockAcquired(boolean lockAcquired) {
        this.lockAcquired = lockAcquired;
    }

    /**
     * Keys are taken in order. With keys a and b, if a succeeds and b is held, the early return
     * still runs the finally block, which deletes a so no partial lock remains. With no keys the
     * loop never runs and false is returned.
     */
    public boolean acquire() {
        boolean locked = false;
        List<String> lockedKeys = new ArrayList<>();
        try {
            for (final String lockKey : lockKeys) {
                // Only a reply equal to OK, ignoring case, counts as taken; any other reply means
                // the key is held.
                final String setnx = dqHelper.getRedisOpr().setexnx(lockKey, lockKey, lockExpireSeconds);
                if ("OK".equalsIgnoreCase(setnx)) {
                    locked = true;
                    lockAcquired = true;
                    lockedKeys.add(lockKey);
                } else {
                    locked = false;
                    lockAcquired = false;
                    return locked;
                }
            }
        } finally {
            if (locked) {
                logger.debug("lock acquired:" + lockedKeys);
            } else {
                for (String lockedKey : lockedKeys) {
                    dqHelper.getRedisOpr().del(lockedKey);
                }
            }
        }
        return locked;
    }

    /**
     * Deletes the keys passed here, not the stored ones, and only while lockAcquired is true. The
     * flag is then cleared.
     */
    public void release(final String... lockKeys) {
        if (isLockAcquired()) {
            for (String lockKey : lockKeys) {
                dqHelper.getRedisOpr().del(lockKey);
                logger.debug("del:" + lockKey);
            }
            lockAcquired = false;
            logger.debug("lock released:" + Arrays.toString(lockKeys));
        }
    }


}
