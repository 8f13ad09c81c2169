/*
 * Wraps one Android KeyEvent in a single final field.
 */
package unnamed;

import android.view.KeyEvent;

public final class KeyInput {
    public final KeyEvent event;

    public KeyInput(final KeyEvent event) {
        this.event = event;
    }
}
