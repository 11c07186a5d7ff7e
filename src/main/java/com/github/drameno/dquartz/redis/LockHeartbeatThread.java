/*
 * Keeps a Redis lock key alive on a background thread. Each pass checks that the key still exists,
 * resets its expiry to lockHeartbeatSec, then sleeps for half that period. The loop ends when the
 * key disappears, when terminate() clears the flag, or when the thread is interrupted.
 */
package com.github.drameno.dquartz.redis;

import com.github.drameno.dquartz.config.DQSerializableConfig;
import com.github.drameno.dquartz.core.DQHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockHeartbeatThread extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(LockHeartbeatThread.class);
    /**
     * The 10-second default stays when the config returns null to the first constructor.
     */
    private int lockHeartbeatSec = 10;
    private final String lockKey;
    /**
     * Volatile so that a terminate() call from another thread is seen at the next loop check.
     */
    private volatile boolean running = true;
    private final DQHelper dqHelper;

    public LockHeartbeatThread(String lockKey,DQSerializableConfig dqSerializableConfig){
        Integer lockHeartbeatSec = dqSerializableConfig.getLockHeartbeatSec();
        if( lockHeartbeatSec!= null){
            this.lockHeartbeatSec = lockHeartbeatSec;
        }
        this.lockKey = lockKey;
        dqHelper = new DQHelper(dqSerializableConfig);
    }
    public LockHeartbeatThread(int lockHeartbeatSec, String lockKey, DQSerializableConfig dqSerializableConfig){
        this.lockHeartbeatSec = lockHeartbeatSec;
        this.lockKey = lockKey;
        dqHelper = new DQHelper(dqSerializableConfig);
    }
    public void terminate() {
        this.running = false;
    }

    public void run() {
        while (running) {
            Boolean exists = dqHelper.getRedisOpr().exists(lockKey);
            // A missing key means the lock was released or has expired, so there is nothing left
            // to renew.
            if (!exists) {
                break;
            }
            dqHelper.getRedisOpr().expire(lockKey, lockHeartbeatSec);
            logger.debug("expire :" + lockKey + " with " + lockHeartbeatSec + " sec.");
            // Integer division: 10 seconds gives 5000 ms, while 1 second gives 0 and falls back to
            // 1000 ms below.
            long waitMillis = (lockHeartbeatSec / 2) * 1000L;
            if (waitMillis == 0L) {
                waitMillis = 1000L;
            }
            try {
                Thread.sleep(waitMillis);
                logger.debug("LockHeartbeatThread resumed for:{}", lockKey);
            } catch (InterruptedException e) {
                logger.debug("LockHeartbeatThread interrupted for:{}", lockKey);
                return;
            }
        }
        logger.debug("LockHeartbeatThread terminated for:{}", lockKey);
    }
}
