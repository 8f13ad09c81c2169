package unnamed;

import android.view.KeyEvent;

public abstract class KeyEvents {
    /** 2 for a key down, 1 for a key up, 0 otherwise. */
    public static int type(final KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                return 2;
            case KeyEvent.ACTION_UP:
                return 1;
            default:
                return 0;
        }
    }
}
