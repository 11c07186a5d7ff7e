/*
 * Checks the Redis-coordinated task types against the local Redis server. An HA task runs once per
 * fire, and a singleton HA task waits while its lock is held. A TEAM task runs each slice once per
 * fire and skips a slice that Redis already marks as done. Some tests write the Redis keys
 * themselves, in the id format that DQHelper builds, to act as a second node.
 */
package com.github.drameno.dquartz;

import static com.github.drameno.dquartz.Nodes.REDIS;
import static com.github.drameno.dquartz.Nodes.config;
import static com.github.drameno.dquartz.Nodes.sleep;
import static com.github.drameno.dquartz.Nodes.task;
import static com.github.drameno.dquartz.enums.TaskTypeEnum.HA;
import static com.github.drameno.dquartz.enums.TaskTypeEnum.TEAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.github.drameno.dquartz.exception.DQException;
import com.github.drameno.dquartz.job.TaskSlice;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.quartz.Job;

public class HATeamTest {
    private static final List<TaskSlice> SLICES = Arrays.asList(slice("a"), slice("b"), slice("c"));

    private static TaskSlice slice(String id) {
        return new TaskSlice.Builder().sliceId(id).build();
    }

    /** counts the runs of each fire time (and slice) into runs */
    private static Job counting(Map<String, AtomicInteger> runs) {
        return ctx -> {
            TaskSlice slice = (TaskSlice) ctx.get("taskSlice");
            // Keys start with the fire time in milliseconds, with "_" and the slice id added for
            // team runs, so splitting on "_" gets back the fire time.
            String id = ctx.getScheduledFireTime().getTime() + (slice == null ? "" : "_" + slice.getSliceId());
            runs.computeIfAbsent(id, k -> new AtomicInteger()).incrementAndGet();
        };
    }

    @Test
    public void haTaskRunsOncePerFire() {
        DQEntry entry = DQEntry.fetchOrInitDQEntry(config("ha-run").build());
        Map<String, AtomicInteger> runs = new ConcurrentHashMap<>();
        entry.scheduleJob(task("ha", HA, counting(runs)).build());
        sleep(3500);
        entry.deleteJob("ha", "g");
        assertTrue(runs.size() > 1);
        runs.values().forEach(count -> assertEquals(1, count.get()));
    }

    @Test
    public void singletonHaWaitsForTheOtherNodesLockAndFreesItsOwn() {
        DQEntry entry = DQEntry.fetchOrInitDQEntry(config("ha-single").build());
        // The key ends in the singleton id from getJobInstanceId, with an empty fire time, under
        // the "dq-cache:" prefix.
        String lockKey = "dq-cache:dquartz:" + entry.getDqConfig().getJobGroupPrefix() + "g_single_";
        // Holding the key for 30 seconds acts as another node's lock for the first check.
        REDIS.setex(lockKey, 30, "other node");
        Map<String, AtomicInteger> runs = new ConcurrentHashMap<>();
        entry.scheduleJob(task("single", HA, counting(runs)).singleton(true).build());
        sleep(2500);
        assertTrue(runs.isEmpty());

        REDIS.del(lockKey);
        sleep(2500);
        entry.deleteJob("single", "g");
        sleep(500);
        assertFalse(runs.isEmpty());
        // Once the lock is free, the task runs, and after deletion its own lock key is gone too.
        assertFalse(REDIS.exists(lockKey));
    }

    @Test
    public void teamFireRunsEverySliceOnce() {
        DQEntry entry = DQEntry.fetchOrInitDQEntry(config("team-run").build());
        Map<String, AtomicInteger> runs = new ConcurrentHashMap<>();
        entry.scheduleJob(task("team", TEAM, counting(runs)).taskSlices(SLICES).build());
        sleep(2500);
        entry.deleteJob("team", "g");
        sleep(500);
        Set<String> fires = new HashSet<>();
        runs.keySet().forEach(id -> fires.add(id.split("_")[0]));
        assertFalse(fires.isEmpty());
        for (String fire : fires) {
            for (String slice : Arrays.asList("a", "b", "c")) {
                assertEquals(1, runs.get(fire + "_" + slice).get());
            }
        }
        // Every counted key must belong to one of the three slices of some fire.
        assertEquals(fires.size() * 3, runs.size());
    }

    @Test
    public void teamSliceDoneOnAnotherNodeIsNotRun() {
        DQEntry entry = DQEntry.fetchOrInitDQEntry(config("team-done").build());
        String jobKey = "dq-cache:dquartz:" + entry.getDqConfig().getJobGroupPrefix() + "g_done_";
        // Rounded down to a whole second, so that each of the next six fire times formats exactly
        // as the job will format it.
        long now = System.currentTimeMillis() / 1000 * 1000;
        for (int sec = 0; sec < 6; sec++) {
            String fireTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now + sec * 1000L));
            // Matches getSliceExecutionId for slice "b": "g_done_", then the fire time, then "_b".
            // Six seconds covers the 2.5 second run.
            REDIS.setex(jobKey + fireTime + "_b", 30, "done by the other node");
        }
        Map<String, AtomicInteger> runs = new ConcurrentHashMap<>();
        entry.scheduleJob(task("done", TEAM, counting(runs)).taskSlices(SLICES).build());
        sleep(2500);
        entry.deleteJob("done", "g");
        assertTrue(runs.keySet().stream().anyMatch(id -> id.endsWith("_a")));
        assertTrue(runs.keySet().stream().anyMatch(id -> id.endsWith("_c")));
        assertTrue(runs.keySet().stream().noneMatch(id -> id.endsWith("_b")));
    }

    @Test
    public void teamTaskWithBadSlicesIsRefused() {
        DQEntry entry = DQEntry.fetchOrInitDQEntry(config("team-bad").build());
        Job worker = ctx -> { };
        assertThrows(DQException.class, () -> entry.scheduleJob(task("repeated", TEAM, worker)
                .taskSlices(Arrays.asList(slice("a"), slice("a"))).build()));
        assertThrows(DQException.class, () -> entry.scheduleJob(task("empty", TEAM, worker)
                .taskSlices(Arrays.asList(slice("a"), slice(""))).build()));
        assertThrows(DQException.class, () -> entry.scheduleJob(task("null", TEAM, worker)
                .taskSlices(Collections.singletonList(null)).build()));
        // None of the refused tasks is left in the scheduler.
        assertTrue(entry.getAllQuartzTasks().isEmpty());
    }
}
