/*
 * Holds the settings for the scheduling entry point: a Quartz scheduler, Redis key prefix, Redis
 * operations handle, balanced key, lock heartbeat seconds and executor service. Instances are made
 * through the nested Builder, whose chained methods fill fields that the private constructor then
 * copies in. The public setters stay so that DQEntry can fill defaults after building. The builder
 * checks nothing, so any field may be null after build.
 */
package com.github.drameno.dquartz.job;

import com.github.drameno.dquartz.redis.RedisOpr;

import java.util.concurrent.ExecutorService;

import org.quartz.Scheduler;

public class DQConfig {
	private Scheduler sched;
	private String redisKeyPrefix;
	private RedisOpr redisOpr;
	/**
	 * When this is non-empty and redisOpr is non-null, DQEntry starts the load-balanced consumer.
	 */
	private String balancedKey;
	/**
	 * This is an Integer so that null can mean "unset". DQEntry turns null into 10 and rejects 1
	 * or less.
	 */
	private Integer lockHeartbeatSec;
	private ExecutorService executorService;
	
	
	public Scheduler getSched() {
		return sched;
	}

	public void setSched(Scheduler sched) {
		this.sched = sched;
	}

	public String getRedisKeyPrefix() {
		return redisKeyPrefix;
	}

	public void setRedisKeyPrefix(String redisKeyPrefix) {
		this.redisKeyPrefix = redisKeyPrefix;
	}

	public RedisOpr getRedisOpr() {
		return redisOpr;
	}

	public void setRedisOpr(RedisOpr redisOpr) {
		this.redisOpr = redisOpr;
	}

	public String getBalancedKey() {
		return balancedKey;
	}

	public void setBalancedKey(String balancedKey) {
		this.balancedKey = balancedKey;
	}

	public Integer getLockHeartbeatSec() {
		return lockHeartbeatSec;
	}

	public void setLockHeartbeatSec(Integer lockHeartbeatSec) {
		this.lockHeartbeatSec = lockHeartbeatSec;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	/**
	 * Only Builder.build can create instances. Values go through the public setters, unchanged.
	 */
	private DQConfig(Builder builder) {
		setSched(builder.sched);
		setRedisKeyPrefix(builder.redisKeyPrefix);
		setRedisOpr(builder.redisOpr);
		setBalancedKey(builder.balancedKey);
		setLockHeartbeatSec(builder.lockHeartbeatSec);
		setExecutorService(builder.executorService);
	}


	public static final class Builder {
		private Scheduler sched;
		private String redisKeyPrefix;
		private RedisOpr redisOpr;
		private String balancedKey;
		private Integer lockHeartbeatSec;
		private ExecutorService executorService;

		public Builder() {
		}

		public Builder sched(Scheduler val) {
			sched = val;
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

		public Builder balancedKey(String val) {
			balancedKey = val;
			return this;
		}

		public Builder lockHeartbeatSec(Integer val) {
			lockHeartbeatSec = val;
			return this;
		}

		public Builder executorService(ExecutorService val) {
			executorService = val;
			return this;
		}

		/**
		 * Each call returns a new config holding the builder's current values, so one builder can
		 * produce several configs.
		 */
		public DQConfig build() {
			return new DQConfig(this);
		}
	}
}
