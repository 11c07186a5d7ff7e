/*
 * Keeps one process-wide holder for a Quartz Scheduler, a map from job group prefix to DQEntry,
 * and a general key-value map, all reached through static methods. initInstance must run before
 * any other static method, because each of them goes through getInstance, which throws DQException
 * while no instance exists.
 */
package com.github.drameno.dquartz.core;

import com.github.drameno.dquartz.DQEntry;
import com.github.drameno.dquartz.exception.DQException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.quartz.Scheduler;

public class DQContext {
	private static DQContext instance = null;

	private Scheduler scheduler;
	/**
	 * Wrapping the map makes each single put or get thread-safe; registering the same prefix again
	 * replaces the earlier entry.
	 */
	private final Map<String, DQEntry> dqEntryMap = Collections.synchronizedMap(new HashMap<>());
	private final Map<String, Object> contextMap = Collections.synchronizedMap(new HashMap<>());

	private DQContext() {
	}

	public static DQContext getInstance() {
		// Nothing here creates the instance, so calls made before initInstance fail instead of
		// initializing lazily.
		if (instance == null) {
			throw new DQException("Instance not initialized!");
		}

		return instance;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls keep the
	 * existing scheduler and maps.
	 */
	public static synchronized void initInstance() {
		if (instance == null) {
			instance = new DQContext();
		}
	}

	public static boolean inited() {
		return instance != null;
	}

	public static void initScheduler(Scheduler scheduler) {
		getInstance().scheduler = scheduler;
	}

	public static Scheduler getScheduler() {
		return getInstance().scheduler;
	}

	public static void regJobGroupPrefix(String jobGroupPrefix, DQEntry dqEntry) {
		getInstance().dqEntryMap.put(jobGroupPrefix, dqEntry);
	}

	public static DQEntry getDQEntryByJobGroupPrefix(String jobGroupPrefix) {
		// Returns null when no entry was registered for the prefix.
		return getInstance().dqEntryMap.get(jobGroupPrefix);
	}

	public static void putToContextMap(String key, Object value) {
		getInstance().contextMap.put(key, value);
	}

	public static Object getFromContextMap(String key) {
		return getInstance().contextMap.get(key);
	}

}
