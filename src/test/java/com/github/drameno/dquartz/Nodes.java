/*
 * Builds each test's config, with a fresh job group prefix ending in "@", and a task in group "g"
 * that fires every second.
 */
package com.github.drameno.dquartz;

import com.github.drameno.dquartz.config.DQConfig;
import com.github.drameno.dquartz.enums.TaskTypeEnum;
import com.github.drameno.dquartz.job.QuartzTask;
import com.github.drameno.dquartz.redis.JedisPoolOpr;

import org.quartz.Job;

import redis.clients.jedis.JedisPool;

/**
 * Shared by the tests: the Redis server of the README (localhost:6379) and a suffix that keeps each run's keys apart.
 */
class Nodes {
    static final String RUN = "-" + System.currentTimeMillis();
    static final JedisPoolOpr REDIS = new JedisPoolOpr(new JedisPool("localhost", 6379));

    static DQConfig.Builder config(String prefix) {
        return new DQConfig.Builder().jobGroupPrefix(prefix + RUN + "@").redisOpr(REDIS);
    }

    static QuartzTask.Builder task(String name, TaskTypeEnum type, Job worker) {
        // A cron of "* * * * * ?" fires every second.
        return new QuartzTask.Builder().jobGroup("g").jobName(name).cron("* * * * * ?").taskType(type).worker(worker);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked so that job lambdas can call sleep.
            throw new IllegalStateException(e);
        }
    }
}
