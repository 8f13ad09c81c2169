/*
 * Wraps an Android Layout and its paint. Each getWordIterator call builds a new WordIterator over
 * the layout's whole text in the default locale.
 */
package unnamed;

import android.text.Layout;
import android.text.TextPaint;
import android.text.method.WordIterator;
import java.util.Locale;

public final class TextLayoutWrapper {
    public final Layout layout;
    public final TextPaint paint;

    public TextLayoutWrapper(final Layout layout) {
        this.layout = layout;
        this.paint = layout.getPaint();
    }

    public WordIterator getWordIterator() {
        final CharSequence text = this.layout.getText();
        final WordIterator words = new WordIterator(Locale.getDefault());
        words.setCharSequence(text, 0, text.length());
        return words;
    }

    public Layout layoutResult() {
        return this.layout;
    }
}
