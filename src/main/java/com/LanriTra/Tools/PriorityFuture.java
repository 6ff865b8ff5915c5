/*
 * Wraps a RunnableFuture with a priority so that a comparator-ordered queue can schedule it. run,
 * cancel and get are passed straight to the wrapped future. COMPARATOR puts higher priority first.
 * Each instance takes a number from a shared counter when it is built, and this breaks ties so
 * that equal priorities keep creation order.
 */
package com.LanriTra.Tools;

import android.util.Log;

import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public class PriorityFuture<T> implements RunnableFuture<T> {
    /**
     * Shared by all instances; getAndIncrement gives each instance a distinct number, even when
     * threads build them at once.
     */
    final static AtomicLong secPriorityCounter = new AtomicLong(0);

    private RunnableFuture<T> src;
    /**
     * Non-null arguments are cast to PriorityFuture, so any other Runnable throws
     * ClassCastException. Nulls sort first. For example, priorities 5 and 2 return -1, so 5 goes
     * first. With equal priority 3 and sequence numbers 7 and 9, the result is -1.
     */
    public static Comparator<Runnable> COMPARATOR = new Comparator<Runnable>() {
        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            int res = 0;
            if (lhs == null && rhs == null) {
                res = 0;
                Log.d("DbWorker", "Compare nulls: return "+res);
            } else if (lhs == null) {
                res = -1;
                Log.d("DbWorker", "Compare first is null: return "+res);
            } else if (rhs == null) {
                res = 1;
                Log.d("DbWorker", "Compare second is null: return "+res);
            } else {
                PriorityFuture<?> priorityFuture1 = (PriorityFuture<?>) lhs;
                PriorityFuture<?> priorityFuture2 = (PriorityFuture<?>) rhs;
                int p1 = priorityFuture1.priority;
                int p2 = priorityFuture2.priority;
                if (p1 > p2) {
                    res = -1;
                } else if (p1 == p2) {
                    res = 0;
                } else {
                    res = 1;
                }
                // Equal priorities keep submission order
                if( res==0 && lhs!=rhs ) {
                    // Sequence numbers differ for distinct instances, so this returns 0 only for
                    // the same object.
                    if (priorityFuture1.secPriorityNum < priorityFuture2.secPriorityNum)
                        res = -1;
                    else
                        res = 1;
                }
            }
            return res;
        }
    };

    /**
     * Set only in the constructor; larger values sort earlier.
     */
    private int priority;
    private final long secPriorityNum;

    public PriorityFuture (RunnableFuture<T> other, int priority) {
        src = other;
        this.priority = priority;
        this.secPriorityNum = secPriorityCounter.getAndIncrement();
    }

    public void run() {
        src.run();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return src.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return src.isCancelled();
    }

    public boolean isDone() {
        return src.isDone();
    }

    public T get() throws InterruptedException, ExecutionException {
        return src.get();
    }

    public T get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return src.get(timeout, unit);
    }
}
