/*
 * Shared instance built by passing 3 to the base constructor.
 */
package unnamed;

public final class Version extends VersionBase {

    public static final Version INSTANCE = new Version(3);

    public Version(int i) {
        super(i);
    }
}
