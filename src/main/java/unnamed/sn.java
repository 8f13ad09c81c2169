package unnamed;

import kotlin.NoWhenBranchMatchedException;

public final class sn extends NoWhenBranchMatchedException {
}
