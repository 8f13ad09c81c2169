package unnamed;

import android.text.WordSegmentFinder;

public final class vb extends WordSegmentFinder {
    public vb(final SegmentConfig config) {
        super(config.text, config.words);
    }
}
