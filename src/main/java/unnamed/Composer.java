package unnamed;

import java.util.ArrayList;

/**
 * A small composer: runs content unless skipping and unchanged, and keeps the keys of the groups it starts.
 */
public class Composer {
    public boolean skipping;
    public int open;
    public int skipped;
    public final ArrayList<Integer> groups = new ArrayList<>();

    public boolean shouldExecute(final int force, final boolean changed) {
        return (force & 1) != 0 || changed || !this.skipping;
    }

    public void startGroup(final int key) {
        this.groups.add(Integer.valueOf(key));
        this.open++;
    }

    public void endGroup(final boolean node) {
        if (this.open == 0) {
            Checks.checkFailed("No group to end");
        }
        this.open--;
    }

    public void skipToGroupEnd() {
        this.skipped++;
    }
}
