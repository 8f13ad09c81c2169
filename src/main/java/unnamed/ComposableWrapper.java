package unnamed;

/**
 * A composable lambda: runs its block inside a group under its key.
 */
public final class ComposableWrapper implements x70 {
    public final int key;
    public final x70 block;

    public ComposableWrapper(final int key, final x70 block) {
        this.key = key;
        this.block = block;
    }

    @Override
    public Object h(final Object composer, final Object flags) {
        final r80 c = (r80) composer;
        c.W(this.key);
        final Object result = this.block.h(c, flags);
        c.q(false);
        return result;
    }
}
