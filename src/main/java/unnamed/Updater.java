package unnamed;

import kotlin.jvm.functions.Function1;

/** Gives the new value for a key from its current one (null when the key is absent). */
public interface Updater extends Function1 {
}
