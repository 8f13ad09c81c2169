/*
 * Immutable holder that pairs a kind number and a text with a WordIterator.
 */
package unnamed;

import android.text.method.WordIterator;

public final class SegmentConfig {
    public final int kind;
    public final CharSequence text;
    public final WordIterator words;

    public SegmentConfig(final int kind, final CharSequence text, final WordIterator words) {
        this.kind = kind;
        this.text = text;
        this.words = words;
    }
}
