/*
 * Decides whether a segment rectangle is accepted for an area rectangle.
 */
package unnamed;

import android.graphics.RectF;

public interface RangeFilter {
    boolean accept(RectF segment, RectF area);
}
