/*
 * Adapter with two modes over a ValueSource. Mode 0 reads a float from the source and stores it
 * with a unit Scale under Keys.SCALE on the receiving scope. Any other mode ignores the receiver
 * and returns the source's value cast to ResolvedFont.
 */
package unnamed;

import kotlin.Unit;

public final class StateSourceAdapter implements StateSource {
    public final int mode;
    public final ValueSource source;

    public StateSourceAdapter(final ValueSource valueSource, final int mode) {
        this.mode = mode;
        this.source = valueSource;
    }

    public final Object invoke(final Object receiver) {
        final int mode = this.mode;
        final ValueSource valueSource = this.source;
        switch (mode) {
            case 0: {
                final ModifierScope scope = (ModifierScope) receiver;
                final Object rawScale = valueSource.get();
                // NaN is mapped to null and then to 0: a NaN source stores ScaledValue(0,
                // Scale(1)), while 0.5 stores ScaledValue(0.5, Scale(1)).
                final Float scale = (Float) (Float.isNaN(((Number) rawScale).floatValue()) ? null : rawScale);
                final float scaleValue = scale != null ? scale.floatValue() : 0.0F;
                final Scale unitScale = new Scale(1.0F);
                final ScaledValue scaled = new ScaledValue(scaleValue, unitScale);
                scope.set(
                    Keys.SCALE,
                    scaled
                );
                return Unit.INSTANCE;
            }
            default: {
                final FontResolver resolver = (FontResolver) receiver;
                return (ResolvedFont) valueSource.get();
            }
        }
    }
}
