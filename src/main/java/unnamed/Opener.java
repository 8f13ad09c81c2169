package unnamed;

import kotlin.coroutines.Continuation;

/** Opens a resource as a suspend call, putting it into fd as soon as it exists; close releases it. */
public interface Opener {
    Object open(ValueHolder fd, Continuation continuation);

    void close(Object fd);
}
