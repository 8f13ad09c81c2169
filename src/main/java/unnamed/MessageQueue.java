package unnamed;

import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Updates that wait for a connection (state 0) and are run on the handler once it is there (state 1). */
public final class MessageQueue {
    public final Handler handler;
    public final Object callback;
    public final Executor executor;
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public final ArrayList pending = new ArrayList();
    public int state;
    public Throwable error;

    public MessageQueue(final Handler handler, final Object callback, final Executor executor) {
        this.handler = handler;
        this.callback = callback;
        this.executor = executor;
    }

    public void onError(final Throwable throwable) {
        this.error = throwable;
    }
}
