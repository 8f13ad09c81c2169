package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class CommBoards {
    public static final List<CommBoard> ALL = Arrays.asList(CommBoard.values());

    /** The serial is the vehicle's validated 14-character broadcast name. */
    public static boolean isValidSerial(final String serialNumber) {
        return BroadcastNames.isValid(serialNumber);
    }
}
