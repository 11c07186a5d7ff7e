/*
 * Wraps a JedisCommands object in a JDK dynamic proxy that forwards each call to it. In pool mode
 * it closes that object after the call, and the pool check runs on every invocation.
 */
package com.github.drameno.dquartz.redis;

import com.github.drameno.dquartz.job.SchedulerSingleton;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;

public class RedisIH implements InvocationHandler {
    private JedisCommands target;

    public static JedisCommands createProxy(JedisCommands target) {
        return (JedisCommands) Proxy.newProxyInstance(target.getClass().getClassLoader(),
                target.getClass().getInterfaces(), new RedisIH(target));
    }

    public RedisIH(JedisCommands target) {
        this.target = target;
    }

    private static boolean isOnJedisPool() {
        return SchedulerSingleton.getInstance().isOnJedisPool();
    }

    /**
     * In pool mode the target must be a Jedis, or the cast in the finally block fails.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object invoke;
        try {
            invoke = method.invoke(target, args);
        } finally {
            // pooled connections are handed back after every call
            if(isOnJedisPool()) {
                ((Jedis) target).close();
            }
        }
        return invoke;
    }
}
