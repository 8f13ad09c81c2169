package unnamed;

public abstract class ComposeSupport {
}
