/*
 * Checks task management through DQEntry: listing by entry, deleting with counts, and syncing from
 * a task source with hubTasks. The tasks use far-off daily crons, so apart from the ticking task
 * they never fire during a test.
 */
package com.github.drameno.dquartz;

import static com.github.drameno.dquartz.Nodes.sleep;
import static com.github.drameno.dquartz.Nodes.task;
import static com.github.drameno.dquartz.enums.TaskTypeEnum.LOCAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.drameno.dquartz.job.QuartzTask;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.quartz.JobKey;

public class ManageTasksTest {

    private static QuartzTask daily(String group, String name, String cron) {
        return task(name, LOCAL, ctx -> { }).jobGroup(group).cron(cron).build();
    }

    /** group/name to cron of the entry's tasks */
    private static Map<String, String> listed(DQEntry entry) {
        // A TreeMap sorts by group/name, so the string form is stable for comparison.
        Map<String, String> tasks = new TreeMap<>();
        entry.getAllQuartzTasks().forEach(t -> tasks.put(t.getJobGroup() + "/" + t.getJobName(), t.getCron()));
        return tasks;
    }

    @Test
    public void eachEntryListsItsOwnTasks() {
        DQEntry one = DQEntry.fetchOrInitDQEntry("list-one" + Nodes.RUN + "@");
        DQEntry two = DQEntry.fetchOrInitDQEntry("list-two" + Nodes.RUN + "@");
        one.scheduleJobs(daily("g1", "a", "0 0 1 * * ?"), daily("g2", "b", "0 0 2 * * ?"));
        // The same group and name under another prefix are kept apart from the first entry's task.
        two.scheduleJobList(Arrays.asList(daily("g1", "a", "0 0 3 * * ?")));
        assertEquals("{g1/a=0 0 1 * * ?, g2/b=0 0 2 * * ?}", listed(one).toString());
        assertEquals("{g1/a=0 0 3 * * ?}", listed(two).toString());
    }

    @Test
    public void deletesSayHowManyAndDeletedTasksStop() {
        DQEntry entry = DQEntry.fetchOrInitDQEntry("delete" + Nodes.RUN + "@");
        AtomicInteger runs = new AtomicInteger();
        entry.scheduleJob(task("ticking", LOCAL, ctx -> runs.incrementAndGet()).build());
        entry.scheduleJobs(daily("g", "a", "0 0 1 * * ?"), daily("g", "b", "0 0 1 * * ?"), daily("g", "c", "0 0 1 * * ?"));
        sleep(1500);
        assertTrue(entry.deleteJob("ticking", "g"));
        assertFalse(entry.deleteJob("ticking", "g"));
        int runsAtDelete = runs.get();
        // JobKeys take the bare group "g"; only "a" exists, so the count is 1.
        assertEquals(1, entry.deleteJobs(new JobKey("a", "g"), new JobKey("missing", "g")));
        assertEquals(2, entry.deleteJobs("g", "b", "c", "missing"));
        sleep(2000);
        // No more runs after deletion shows that the ticking task stopped.
        assertEquals(runsAtDelete, runs.get());
        assertTrue(entry.getAllQuartzTasks().isEmpty());
    }

    @Test
    public void hubTasksMatchesTheSourceWithinTheGroups() {
        DQEntry entry = DQEntry.fetchOrInitDQEntry("hub" + Nodes.RUN + "@");
        entry.scheduleJobs(daily("g1", "kept", "0 0 1 * * ?"), daily("g1", "changed", "0 0 2 * * ?"),
                daily("g1", "gone", "0 0 3 * * ?"), daily("g2", "alone", "0 0 4 * * ?"));
        // Within g1, "kept" stays, "changed" takes the new cron, "gone" is removed and "new" is
        // added. g2 is not listed as a group, so "outside" is ignored and "alone" is kept.
        entry.hubTasks(() -> Arrays.asList(daily("g1", "kept", "0 0 1 * * ?"), daily("g1", "changed", "0 0 5 * * ?"),
                daily("g1", "new", "0 0 6 * * ?"), daily("g2", "outside", "0 0 7 * * ?")), "g1");
        assertEquals("{g1/changed=0 0 5 * * ?, g1/kept=0 0 1 * * ?, g1/new=0 0 6 * * ?, g2/alone=0 0 4 * * ?}",
                listed(entry).toString());

        // A source that yields null, with no groups given, leaves the entry with no tasks.
        entry.hubTasks(() -> null);
        assertTrue(entry.getAllQuartzTasks().isEmpty());
    }
}
