package unnamed;

import kotlin.jvm.functions.Function2;

/**
 * A composable lambda: runs its block inside a group under its key.
 */
public final class ComposableWrapper implements Function2 {
    public final int key;
    public final Function2 block;

    public ComposableWrapper(final int key, final Function2 block) {
        this.key = key;
        this.block = block;
    }

    @Override
    public Object invoke(final Object composer, final Object flags) {
        final Composer c = (Composer) composer;
        c.startGroup(this.key);
        final Object result = this.block.invoke(c, flags);
        c.endGroup(false);
        return result;
    }
}
