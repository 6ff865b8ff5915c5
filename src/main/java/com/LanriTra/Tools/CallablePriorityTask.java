/*
 * Pairs a Callable with a fixed priority so the priority executor can order it; call just runs the
 * wrapped Callable, passing on its result and any exception.
 */
package com.LanriTra.Tools;

import java.util.concurrent.Callable;

/**
 * A Callable with a priority, so the priority executor can order it among the queued tasks.
 */
public class CallablePriorityTask<T> implements PriorityCallable<T> {

    private final Callable<T> callable;
    private final int priority;

    public CallablePriorityTask(Callable<T> callable, int priority) {
        this.callable = callable;
        this.priority = priority;
    }

    @Override
    public T call() throws Exception {
        return callable.call();
    }

    @Override
    public int getPriority() {
        return priority;
    }
}
