/*
 * Checks several small helpers. It covers ListWrapper's bounds checks, positioned and read-only
 * iterators, the reflected addSuppressed and getSuppressed methods in SuppressedMethods,
 * ClassWrapper's equality and text, RelativeReflectiveCurveTo's data-class members and
 * Preconditions.fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.ListIterator;
import org.junit.Test;

public class FirstFilesTest {
    @Test
    public void listWrapperChecksIndexAndIteratesFromStart() {
        final ListWrapper list = new ListWrapper(Arrays.asList("a", "b", "c"));
        assertEquals("b", list.get(1));
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(3));
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(-1));
        // listIterator(2) starts before c, so previous returns c again and then b; index 4, one
        // past the size, is refused.
        final ListIterator it = list.listIterator(2);
        assertEquals("c", it.next());
        assertFalse(it.hasNext());
        assertEquals("c", it.previous());
        assertEquals("b", it.previous());
        assertThrows(IndexOutOfBoundsException.class, () -> list.listIterator(4));
        // Equality with a plain list shows that ListWrapper compares by its elements.
        assertEquals(Arrays.asList("a", "b", "c"), list);
        assertThrows(UnsupportedOperationException.class, () -> list.iterator().remove());
    }

    @Test
    public void suppressedMethodsFound() {
        assertNotNull(SuppressedMethods.addSuppressed);
        // addSuppressed must resolve to the overload that takes one Throwable.
        assertEquals(Throwable.class, SuppressedMethods.addSuppressed.getParameterTypes()[0]);
        assertNotNull(SuppressedMethods.getSuppressed);
    }

    @Test
    public void classWrapperEqualByClass() {
        assertEquals(new ClassWrapper(String.class), new ClassWrapper(String.class));
        // The hash is the wrapped class's own hashCode.
        assertEquals(String.class.hashCode(), new ClassWrapper(String.class).hashCode());
        assertNotEquals(new ClassWrapper(String.class), new ClassWrapper(Integer.class));
        // toString must match exactly, suffix included.
        assertEquals("class java.lang.String (Kotlin reflection is not available)", new ClassWrapper(String.class).toString());
    }

    @Test
    public void relativeReflectiveCurveToIsADataClass() {
        final RelativeReflectiveCurveTo curve = new RelativeReflectiveCurveTo(1f, 2f, 3f, 4f);
        assertEquals(curve, new RelativeReflectiveCurveTo(1f, 2f, 3f, 4f));
        assertNotEquals(curve, new RelativeReflectiveCurveTo(1f, 2f, 3f, 5f));
        // Arrays.hashCode starts from 1 and multiplies by 31 for each element, which adds 31^4
        // (923521) to a data-class hash that starts from the first field; subtracting it leaves
        // ((h1*31+h2)*31+h3)*31+h4 over the Float hash codes.
        assertEquals(Arrays.hashCode(new Object[] {1f, 2f, 3f, 4f}) - 31 * 31 * 31 * 31, curve.hashCode());
        assertEquals("RelativeReflectiveCurveTo(dx1=1.0, dy1=2.0, dx2=3.0, dy2=4.0)", curve.toString());
    }

    @Test
    public void preconditionsFailThrows() {
        // fail throws IllegalStateException and keeps the given message unchanged.
        final IllegalStateException e = assertThrows(IllegalStateException.class, () -> Preconditions.fail("broken"));
        assertEquals("broken", e.getMessage());
    }
}
