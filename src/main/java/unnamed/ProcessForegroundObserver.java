/*
 * Forwards lifecycle start and stop events to the two callbacks onForeground and onBackground,
 * once per event. It ignores both the owner argument and the callbacks' results, so one observer
 * can serve any lifecycle it is added to.
 */
package unnamed;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import kotlin.jvm.functions.Function0;

public final class ProcessForegroundObserver implements DefaultLifecycleObserver {
    public final Function0 onForeground;
    public final Function0 onBackground;

    public ProcessForegroundObserver(final Function0 onForeground, final Function0 onBackground) {
        this.onForeground = onForeground;
        this.onBackground = onBackground;
    }

    @Override
    public void onStart(final LifecycleOwner owner) {
        this.onForeground.invoke();
    }

    @Override
    public void onStop(final LifecycleOwner owner) {
        this.onBackground.invoke();
    }
}
