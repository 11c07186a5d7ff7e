package com.github.drameno.dquartz;

import static com.github.drameno.dquartz.Nodes.RUN;
import static com.github.drameno.dquartz.Nodes.config;
import static com.github.drameno.dquartz.Nodes.sleep;
import static com.github.drameno.dquartz.Nodes.task;
import static com.github.drameno.dquartz.enums.TaskTypeEnum.LB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.drameno.dquartz.job.TaskPreExecutionChecker;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class LBJobTest {
    /** runs and asks of each task's fire times: the worker and checker reach the consumer as copies */
    private static final Map<String, AtomicInteger> RUNS = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> ASKS = new ConcurrentHashMap<>();

    private static int count(Map<String, AtomicInteger> counts, JobExecutionContext ctx) {
        // Job name plus fire time in ms, so one fire of one task gives one id.
        String id = ctx.getJobDetail().getKey().getName() + "@" + ctx.getScheduledFireTime().getTime();
        return counts.computeIfAbsent(id, k -> new AtomicInteger()).incrementAndGet();
    }

    private static List<Integer> counts(Map<String, AtomicInteger> counts, String jobName) {
        List<Integer> found = new ArrayList<>();
        counts.forEach((id, count) -> {
            if (id.startsWith(jobName + "@")) {
                found.add(count.get());
            }
        });
        return found;
    }

    /**
     * This is a named Serializable class because the worker reaches the consumer as a copy. Only
     * static state is shared with the test.
     */
    public static class Worker implements Job, Serializable {
        @Override
        public void execute(JobExecutionContext ctx) {
            count(RUNS, ctx);
        }
    }

    /**
     * Always refuses, counting each ask.
     */
    public static class Refuser implements TaskPreExecutionChecker, Serializable {
        @Override
        public boolean isExecutionAllowed(JobExecutionContext ctx) {
            count(ASKS, ctx);
            return false;
        }
    }

    @Test
    public void lbTaskRunsThroughTheConsumerOncePerFire() {
        // The balanced key carries RUN, so queues left by earlier runs are not consumed.
        DQEntry entry = DQEntry.fetchOrInitDQEntry(config("lb-run").balancedKey("lb-run" + RUN).build());
        entry.scheduleJob(task("run", LB, new Worker()).build());
        sleep(3500);
        entry.deleteJob("run", "g");
        assertTrue(counts(RUNS, "run").size() > 1);
        counts(RUNS, "run").forEach(count -> assertEquals(1, count.intValue()));
    }

    @Test
    public void refusedWorkIsPushedBackThenDropped() {
        DQEntry entry = DQEntry.fetchOrInitDQEntry(config("lb-refuse").balancedKey("lb-refuse" + RUN)
                .lbJobMaxRePushCount(2).build());
        // The cron fixes every field from second to year, so it fires once, 2 s from now.
        String once = new SimpleDateFormat("s m H d M ? yyyy").format(new Date(System.currentTimeMillis() + 2000));
        entry.scheduleJob(task("refuse", LB, new Worker()).cron(once).taskPreExecutionChecker(new Refuser()).build());
        // The wait leaves room for the refusal and both re-pushes.
        sleep(13000);
        assertEquals(1, counts(ASKS, "refuse").size());
        // One first ask plus lbJobMaxRePushCount re-pushes, after which the work is dropped unrun.
        assertEquals(1 + 2, counts(ASKS, "refuse").get(0).intValue());
        assertTrue(counts(RUNS, "refuse").isEmpty());
    }

    @Test
    public void nodeWithoutTheTaskPushesItBack() {
        String balancedKey = "lb-other" + RUN;
        DQEntry holder = DQEntry.fetchOrInitDQEntry(config("lb-holder").balancedKey(balancedKey).build());
        // This second entry on the same balanced key has no "held" task, so it must push the work
        // back to the holder.
        DQEntry.fetchOrInitDQEntry(config("lb-stranger").balancedKey(balancedKey).build());
        holder.scheduleJob(task("held", LB, new Worker()).build());
        sleep(6000);
        List<String> fires = new ArrayList<>();
        RUNS.forEach((id, count) -> {
            if (id.startsWith("held@")) {
                // Drops "held@", leaving the fire time in ms.
                fires.add(id.substring(5));
                assertEquals(1, count.get());
            }
        });
        holder.deleteJob("held", "g");
        fires.sort(null);
        assertTrue(fires.size() > 3);
        long first = Long.parseLong(fires.get(0));
        long last = Long.parseLong(fires.get(fires.size() - 1));
        // Fire times must be consecutive seconds with none lost. For example, 5 fires from t to
        // t+4000 ms give 4000/1000 + 1 = 5.
        assertEquals(fires.size(), (last - first) / 1000 + 1);
    }
}
