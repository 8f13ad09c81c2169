/*
 * Owns one growable list of StateSource listeners, which starts empty.
 */
package unnamed;

import java.util.ArrayList;

public final class ListenerHolder {
    public final ArrayList<StateSource> listeners = new ArrayList<>();
}
