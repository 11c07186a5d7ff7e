package com.github.drameno.dquartz.job;

public class SchedulerContext {
	private static SchedulerContext instance = null;
	
	private DQConfig dqConfig;

	private SchedulerContext(DQConfig dqConfig) {
		this.dqConfig = dqConfig;
	}

	public static SchedulerContext getInstance() {
		if (instance == null) {
			throw new DQException("Instance not initialized!");
		}

		return instance;
	}

	public static synchronized SchedulerContext initInstance(DQConfig dqConfig) {
		if (instance == null) {
			instance = new SchedulerContext(dqConfig);
			return instance;
		} else {
			throw new DQException("Instance already initialized!");
		}
	}
	
	public static DQConfig getDqConfig() {
		return getInstance().dqConfig;
	}

}
