/*
 * Supplies Redis command objects wrapped by RedisIH.createProxy, choosing their source from the
 * SchedulerSingleton configuration. In pool mode each getCmd call borrows a fresh pool resource
 * and wraps it; otherwise one wrapped command object is built on first use and then reused.
 */
package com.github.drameno.dquartz.redis;

import com.github.drameno.dquartz.job.SchedulerSingleton;

import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;

public class RedisProxy {
    /**
     * Cached wrapper for non-pool mode only; it is assigned once and never cleared in this class.
     */
    private static JedisCommands jedisCommands;

    private static boolean isOnJedisPool() {
        return SchedulerSingleton.getInstance().isOnJedisPool();
    }

    private static JedisPool getJedisPool() {
        return SchedulerSingleton.getInstance().getJedisPool();
    }

    private static JedisCommands getJedisCommands() {
        return SchedulerSingleton.getInstance().getJedisCommands();
    }

    /**
     * Both branches read the singleton on every call, so the pool-or-direct choice is checked anew
     * each time.
     */
    private static JedisCommands getCommands() {
        JedisCommands commands = null;
        if(isOnJedisPool()) {
            commands = getJedisPool().getResource();
        } else {
            commands = getJedisCommands();
        }
        return commands;
    }

    private static JedisCommands getJedisCommandsProxy() {
        return RedisIH.createProxy(getCommands());
    }

    public static JedisCommands getCmd() {
        // a pooled connection goes back to the pool after each call: take a new one each time
        if(isOnJedisPool()) {
            return getJedisCommandsProxy();
        }
        if(jedisCommands == null) {
            jedisCommands = getJedisCommandsProxy();
        }
        return jedisCommands;
    }
}
