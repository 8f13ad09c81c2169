/*
 * Gathers thin static wrappers around newer Android accessibility and text-layout APIs so callers
 * reach them in one place. Most methods forward a single call to the node, event or manager they
 * are given. getRangesForRect also builds a segment finder for the requested granularity. It then
 * asks the wrapped layout for the character ranges that fall inside a rectangle, passing each
 * candidate range through the caller's filter.
 */
package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.GraphemeClusterSegmentFinder;
import android.text.SegmentFinder;
import android.text.TextPaint;
import android.text.WordSegmentFinder;
import android.text.method.WordIterator;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class AccessibilityCompat {
    public static AccessibilityNodeInfo.AccessibilityAction getScrollInDirectionAction() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION;
    }

    public static void fillBoundsInWindow(final AccessibilityNodeInfo info, final Rect bounds) {
        info.getBoundsInWindow(bounds);
    }

    public static CharSequence getContainerTitle(final AccessibilityNodeInfo node) {
        return node.getContainerTitle();
    }

    /**
     * Granularity 1 splits text into words using the layout's word iterator; every other value
     * falls back to grapheme clusters measured with the layout's paint. The returned array comes
     * directly from the platform layout's getRangeForRect.
     */
    public static int[] getRangesForRect(
        final TextLayoutWrapper layout,
        final RectF relativeTo,
        final int granularity,
        final RangeFilter predicate) {
        final SegmentFinder finder;
        if (granularity == 1) {
            final CharSequence text = layout.layout.getText();
            final WordIterator words = layout.getWordIterator();
            // Only the config's text and words fields are read back below, to build the word
            // finder.
            final SegmentConfig config = new SegmentConfig(4, text, words);
            finder = new WordSegmentFinder(config.text, config.words);
        } else {
            final CharSequence text = layout.layout.getText();
            final TextPaint paint = layout.paint;
            finder = new GraphemeClusterSegmentFinder(text, paint);
        }

        // The lambda adapts the platform's per-range inclusion test to the caller's RangeFilter,
        // so the filter decides which candidate ranges count.
        return layout.layout.getRangeForRect(relativeTo, finder, (first, second) ->
            predicate.accept(first, second)
        );
    }

    public static boolean isAccessibilityDataSensitive(final AccessibilityNodeInfo node) {
        return node.isAccessibilityDataSensitive();
    }

    public static boolean isRequestFromAccessibilityTool(final AccessibilityManager manager) {
        return manager.isRequestFromAccessibilityTool();
    }

    public static void setEventDataSensitive(final AccessibilityEvent event, final boolean sensitive) {
        event.setAccessibilityDataSensitive(sensitive);
    }

    public static void setNodeDataSensitive(final AccessibilityNodeInfo node, final boolean sensitive) {
        node.setAccessibilityDataSensitive(sensitive);
    }
}
