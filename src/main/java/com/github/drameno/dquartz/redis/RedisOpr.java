/*
 * Declares the Redis commands used for locking and queuing: timed set, conditional timed set,
 * existence check, delete, expiry reset, list push and blocking pop.
 */
package com.github.drameno.dquartz.redis;

import java.util.List;

public interface RedisOpr {
    public String setex(final String key, final int seconds, final String value);

    public Boolean exists(final String key);


    /**
     * Unlike setex, value comes before seconds here.
     */
    public String setexnx(final String key, final String value, final int seconds);

    public Long del(final String key);

    public Long expire(String key, int seconds);

    public Long lpush(final String key, final String... string);
    public List<String> brpop(final int seconds, final String key);
}
