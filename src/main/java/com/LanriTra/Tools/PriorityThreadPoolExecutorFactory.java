/*
 * Makes fixed-size thread pools whose waiting tasks sit in a priority queue ordered by
 * PriorityFuture.COMPARATOR. Every task that submit wraps through newTaskFor becomes a
 * PriorityFuture carrying the task's priority, which is what the comparator reads.
 */
package com.LanriTra.Tools;

import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds executors whose queue runs higher priority tasks first; tasks of equal priority keep
 * their order (PriorityFuture.COMPARATOR).
 */
public class PriorityThreadPoolExecutorFactory {

    /**
     * Only the queue's starting size; a PriorityBlockingQueue grows without bound, so queued tasks
     * are never refused for room.
     */
    private static final int INITIAL_QUEUE_CAPACITY = 11;

    public static ThreadPoolExecutor getPriorityExecutor(int threads) {
        // Core and maximum size are both threads, so the pool neither grows nor shrinks, and the
        // keep-alive of 0 has no effect.
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(INITIAL_QUEUE_CAPACITY, PriorityFuture.COMPARATOR)) {

            // Each submitted task is wrapped in a PriorityFuture that carries the task's priority.
            @Override
            protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
                return new PriorityFuture<T>(super.newTaskFor(callable),
                        ((PriorityCallable<T>) callable).getPriority());
            }

            @Override
            protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
                // The task must be a PriorityRunnable; any other Runnable makes this cast throw
                // ClassCastException.
                return new PriorityFuture<T>(super.newTaskFor(runnable, value),
                        ((PriorityRunnable) runnable).getPriority());
            }
        };
    }
}
