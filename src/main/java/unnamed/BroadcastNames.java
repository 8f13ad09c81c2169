package unnamed;

public abstract class BroadcastNames {
    /** A broadcast name is the vehicle's 14-character serial: upper-case letters and digits. */
    public static boolean isValid(final String name) {
        if (name == null || name.length() != 14) {
            return false;
        }
        for (int i = 0; i < 14; i++) {
            final char c = name.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z')) {
                return false;
            }
        }
        return true;
    }
}
