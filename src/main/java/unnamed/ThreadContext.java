/*
 * One static ThreadLocal slot; each thread reads and writes its own value.
 */
package unnamed;

public abstract class ThreadContext {
    public static final ThreadLocal current = new ThreadLocal();
}
