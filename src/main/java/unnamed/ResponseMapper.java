/*
 * A two-argument Kotlin function type under its own name, adding no methods.
 */
package unnamed;

import kotlin.jvm.functions.Function2;

public interface ResponseMapper extends Function2 {
}
