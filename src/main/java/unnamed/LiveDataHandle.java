package unnamed;

// current is the pairing generation whose results are still wanted; null drops them all.
public final class LiveDataHandle {
    public long lastIssued;
    public Long current;
}
