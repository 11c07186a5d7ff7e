package com.github.drameno.dquartz.enums;

public enum TaskTypeEnum {
	LOCAL, // local 本地执行
	HA, // HA 只在本机执行, 如果已经有在其他节点执行的了, 本机不执行
	LB, // LB 负载均衡,将在各节点中找到一台满足预期需求的节点执行
    TEAM,
}
