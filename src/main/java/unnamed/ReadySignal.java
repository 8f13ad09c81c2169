/*
 * A singleton: the private constructor leaves INSTANCE as the one shared value.
 */
package unnamed;

public final class ReadySignal {
    public static final ReadySignal INSTANCE = new ReadySignal();

    private ReadySignal() {
    }
}
