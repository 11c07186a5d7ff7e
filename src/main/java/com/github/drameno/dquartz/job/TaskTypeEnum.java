package com.github.drameno.dquartz.job;

/**
 * Declaration order fixes each constant's ordinal(), so reordering changes those values.
 */
public enum TaskTypeEnum {
	LOCAL,//本地class
	HA,   //高可用任务
	LB;   //负载策略下的任务
}
