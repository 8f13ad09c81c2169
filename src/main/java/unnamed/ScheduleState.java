package unnamed;

/** State a delayed-task queue shares with its tasks; closed is 1 once the queue takes no more. */
public class ScheduleState {
    public static final long closedOffset;
    public volatile int closed;

    static {
        try {
            closedOffset = UnsafeAccess.unsafe.objectFieldOffset(ScheduleState.class.getDeclaredField("closed"));
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
