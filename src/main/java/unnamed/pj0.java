package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public interface pj0 extends LifecycleEventObserver {
    void e(LifecycleOwner owner, Lifecycle.Event event);

    @Override
    default void onStateChanged(final LifecycleOwner source, final Lifecycle.Event event) {
        this.e(source, event);
    }
}
