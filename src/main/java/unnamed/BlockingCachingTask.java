/*
 * Computes a value through the subclass's compute() and caches it, so concurrent callers of get
 * share one result instead of each recomputing. get first reads the volatile field without
 * locking. Only when that value is null, or the caller asks to clear, does it take the lock, read
 * again and call compute() if still needed. The result, or null after a failure, is stored before
 * the lock is released. Any Throwable from compute() is kept in exception, and get then returns
 * null.
 */
package unnamed;

import java.util.concurrent.locks.ReentrantLock;

public abstract class BlockingCachingTask<T> {
    /**
     * Null means no cached value, so a compute() that returns null is never cached and the next
     * get runs it again. Volatile lets the unlocked fast path in get see values written under the
     * lock.
     */
    private volatile T value = null;
    /**
     * Set only when compute() throws; a later successful get leaves it in place.
     */
    protected Throwable exception = null;
    protected DebugLogger logger = null;

    public final static class TaskLock extends ReentrantLock {
        private DebugLogger logger = null;

        private void logOwner() {
            if (logger != null && logger.isDebugEnabled()) {
                Thread ownerThread = getOwner();
                if (ownerThread != null) {
                    new StringBuilder("reentrantLock.logOwner(Thread: '").append(Thread.currentThread().getName()).append("')");
                    new StringBuilder("reentrantlock ").append(this)
                            .append(" locked by Thread named '").append(ownerThread.getName()).append("' stacktrace: \n")
                            .append(CsvJoiner.formatStackTrace(ownerThread.getStackTrace()));
                }
            }
        }

        public final void logState() {
            if (logger != null && logger.isDebugEnabled()) {
                new StringBuilder("reentrantLock.log(Thread: ").append(Thread.currentThread().getName()).append(")");
                new StringBuilder("lock ").append(this).append(" (holdCount: ").append(getHoldCount())
                        .append(", queueLength: ").append(getQueueLength()).append(", isHeldByCurrentThread: ").append(isHeldByCurrentThread())
                        .append(", hasQueuedThreads: ").append(hasQueuedThreads()).append(")... ");
                logOwner();
            }
        }
    }

    /**
     * Guards compute() so only one thread runs it at a time; being reentrant, the holding thread
     * may lock it again without blocking.
     */
    protected final TaskLock lock = new TaskLock();

    public void reset() {
        // Unlocked write; the next get finds null and recomputes.
        value = null;
    }

    public void setValue(T newValue) {
        value = newValue;
    }

    public final T get(boolean clearResult) {
        // Reads the volatile field once, so the null check and the returned value agree even if
        // another thread changes the field meanwhile.
        T result = value;
        if (logger != null && logger.isDebugEnabled()) {
            new StringBuilder("BlockingSynchronousCachingRunnable.get(forceClear: ").append(clearResult).append(")");
            new StringBuilder("called, result: '").append(value).append("'...");
            new Throwable();
        }
        if (result == null || clearResult) {
            if (logger != null && logger.isDebugEnabled()) {
                new StringBuilder("BlockingSynchronousCachingRunnable.get(forceClear: ").append(clearResult).append(")");
                new StringBuilder("result null or forceClear true, trying to grab lock ").append(lock)
                        .append("... (Thread: ").append(Thread.currentThread().getName()).append(")");
            }
            if (logger != null && logger.isDebugEnabled()) {
                new StringBuilder("BlockingSynchronousCachingRunnable.get(forceClear: ").append(clearResult).append(")");
                new StringBuilder("grabbing lock ").append(lock).append("...");
            }
            lock.logState();
            // Blocks while another thread is computing. Example: threads A and B both see null, A
            // gets the lock and computes, and B waits here.
            lock.lock();
            try {
                if (logger != null && logger.isDebugEnabled()) {
                    new StringBuilder("BlockingSynchronousCachingRunnable.get(forceClear: ").append(clearResult).append(")");
                    new StringBuilder("grabbed lock, checking again in case result has been set in the meantime (forceClear: ")
                            .append(clearResult).append(")...");
                }
                // Second read under the lock: B now finds A's stored result and skips compute(),
                // unless clearResult is true, in which case B recomputes as well.
                result = value;
                if (result == null || clearResult) {
                    try {
                        if (logger != null && logger.isDebugEnabled()) {
                            new StringBuilder("BlockingSynchronousCachingRunnable.get(forceClear: ").append(clearResult).append(")");
                            new StringBuilder("grabbed lock ").append(lock).append(", calling runImpl()...");
                        }
                        lock.logState();
                        T newResult = compute();
                        if (logger != null && logger.isDebugEnabled()) {
                            new StringBuilder("BlockingSynchronousCachingRunnable.get(forceClear: ").append(clearResult).append(")");
                            new StringBuilder("runImpl() returned newResult: ").append(newResult);
                        }
                        // Stored while the lock is still held, so a waiting thread's re-read sees
                        // it.
                        setValue(newResult);
                        result = newResult;
                    } catch (Throwable t) {
                        if (logger != null && logger.isErrorEnabled())
                            logger.error("BlockingSynchronousCachingRunnable.get(forceClear: " + clearResult + ")", "runImpl() threw exception", t);
                        setValue(null);
                        result = null;
                        this.exception = t;
                    }
                }
            } finally {
                lock.logState();
                if (logger != null && logger.isDebugEnabled()) {
                    new StringBuilder("BlockingSynchronousCachingRunnable.get(forceClear: ").append(clearResult).append(")");
                    new StringBuilder("releasing lock ").append(lock).append("... this Thread: ")
                            .append(Thread.currentThread().getName());
                }
                // Sits in finally so the lock is released even if code inside the try throws.
                lock.unlock();
                if (logger != null && logger.isDebugEnabled()) {
                    new StringBuilder("BlockingSynchronousCachingRunnable.get(forceClear: ").append(clearResult).append(")");
                    new StringBuilder("released lock ").append(lock).append(".");
                }
                lock.logState();
            }
        } else if (logger != null && logger.isDebugEnabled()) {
            new StringBuilder("BlockingSynchronousCachingRunnable.get(forceClear: ").append(clearResult).append(")");
        }
        if (logger != null && logger.isDebugEnabled()) {
            new StringBuilder("BlockingSynchronousCachingRunnable.get(forceClear: ").append(clearResult).append(")");
            new StringBuilder("returning: '").append(value).append("'...");
        }
        // Returns the local copy, not the field, so a concurrent reset after this point does not
        // turn the answer into null.
        return result;
    }

    public final boolean hasValue() {
        return value != null;
    }

    /**
     * Runs under the lock and is called only from get. Calling get(true) on the same task from
     * here would re-enter the lock and recurse.
     */
    public abstract T compute();
}
