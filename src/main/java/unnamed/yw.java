package unnamed;

import kotlinx.coroutines.DisposableHandle;

public interface yw extends DisposableHandle {
    void a();

    @Override
    default void dispose() {
        this.a();
    }
}
