/*
 * Times named tasks for one id. start records nanoTime under the name in a concurrent map, and
 * stop removes it and appends the elapsed nanos to a copy-on-write list. The summary methods read
 * only that list, so a task still running adds nothing to any total until it is stopped.
 */
package io.github.zalrovia.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <h1>可并发、可嵌套的计时器</h1>
 * <p>One watch is shared by every thread of a trace, so several named tasks may run at once.
 * Starting a name that is running, or stopping one that is not, throws IllegalStateException.
 * The renderings follow Spring's StopWatch; the total is the sum of the finished tasks.</p>
 **/
public class StopWatch {

    private static final String LINE = "---------------------------------------------\n";

    private final String id;

    /**
     * 运行中的任务 {k=任务名,v=开始时间(纳秒)}
     */
    private final Map<String, Long> running = new ConcurrentHashMap<>();

    /**
     * 已完成的任务
     */
    private final List<TaskInfo> tasks = new CopyOnWriteArrayList<>();

    public StopWatch(String id) {
        this.id = id;
    }

    public void start(String taskName) {
        // putIfAbsent checks and inserts in one atomic step, so two threads starting the same name
        // cannot both succeed.
        if (running.putIfAbsent(taskName, System.nanoTime()) != null) {
            throw new IllegalStateException("Task '" + taskName + "' is already running");
        }
    }

    public void stop(String taskName) {
        // remove claims the start time atomically, so a second stop of the same name finds null
        // and throws.
        Long startNanos = running.remove(taskName);
        if (startNanos == null) {
            throw new IllegalStateException("Task '" + taskName + "' is not running");
        }
        // A name can be started again once stopped, so the list may hold several entries under one
        // name.
        tasks.add(new TaskInfo(taskName, System.nanoTime() - startNanos));
    }

    public String shortSummary() {
        return "StopWatch '" + id + "': running time = " + totalTimeNanos() + " ns";
    }

    public String prettyPrint() {
        StringBuilder sb = new StringBuilder(shortSummary()).append('\n')
                .append(LINE).append("ns         %     Task name\n").append(LINE);
        long total = totalTimeNanos();
        for (TaskInfo task : tasks) {
            // For example, 1500 ns out of a 6000 ns total prints "000001500  025%  name"; the
            // widths pad with zeros but never cut longer values.
            sb.append(String.format("%09d  %03d%%  %s\n", task.nanos, percent(task.nanos, total), task.name));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(shortSummary());
        long total = totalTimeNanos();
        for (TaskInfo task : tasks) {
            sb.append("; [").append(task.name).append("] took ").append(task.nanos).append(" ns = ")
                    .append(percent(task.nanos, total)).append('%');
        }
        return sb.toString();
    }

    private long totalTimeNanos() {
        return tasks.stream().mapToLong(task -> task.nanos).sum();
    }

    private static long percent(long nanos, long total) {
        // Integer division truncates, so 1 ns of 3 ns gives 33 and the percentages may add up to
        // less than 100; a zero total, with nothing finished, gives 0 instead of dividing by zero.
        return total == 0 ? 0 : nanos * 100 / total;
    }

    private static class TaskInfo {
        private final String name;
        private final long nanos;

        private TaskInfo(String name, long nanos) {
            this.name = name;
            this.nanos = nanos;
        }
    }
}
