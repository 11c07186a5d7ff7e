/*
 * Routes a few Redis key commands through whichever connection the scheduler singleton holds,
 * checking per call whether pooling is on. In pool mode each method borrows a Jedis, runs one
 * command and closes it in a finally block, so the connection goes back to the pool even when the
 * command throws. Otherwise it calls the shared JedisCommands directly and leaves it open.
 */
package com.github.drameno.dquartz.redis;

import com.github.drameno.dquartz.job.SchedulerSingleton;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;

public class RedisAccessProxy {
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
     * Returns 1 when the key was created and 0 when it already existed; the key gets no expiry
     * here.
     */
    public static Long setnx(String key, String value){
        Long setnx = 0L;
        if(isOnJedisPool()){
            Jedis jedis = getJedisPool().getResource();
            try{
                setnx = jedis.setnx(key, value);
            }finally {
                jedis.close();
            }
        }else{
            JedisCommands jedisCommands = getJedisCommands();
            setnx = jedisCommands.setnx(key, value);
        }
        return setnx;
    }

    /**
     * Value and expiry are set in one SET call, so unlike setnx followed by expire the key is
     * never present without a timeout. Redis replies "OK" when the key was written and a nil
     * reply, null here, when it already existed; the empty-string start value is replaced in both
     * branches.
     */
    public static String setnxex(String key, String value, int exSeconds){
        String setnx = "";
        if(isOnJedisPool()){
            Jedis jedis = getJedisPool().getResource();
            try{
                setnx = jedis.set(key, value, "NX","EX", exSeconds);
            }finally {
                jedis.close();
            }
        }else{
            JedisCommands jedisCommands = getJedisCommands();
            setnx = jedisCommands.set(key, value, "NX","EX", exSeconds);
        }
        return setnx;
    }
    /**
     * Returns how many keys were removed, 0 when the key was absent.
     */
    public static Long del(String key){
        Long del = 0L;
        if(isOnJedisPool()){
            Jedis jedis = getJedisPool().getResource();
            try{
                del = jedis.del(key);
            }finally {
                jedis.close();
            }
        }
        else{
            JedisCommands jedisCommands = getJedisCommands();
            del = jedisCommands.del(key);
        }
        return del;
    }

    /**
     * Returns 1 when the timeout was set and 0 when the key does not exist.
     */
    public static Long expire(String key, int seconds){
        Long expire = 0L;
        if(isOnJedisPool()){
            Jedis jedis = getJedisPool().getResource();
            try{
                expire = jedis.expire(key, seconds);
            }finally {
                jedis.close();
            }
        }
        else{
            JedisCommands jedisCommands = getJedisCommands();
            expire = jedisCommands.expire(key, seconds);
        }
        return expire;
    }

    /**
     * Unlike setnx, this overwrites any existing value and resets its expiry.
     */
    public static String setex(String key, int seconds, String value){
        String setex = "";
        if(isOnJedisPool()){
            Jedis jedis = getJedisPool().getResource();
            try{
                setex = jedis.setex(key, seconds, value);
            }finally {
                jedis.close();
            }
        }
        else{
            JedisCommands jedisCommands = getJedisCommands();
            setex = jedisCommands.setex(key, seconds, value);
        }
        return setex;
    }

    public static boolean exists(String key){
        boolean exists = false;
        if(isOnJedisPool()){
            Jedis jedis = getJedisPool().getResource();
            try{
                exists = jedis.exists(key);
            }finally {
                jedis.close();
            }
        }
        else{
            JedisCommands jedisCommands = getJedisCommands();
            exists = jedisCommands.exists(key);
        }
        return exists;
    }
}
