package unnamed;

/** What NotificationQueue.trySend answers when the bounded channel is full or closed. */
public final class SendFailed {
    public static final SendFailed INSTANCE = new SendFailed();
}
