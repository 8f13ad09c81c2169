package unnamed;

public abstract class TextInput {
    // Typed access code text: surrounding blanks are dropped.
    public static String of(final String text) {
        return text.trim();
    }
}
