/*
 * Unit tests for UI node helpers that check, through public fields and return values, four things:
 * state factories bind and compare by the instance they wrap, a channel collector moves an
 * observer's bounds into its own coordinates, and drag-and-drop visitors choose a traversal result
 * from session and event state. Composer lambdas open groups and skip unchanged work, and a scale
 * adapter writes a scale value. Each test builds its objects directly and flips flags such as
 * attached, active, cancelled or skipping between calls to reach each branch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import org.junit.Test;

public class UiNodesTest {
    /**
     * A one-argument Kotlin lambda that returns its argument; it keeps identity equality, so
     * factories built on two Source instances compare unequal.
     */
    static final class Source extends Lambda implements StateSource {
        Source() {
            super(1);
        }

        public Object invoke(final Object o) {
            return o;
        }
    }

    @Test
    public void factoriesBindTheirInstanceAndCompareByIt() {
        final Source callback = new Source();
        final StateFactory factory = new StateFactory(callback);
        final StateImpl state = (StateImpl) factory.create();
        assertSame(callback, state.callback);
        // Clearing the field first shows that update writes the factory's callback back instead of
        // leaving the node as it is.
        state.callback = null;
        factory.update(state);
        assertSame(callback, state.callback);
        assertEquals(factory, new StateFactory(callback));
        assertNotEquals(factory, new StateFactory(new Source()));

        // The delegating factory follows the same rules for its NodeDelegate: update restores it
        // and equality follows it.
        final NodeDelegate delegate = new NodeDelegate() { };
        final StateFactoryBase delegating = new DelegatingFactory(delegate);
        final DelegateNode node = (DelegateNode) delegating.create();
        assertSame(delegate, node.currentDelegate);
        node.currentDelegate = null;
        delegating.update(node);
        assertSame(delegate, node.currentDelegate);
        assertEquals(delegating, new DelegatingFactory(delegate));
        assertNotEquals(delegating, new DelegatingFactory(new NodeDelegate() { }));
    }

    @Test
    public void collectorHandsObserverBoundsUpstreamInItsCoordinates() {
        final ChannelCollector collector = new ChannelCollector();
        collector.attached = true;
        collector.coordinates = new NodeCoordinates(collector, 10, 20, 100, 100);
        final StateImpl child = new StateImpl();
        child.attached = true;
        // With the collector at (10, 20) and the observer at (15, 30), the block's bounds (1, 2,
        // 5, 6) shift by (5, 10) to (6, 12, 10, 16), as asserted below.
        final NodeCoordinates observer = new NodeCoordinates(child, 15, 30, 40, 40);
        final ValueProvider block = () -> new Bounds(1, 2, 5, 6);
        final List<Object> seen = new ArrayList<>();
        collector.upstream = (coordinates, bounds, completion) -> {
            seen.add(coordinates);
            seen.add(bounds.provide());
            return Unit.INSTANCE;
        };
        final Continuation completion = new Continuation() {
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            public void resumeWith(final Object result) {
            }
        };

        // not started yet: nothing is resolved
        assertSame(Unit.INSTANCE, collector.collect(observer, block, completion));
        // Before markStarted the upstream is still called, but the bounds it gets resolve to null.
        assertNull(seen.get(1));

        seen.clear();
        collector.markStarted(null);
        assertSame(Unit.INSTANCE, collector.collect(observer, block, completion));
        // Once started, the upstream receives the collector's own coordinates, not the observer's.
        assertSame(collector.coordinates, seen.get(0));
        final Bounds b = (Bounds) seen.get(1);
        assertEquals(Arrays.asList(6f, 12f, 10f, 16f), Arrays.asList(b.left, b.top, b.right, b.bottom));

        // With the observer's node detached, no bounds can be resolved, so null comes back.
        child.attached = false;
        assertNull(ChannelCollector.resolveRetainedValue(collector, observer, block));
    }

    @Test
    public void dragAndDropVisitorsReturnTheirTraversalResult() {
        final StateHolder holder = new StateHolder();
        holder.value = true;
        final DragAndDropTargetReset start = new DragAndDropTargetReset(null, null, holder);
        final DragAndDropSession session = new DragAndDropSession();
        // An inactive session makes the visitor skip the subtree; an active one continues and
        // leaves the holder at true.
        assertSame(TraversalResult.SkipSubtreeAndContinueTraversal, start.invoke(session));
        session.active = true;
        assertSame(TraversalResult.ContinueTraversal, start.invoke(session));
        assertTrue(holder.value);
        // A session that already refers to this visitor makes invoke throw.
        session.selfReference = start;
        assertThrows(IllegalArgumentException.class, () -> start.invoke(session));

        final DragAndDropTargetReset drop = new DragAndDropTargetReset(holder);
        final DragEventData event = new DragEventData();
        // The drop variant continues for a normal event; a cancelled one stops traversal and sets
        // the holder to false.
        assertSame(TraversalResult.ContinueTraversal, drop.invoke(event));
        assertTrue(holder.value);
        event.cancelled = true;
        assertSame(TraversalResult.CancelTraversal, drop.invoke(event));
        assertFalse(holder.value);
    }

    @Test
    public void composerRunsGroupsAndSkipsUnchangedContent() {
        final List<String> ran = new ArrayList<>();
        final Function2 content = (c, f) -> ran.add("content");
        final ComposableWrapper action = new ComposableWrapper(7, (c, f) -> ran.add("action"));
        final Composer composer = new Composer();
        // Content with flag 1 runs before the wrapped action, three group keys are recorded with
        // the wrapper's key 7 last, and every group opened is closed again.
        new ComposeLambdaBuilder(content, action, 1).invoke(composer, 0);
        assertEquals(Arrays.asList("content", "action"), ran);
        assertEquals(Arrays.asList(-459506658, 795734342, 7), composer.groups);
        assertEquals(0, composer.open);

        // Null content with flag 0 records a different key as the fourth group.
        new ComposeLambdaBuilder(null, action, 0).invoke(composer, 0);
        assertEquals(Integer.valueOf(-1102039173), composer.groups.get(3));

        ran.clear();
        // In skipping mode a mask of 2 lets both builders skip, whatever their flag, so nothing
        // runs and two skips are counted.
        composer.skipping = true;
        new ComposeLambdaBuilder(content, action, 1).invoke(composer, 2);
        new ComposeLambdaBuilder(content, action, 0).invoke(composer, 2);
        assertEquals(0, ran.size());
        assertEquals(2, composer.skipped);
        // a parameter that may have changed, or the force bit, runs it again
        new ComposeLambdaBuilder(content, action, 0).invoke(composer, 0);
        new ComposeLambdaBuilder(content, action, 0).invoke(composer, 3);
        // Each of the two calls ran both content and action, hence four entries.
        assertEquals(4, ran.size());

        ran.clear();
        final ResponseMapper mapper = (c, f) -> ran.add("mapper");
        // With every other argument null or false, only the mapper runs.
        new PairInvoker(null, null, false, null, null, null, mapper, 0).invoke(composer, 1);
        assertEquals(Arrays.asList("mapper"), ran);
    }

    @Test
    public void scaleAdapterSetsScaleAndNaNBecomesZero() {
        final ModifierScope scope = new ModifierScope();
        // Mode 0 stores the float under Keys.SCALE as a ScaledValue whose unit value is 1.
        new StateSourceAdapter(() -> 2.5f, 0).invoke(scope);
        final ScaledValue scaled = (ScaledValue) scope.values.get(Keys.SCALE);
        assertEquals(2.5f, scaled.value, 0f);
        assertEquals(1f, scaled.unit.value, 0f);
        // A NaN reading is stored as 0.
        new StateSourceAdapter(() -> Float.NaN, 0).invoke(scope);
        assertEquals(0f, ((ScaledValue) scope.values.get(Keys.SCALE)).value, 0f);

        final ResolvedFont font = new ResolvedFont();
        // Mode 1 returns the provided object itself without touching the scope, which is null
        // here.
        assertSame(font, new StateSourceAdapter(() -> font, 1).invoke(null));
    }
}
