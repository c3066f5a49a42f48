/*
 * Runs queued tasks one at a time on the thread that calls a(int), and execute only puts tasks
 * into the shared queue. The loop waits on the queue: with no limit when the timeout is 0,
 * otherwise only until a deadline counted from the start of the call. An empty wait ends the loop
 * with SocketTimeoutException. The first interruption, timeout or runtime failure is stored, and
 * every later a(int) call rethrows it instead of running.
 */
package com.huawei.hms.framework.network.Drv.Drvb.Drv;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

class g_2 implements Executor {
    /**
     * Because this is true, the thread-ownership check at the start of a(int) is skipped and a()
     * is never called.
     */
    private static final boolean assertionsOff = true;

    // pending tasks of the loop
    private final BlockingQueue<Runnable> b = new LinkedBlockingQueue<>();

    // failure that ended the loop, rethrown on later runs
    private InterruptedIOException e;

    /**
     * Runtime failure that ended the loop; a later run rethrows it only when e is null.
     */
    private RuntimeException f;

    // whether the loop is running
    private boolean c;

    // whether the loop has ended with a failure
    private boolean d;

    // id of the thread that owns the loop, -1 until first checked
    private long g = -1;

    /**
     * 此方法用于执行当前loop单元的任务.
     *
     * @param runnable 具体任务内容.
     * @throws RejectedExecutionException 拒绝任务时候throw此异常.
     */
    @Override
    public void execute(Runnable runnable) throws RejectedExecutionException {
        // A null task is rejected here so it can never reach the queue.
        if (runnable == null) {
            throw new IllegalArgumentException();
        }
        try {
            // The queue is unbounded, so put never waits for space; only an interrupt makes the
            // task rejected.
            b.put(runnable);
        } catch (InterruptedException e) {
            throw new RejectedExecutionException(e);
        }
    }

    /**
     * 此方法用于开启loop循环任务.
     *
     * @param timeoutMS loop循环超时时间.
     * @throws IOException loop循环出现异常会抛出此异常.
     */
    public void a(int timeoutMS) throws IOException {
        if (!assertionsOff && !a()) {
            throw new AssertionError();
        }

        // Taken before the checks, so the deadline runs from entry to this method and not from
        // each task.
        long nowMS = System.nanoTime();
        long timeoutNanos = TimeUnit.NANOSECONDS.convert(timeoutMS, TimeUnit.MILLISECONDS);
        // A failed loop never restarts; e wins over f when both could apply.
        if (d) {
            if (e != null) {
                throw e;
            }
            throw f;
        }
        // Guards re-entry, so a task that calls a(int) on its own loop gets IllegalStateException.
        if (c) {
            throw new IllegalStateException("Cannot run loop when it is " + "already running.");
        }
        c = true;
        try {
            while (c) {
                if (timeoutMS == 0) {
                    a(false, 0).run();
                    continue;
                }
                // Remaining time is the deadline minus the time elapsed, e.g. 100 ms with 30 ms
                // gone gives a 70 ms wait. Once it is zero or negative, an empty queue times out
                // at once.
                long waitNanos = (timeoutNanos - System.nanoTime() + nowMS);
                a(true, waitNanos).run();
            }
        } catch (InterruptedIOException ioException) {
            c = false;
            d = true;
            this.e = ioException;
            throw ioException;
        } catch (RuntimeException rethrow) {
            c = false;
            d = true;
            f = rethrow;
            throw rethrow;
        }
    }

    /**
     * The first caller's thread id is recorded, and later calls pass only from that same thread.
     */
    private boolean a() {
        if (g == -1) {
            g = Thread.currentThread().getId();
            return true;
        }
        return g == Thread.currentThread().getId();
    }

    private Runnable a(boolean isTimeout, long nanos) throws InterruptedIOException {
        Runnable poll;
        try {
            if (!isTimeout) {
                poll = b.take();
            } else {
                poll = b.poll(nanos, TimeUnit.NANOSECONDS);
            }
        } catch (InterruptedException e) {
            InterruptedIOException ioe = new InterruptedIOException();
            ioe.initCause(e);
            throw ioe;
        }
        // A null from poll means the wait ran out with nothing queued.
        if (poll == null) {
            throw new SocketTimeoutException("loop timeout");
        }
        return poll;
    }
}
