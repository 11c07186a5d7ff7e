/*
 * Supplies the distributed scheduled tasks as a list of QuartzTask definitions.
 */
package com.github.drameno.dquartz.job;

import java.util.List;

public interface QuartzTaskSource {

    /**
     * 获取分布式定时任务列表
     */
    List<QuartzTask> findTasks();
}
