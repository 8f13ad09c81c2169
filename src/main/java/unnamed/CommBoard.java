package unnamed;

/** A vehicle communication board; its code is byte 3 of the frames it answers. */
public enum CommBoard {
    CONTROLLER((byte) 0x20);

    public final byte code;

    CommBoard(final byte code) {
        this.code = code;
    }
}
