/*
 * A one-argument Kotlin function interface; StateImpl stores one.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public interface StateSource extends Function1 {
}
