package unnamed;

public enum SigningAlgorithm {
    PS256("PS256", "SHA256withRSA/PSS");

    public final String jwsName;
    public final String javaName;

    SigningAlgorithm(String jwsName, String javaName) {
        this.jwsName = jwsName;
        this.javaName = javaName;
    }
}
