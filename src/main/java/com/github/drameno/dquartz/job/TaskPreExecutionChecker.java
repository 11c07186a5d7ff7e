package com.github.drameno.dquartz.job;

import org.quartz.JobExecutionContext;

/**
 * 任务执行前校验器
 */
public interface TaskPreExecutionChecker {

  /**
   * 校验任务执行条件是否允许
   *
   * @param jobExecutionContext Job运行时的上下文
   * @return true/false 允许/拒绝执行
   */
  default boolean isExecutionAllowed(JobExecutionContext jobExecutionContext) {
    return true;
  }
}
