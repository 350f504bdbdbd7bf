/*
 * Tracks Closeable resources so that one close() call shuts them all down; once closed, any later
 * register() closes its argument at once and throws InterruptedException. isActive turns false
 * after close, and also whenever the current thread is interrupted.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CancellationScope implements Closeable {
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public final CopyOnWriteArraySet closeables = new CopyOnWriteArraySet();

    public final boolean isActive() {
        return !this.closed.get() && !Thread.currentThread().isInterrupted();
    }

    public final void register(Closeable closeable) throws IOException, InterruptedException {
        // Adding before checking closed means a register racing with close() is closed either by
        // close's loop or here, and is never left open.
        this.closeables.add(closeable);
        if (this.closed.get()) {
            closeable.close();
            throw new InterruptedException("probe_cancelled");
        }
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
        this.closed.set(true);
        Iterator it = this.closeables.iterator();
        while (it.hasNext()) {
            try {
                ((Closeable) it.next()).close();
            } catch (Throwable ignored) {
                // Closing is best effort.
            }
        }
        this.closeables.clear();
    }
}
