package unnamed;

// The response format version the verifier expects in the signed header.
public final class VerificationMode {
    public final int version;

    public VerificationMode(int version) {
        this.version = version;
    }
}
