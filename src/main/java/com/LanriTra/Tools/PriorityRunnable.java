/*
 * A Runnable that also reports an integer scheduling priority.
 */
package com.LanriTra.Tools;

public interface PriorityRunnable extends Runnable {
    int getPriority();
}
