/*
 * Compiles a regex once; matches needs the whole text to match, not just a part of it.
 */
package unnamed;

import java.util.regex.Pattern;

public final class TextPattern {
    public final Pattern pattern;

    public TextPattern(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public boolean matches(String text) {
        return this.pattern.matcher(text).matches();
    }
}
