package unnamed;

public class SuspendInvoker {
}
