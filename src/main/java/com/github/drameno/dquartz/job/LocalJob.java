/*
 * Quartz job that runs a task's worker in-process with no Redis lock, after the pre-execution
 * check. A singleton task is skipped when DQHelper.sameJobRunning reports another run of the same
 * job. Exceptions from the worker are logged and not rethrown to Quartz.
 */
package com.github.drameno.dquartz.job;

import com.github.drameno.dquartz.core.DQHelper;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalJob implements Job {
    private static final Logger logger = LoggerFactory.getLogger(LocalJob.class);
    @Override
    public void execute(JobExecutionContext jobExecutionContext)  {
        logger.debug(" >> LocalJob << " + DQHelper.getJobName(jobExecutionContext));
        Job worker=null;
        try {
            JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
            QuartzTask quartzTask = (QuartzTask) jobDataMap.get("quartzTask");
            if(!DQHelper.isExecutionAllowed(quartzTask,jobExecutionContext)){
                return;
            }
            boolean singleton=quartzTask.isSingleton();
            // A skipped singleton fire is not queued anywhere; the job simply waits for its next
            // trigger.
            if(singleton &&DQHelper.sameJobRunning(jobExecutionContext)) {
                logger.warn(quartzTask.getJobGroup()+"_"+quartzTask.getJobName()+" is running, wait for next turn.");
                return;
            }
            worker=quartzTask.getWorker();
            logger.debug(" worker: {} started",worker);
            worker.execute(jobExecutionContext);
        } catch (Exception e) {
            logger.error("LocalJob ERROR",e);
        }finally {
            logger.debug(" worker: {} finished",worker);
        }
    }
}
