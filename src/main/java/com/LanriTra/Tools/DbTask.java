/*
 * Holds a fixed priority returned by getPriority; run does nothing unless a subclass overrides it.
 */
package com.LanriTra.Tools;

//Runnable with a priority
public class DbTask implements PriorityRunnable {

    private int priority;

    public DbTask (int priority) {
        this.priority = priority;
    }

    @Override
    public void run() {
    }

    @Override
    public int getPriority() {
        return this.priority;
    }
}
