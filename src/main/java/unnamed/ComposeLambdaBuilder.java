/*
 * A composable lambda whose behaviour depends on mode. Mode 0 first emits the optional content
 * inside its own group, then always invokes the wrapper. Any other mode wraps a new mode-0
 * instance, sharing the same content and wrapper, in a keyed composable lambda and hands it to
 * ComposeUtils.wrap. In both modes, when shouldExecute returns false the composer skips to the end
 * of the group instead.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposeLambdaBuilder implements Function2 {
    public final int mode;
    public final Function2 content;
    public final ComposableWrapper wrapper;

    public ComposeLambdaBuilder(final Function2 content, final ComposableWrapper wrapper, final int mode) {
        this.mode = mode;
        this.content = content;
        this.wrapper = wrapper;
    }

    @Override
    public final Object invoke(final Object composer, final Object flags) {
        final int mode = this.mode;
        final Unit result = Unit.INSTANCE;
        final ComposableWrapper action = this.wrapper;
        final Function2 content = this.content;
        switch (mode) {
            case 0: {
                final Composer composer2 = (Composer) composer;
                final int changed = ((Number) flags).intValue();
                // shouldExecute gets the low bit of the flags and whether the two low bits differ
                // from 2; flags of 2 pass false as the second argument.
                if (composer2.shouldExecute(changed & 1, (changed & 3) != 2)) {
                    // A null content still opens and closes a group, under a different key, so the
                    // group structure stays balanced on both branches.
                    if (content == null) {
                        composer2.startGroup(-1102039173);
                    } else {
                        composer2.startGroup(795734342);
                        content.invoke(composer2, Integer.valueOf(0));
                    }
                    composer2.endGroup(false);
                    // The wrapper runs after the content group on every executed pass, always with
                    // flags 0.
                    action.invoke(composer2, Integer.valueOf(0));
                } else {
                    composer2.skipToGroupEnd();
                }
                return result;
            }
            default: {
                final Composer composer2 = (Composer) composer;
                final int changed = ((Number) flags).intValue();
                if (composer2.shouldExecute(changed & 1, (changed & 3) != 2)) {
                    ComposeUtils.wrap(
                        ComposeSupport.lambda(
                            -459506658,
                            new ComposeLambdaBuilder(content, action, 0),
                            composer2
                        ),
                        composer2,
                        438
                    );
                } else {
                    composer2.skipToGroupEnd();
                }
                return result;
            }
        }
    }
}
