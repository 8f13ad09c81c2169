package unnamed;

import java.util.Arrays;

public abstract class SecureUtils {
    public static void wipe(final byte[] data) {
        Arrays.fill(data, (byte) 0);
    }

    public static int indexOf(final Object[] items, final Object item) {
        for (int index = 0; index < items.length; index++) {
            if (KotlinUtils.areEqual(items[index], item)) {
                return index;
            }
        }
        return -1;
    }
}
