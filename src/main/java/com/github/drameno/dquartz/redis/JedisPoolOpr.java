/*
 * Runs single Redis commands over a Jedis connection pool. Each public method builds an anonymous
 * subclass of the nested executor whose execute issues one Jedis command, then calls opr. opr
 * borrows a connection, runs that command and hands the connection back. Only the pool is shared
 * between calls, so concurrent calls each get their own connection.
 */
package com.github.drameno.dquartz.redis;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.SetParams;

public class JedisPoolOpr implements RedisOpr {
    private final JedisPool pool;

    public JedisPoolOpr(JedisPool pool) {
        this.pool = pool;
    }

    @Override
    public String setex(String key, int seconds, String value) {
        return new AbstractJedisPoolExecutor<String>(pool){
            @Override
            public String execute(final Jedis jedis) {
                return jedis.setex(key,seconds,value);
            }
        }.opr();
    }

    @Override
    public Boolean exists(String key) {
        return new AbstractJedisPoolExecutor<Boolean>(pool) {
            @Override
            public Boolean execute(Jedis jedis) {
                return jedis.exists(key);
            }
        }.opr();
    }

    @Override
    public String setexnx(final String key, final String value, final int seconds) {
        return new AbstractJedisPoolExecutor<String>(pool){
            @Override
            public String execute(final Jedis jedis) {
                // NX and EX are sent in one SET, so the key is written only if absent and gets its
                // expiry in the same step; Jedis returns "OK" when written and null when the key
                // already existed.
                return jedis.set(key,value,SetParams.setParams().nx().ex(seconds));
            }
        }.opr();
    }

    @Override
    public Long del(String key) {
        return new AbstractJedisPoolExecutor<Long>(pool){
            @Override
            public Long execute(final Jedis jedis) {
                return jedis.del(
                        key
                );
            }
        }.opr();
    }

    @Override
    public Long expire(String key, int seconds) {
        return new AbstractJedisPoolExecutor<Long>(pool){
            @Override
            public Long execute(final Jedis jedis) {
                return jedis.expire(
                        key,
                        seconds
                );
            }
        }.opr();
    }

    @Override
    public Long lpush(final String key, final String... string) {
        return new AbstractJedisPoolExecutor<Long>(pool){
            @Override
            public Long execute(final Jedis jedis) {
                return jedis.lpush(
                        key,
                        string
                );
            }
        }.opr();
    }

    @Override
    public List<String> brpop(final int seconds, final String key) {
        return new AbstractJedisPoolExecutor<List<String>>(pool) {
            @Override
            public List<String> execute(final Jedis jedis) {
                // Blocks the borrowed connection for up to seconds waiting for an element at the
                // tail of key; 0 waits without limit.
                return jedis.brpop(
                        seconds,
                        key
                );
            }
        }.opr();
    }

    /**
     * Callers override execute and call opr, never execute directly.
     */
    public static abstract class AbstractJedisPoolExecutor<T> {
        private final JedisPool pool;

        public AbstractJedisPoolExecutor(JedisPool pool) {
            this.pool = pool;
        }

        public T opr(){
            // Closing a pooled Jedis returns it to the pool, and try-with-resources does this even
            // when execute throws.
            try(Jedis jedis = pool.getResource()){
                return execute(jedis);
            }
        }
        public abstract T execute(final Jedis jedis);

    }
}
