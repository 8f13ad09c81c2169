package unnamed;

public final class at0 {
}
