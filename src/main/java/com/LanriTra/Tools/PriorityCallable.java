/*
 * A Callable that also reports an integer scheduling priority.
 */
package com.LanriTra.Tools;

import java.util.concurrent.Callable;

public interface PriorityCallable<T> extends Callable<T> {
    int getPriority();
}
