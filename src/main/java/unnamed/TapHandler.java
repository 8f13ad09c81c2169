/*
 * Suspend callback for a tap, given the action and position.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public interface TapHandler {
    Object onTap(TapAction action, long position, Continuation completion);
}
