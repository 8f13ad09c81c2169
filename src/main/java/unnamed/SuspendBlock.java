package unnamed;

import kotlin.jvm.functions.Function2;

/** A suspend block with a CoroutineScope receiver: invoke(scope, continuation). */
public interface SuspendBlock extends Function2 {
}
