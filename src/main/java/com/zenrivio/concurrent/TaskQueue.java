/*
 * Runs tagged jobs on a worker pool and merges repeats: a task whose tag matches one still waiting
 * is not queued again, and its listeners join the waiting task. Accepted tasks sit in a shared
 * list until a TaskRunner marks them running, runs them and calls finish, which removes them. The
 * list and every task's flags change only under one lock.
 */
package com.zenrivio.concurrent;

import com.zenrivio.utils.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;

public class TaskQueue {
    private static final String TAG = TaskQueue.class.getSimpleName();
    private ThreadPoolExecutor executor;
    /**
     * Taken by enqueue, markRunning and finish; isEmpty reads the list without it.
     */
    private Object lock = new Object();
    private Vector<Task> tasks = new Vector<Task>();


    public static interface TaskListener {
        void onFinished(Task task);
    }


    public static class Task {
        public String tag;
        public Runnable runnable;
        public boolean running;
        public boolean finished;
        public Object data;
        public List<TaskListener> listeners;

        public Task(String tag) {
            this.tag = tag;
            listeners = new ArrayList<TaskListener>(1);
        }

        public void addListener(TaskListener listener) {
            listeners.add(listener);
        }

        /**
         * True from enqueue until a pool thread picks the task up; only a pending task absorbs a
         * duplicate.
         */
        public boolean isPending() {
            return !running && !finished;
        }

        // Matches the tag object itself, or another task with an equal tag
        @Override
        public boolean equals(Object obj) {
            if (obj == tag) {
                return true;
            }
            if (!(obj instanceof Task)) {
                return false;
            }
            Task other = (Task) obj;
            return tag != null && tag.equals(other.tag);
        }
    }


    private void markRunning(Task task) {
        synchronized (lock) {
            task.running = true;
        }
    }


    private void finish(Task task) {
        synchronized (lock) {
            task.running = false;
            task.finished = true;

            int i = 0;
            while (true) {
                // Vector.indexOf calls task.equals on each entry, so entries match by tag; i is
                // not advanced after a removal because later entries shift down into that slot.
                i = tasks.indexOf(task, i);
                if (i < 0) {
                    break;
                }
                Task child = tasks.remove(i);
                child.finished = true;
                if (child.listeners != null) {
                    for (TaskListener listener : child.listeners) {
                        // Listeners of every removed entry receive the task that ran, not the
                        // entry they were attached to.
                        listener.onFinished(task);
                    }
                }
            }
        }
    }


    public TaskQueue(int numThreads) {
        executor = ThreadPoolUtils.createThreadPool(numThreads, TAG, 1, -1L);
    }


    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public boolean enqueue(Task task) {
        synchronized (lock) {
            // An entry with this tag that is already running does not absorb the new task, so both
            // are listed and both run.
            int index = tasks.indexOf(task);
            if (index >= 0) {
                Task exTask = tasks.elementAt(index);
                if (exTask.isPending()) {
                    if (task.listeners.size() > 0) {
                        exTask.listeners.addAll(task.listeners);
                    }
                    return false;
                }
            }

            tasks.add(task);
            TaskRunner taskRunner = new TaskRunner(task);
            executor.submit(taskRunner);
            return true;
        }
    }

    public boolean isEmpty() {
        return tasks.size() == 0;
    }

    private class TaskRunner implements Runnable {
        private Task task;

        public TaskRunner(Task task) {
            this.task = task;
        }

        @Override
        public void run() {
            markRunning(task);
            try {
                task.runnable.run();
            } finally {
                // Runs even when the runnable throws, so a failed task still leaves the list and
                // its listeners are still told.
                finish(task);
            }
        }
    }
}
