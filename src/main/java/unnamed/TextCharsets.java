/*
 * Default charset for text: UTF-8 from Kotlin's Charsets.
 */
package unnamed;

import java.nio.charset.Charset;
import kotlin.text.Charsets;

public abstract class TextCharsets {
    public static final Charset DEFAULT = Charsets.UTF_8;
}
