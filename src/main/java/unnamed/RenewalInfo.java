package unnamed;

import java.util.concurrent.Executor;

public final class RenewalInfo {
    public Connection connection;
    public Object callback;
    public Executor executor;
    public Object api;

    public RenewalInfo(final Connection connection, final Object callback, final Executor executor, final Object api) {
        this.connection = connection;
        this.callback = callback;
        this.executor = executor;
        this.api = api;
    }
}
