/*
 * Runs LOCAL tasks on one node, with the every-second cron from Nodes, and checks firing, the
 * pre-execution checker, singleton overlap and the entry cache.
 */
package com.github.drameno.dquartz;

import static com.github.drameno.dquartz.Nodes.config;
import static com.github.drameno.dquartz.Nodes.sleep;
import static com.github.drameno.dquartz.Nodes.task;
import static com.github.drameno.dquartz.enums.TaskTypeEnum.LOCAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.github.drameno.dquartz.exception.DQException;
import com.github.drameno.dquartz.job.TaskPreExecutionChecker;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.quartz.JobExecutionContext;

public class DQEntryTest {

    @Test
    public void localTaskRunsOnItsCron() {
        DQEntry entry = DQEntry.fetchOrInitDQEntry(config("local-run").build());
        AtomicInteger runs = new AtomicInteger();
        entry.scheduleJob(task("run", LOCAL, ctx -> runs.incrementAndGet()).build());
        // About three and a half seconds of firing, so more than one run is expected.
        sleep(3500);
        entry.deleteJob("run", "g");
        assertTrue("runs: " + runs, runs.get() > 1);
    }

    @Test
    public void refusingCheckerStopsTheWorker() {
        DQEntry entry = DQEntry.fetchOrInitDQEntry(config("local-chk").build());
        AtomicInteger runs = new AtomicInteger();
        AtomicInteger asks = new AtomicInteger();
        entry.scheduleJob(task("chk", LOCAL, ctx -> runs.incrementAndGet())
                .taskPreExecutionChecker(new TaskPreExecutionChecker() {
                    @Override
                    public boolean isExecutionAllowed(JobExecutionContext ctx) {
                        // The counter only grows, so this records each call and always refuses.
                        return asks.incrementAndGet() < 0;
                    }
                }).build());
        sleep(2500);
        entry.deleteJob("chk", "g");
        assertTrue(asks.get() > 0);
        assertEquals(0, runs.get());
    }

    @Test
    public void slowSingletonNeverRunsTwiceAtOnce() {
        DQEntry entry = DQEntry.fetchOrInitDQEntry(config("local-single").build());
        AtomicInteger running = new AtomicInteger();
        AtomicInteger mostAtOnce = new AtomicInteger();
        AtomicInteger runs = new AtomicInteger();
        entry.scheduleJob(task("slow", LOCAL, ctx -> {
            // mostAtOnce keeps the peak number of runs in progress at the same time.
            mostAtOnce.accumulateAndGet(running.incrementAndGet(), Math::max);
            sleep(2500);
            running.decrementAndGet();
            runs.incrementAndGet();
        }).singleton(true).build());
        // A run takes 2.5 seconds while the trigger fires each second, so overlapping fires fall
        // within this window; a peak of exactly one shows that a singleton never overlaps.
        sleep(5500);
        entry.deleteJob("slow", "g");
        assertTrue(runs.get() >= 1);
        assertEquals(1, mostAtOnce.get());
    }

    @Test
    public void samePrefixGivesSameEntryAndHeartbeatIsChecked() {
        DQEntry entry = DQEntry.fetchOrInitDQEntry(config("same").build());
        assertSame(entry, DQEntry.fetchOrInitDQEntry(entry.getDqConfig().getJobGroupPrefix()));
        // A heartbeat of one second is refused. So is a heartbeat longer than the lock expiry,
        // here eleven against ten.
        assertThrows(DQException.class, () -> DQEntry.fetchOrInitDQEntry(config("beat-1").lockHeartbeatSec(1).build()));
        assertThrows(DQException.class, () -> DQEntry.fetchOrInitDQEntry(
                config("beat-11").lockExpireSec(10).lockHeartbeatSec(11).build()));
    }
}
