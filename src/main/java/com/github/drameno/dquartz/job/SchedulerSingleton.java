/*
 * Holds the one process-wide Quartz scheduler, the Redis access it was set up with (a
 * JedisCommands client or a JedisPool), and the key this node consumes balanced jobs from.
 * initInstance must run exactly once before getInstance; both are synchronized on the class, so
 * concurrent setup cannot create two instances.
 */
package com.github.drameno.dquartz.job;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;

public class SchedulerSingleton {

	private static Logger logger = Logger.getLogger(SchedulerSingleton.class);

	private SchedulerSingleton() {
		try {
			sf = new StdSchedulerFactory();
			sched = sf.getScheduler();
		} catch (SchedulerException e) {
			logger.error(e.getMessage(), e);
			// Scheduler creation failures are rethrown unchecked, so setup fails instead of
			// leaving a null scheduler.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	
	private SchedulerSingleton(JedisCommands jedisCommands) {
		if(jedisCommands != null) {
			this.jedisCommands = jedisCommands;
		}
		try {
			sf = new StdSchedulerFactory();
			sched = sf.getScheduler();
		} catch (SchedulerException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private SchedulerSingleton(JedisPool jedisPool) {
		if(jedisPool != null) {
			this.jedisPool = jedisPool;
		}
		try {
			sf = new StdSchedulerFactory();
			sched = sf.getScheduler();
			// Set only in this constructor, so isOnJedisPool tells which Redis source was
			// supplied.
			onJedisPool = true;
		} catch (SchedulerException e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static SchedulerSingleton instance = null;

	private SchedulerFactory sf = null;

	private Scheduler sched = null;

	private JedisCommands jedisCommands;

	private JedisPool jedisPool;
	
	private boolean onJedisPool;
	
	/**
	 * Stays null until initBalancedKey; JobConsumer reads it once at start as the list to pop
	 * from.
	 */
	private String balancedKey;
	
	public void initBalancedKey(String key) {
		this.balancedKey = key;
	}

	public String getBalancedKey() {
		return this.balancedKey;
	}

	public static synchronized SchedulerSingleton getInstance() {
		if (instance == null) {
			throw new RuntimeException("Instance not initialized!");
		} else {
			return instance;
		}
	}

	public static synchronized SchedulerSingleton initInstance(JedisPool jedisPool) {
		if (instance == null) {
			instance = new SchedulerSingleton(jedisPool);
			// A null pool leaves the field unset, so the half-built instance is discarded and
			// instance returns to null, letting a later call retry.
			if(instance.getJedisPool() == null) {
				instance = null;
				throw new RuntimeException("JedisPool not initialized!");
			}
			return instance;
		} else {
			// A second initialization through either overload is refused.
			throw new RuntimeException("Instance already initialized!");
		}
	}

	public static synchronized SchedulerSingleton initInstance(JedisCommands jedisCommands) {
		if (instance == null) {
			instance = new SchedulerSingleton(jedisCommands);
			if(instance.getJedisCommands() == null) {
				instance = null;
				throw new RuntimeException("JedisCommands not initialized!");
			}
			return instance;
		} else {
			throw new RuntimeException("Instance already initialized!");
		}
	}

	public Scheduler getSched() {
		return sched;
	}

	public JedisCommands getJedisCommands() {
		return jedisCommands;
	}
	
	public JedisPool getJedisPool() {
		return jedisPool;
	}
	
	
	public boolean isOnJedisPool() {
		return onJedisPool;
	}

}
