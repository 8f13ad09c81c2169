/*
 * Stores distinct objects with linear probing. add hashes the element and walks from its home slot
 * to the first empty control byte, rejecting the element if a slot with the same 7-bit hash also
 * passes equals. Growing rebuilds both tables at twice the capacity plus one and re-adds every
 * element. clear rebuilds them at the current capacity.
 */
package unnamed;

import java.util.Arrays;

/**
 * An open-addressing set: one control byte a slot in metadata (0x80 empty, 0xFF the end
 * sentinel, below 0x80 a full slot holding 7 bits of the element's hash), elements beside it.
 */
public final class ItemSet {
    public Object[] elements;
    public long[] metadata;
    public int size;

    public ItemSet() {
        allocate(7);
    }

    private void allocate(final int capacity) {
        this.elements = new Object[capacity];
        // Gives one byte per slot, rounded up to whole longs with room for the sentinel: capacity
        // 7 gives (7+16)>>3 = 2 longs, which hold 16 control bytes.
        this.metadata = new long[(capacity + 16) >> 3];
        Arrays.fill(this.metadata, 0x8080808080808080L);
        setControl(capacity, 0xFF);
        this.size = 0;
    }

    private int control(final int slot) {
        return (int) (this.metadata[slot >> 3] >>> ((slot & 7) << 3)) & 0xFF;
    }

    private void setControl(final int slot, final long value) {
        final int shift = (slot & 7) << 3;
        this.metadata[slot >> 3] = (this.metadata[slot >> 3] & ~(0xFFL << shift)) | (value << shift);
    }

    public boolean add(final Object element) {
        // The int multiply wraps on overflow and spreads close hash codes apart; a null element
        // fails here on hashCode.
        final int hash = element.hashCode() * 0x9E3779B9;
        final int capacity = this.elements.length;
        int slot = (hash >>> 7) % capacity;
        // Probing wraps modulo capacity, so it never reaches the sentinel, and it stops because
        // the load limit always leaves an empty slot.
        while (control(slot) != 0x80) {
            if (control(slot) == (hash & 0x7F) && this.elements[slot].equals(element)) {
                return false;
            }
            slot = (slot + 1) % capacity;
        }
        // Keeps at most 7/8 of the slots full: at capacity 7, adding a seventh element gives 56 >
        // 49 and grows the table to 15. Duplicates have already returned, so they never cause
        // growth.
        if ((this.size + 1) * 8 > capacity * 7) {
            final Object[] old = this.elements;
            allocate(capacity * 2 + 1);
            for (final Object e : old) {
                if (e != null) {
                    add(e);
                }
            }
            // The slot found above belongs to the old table, so the new element is placed by a
            // fresh call.
            return add(element);
        }
        this.elements[slot] = element;
        setControl(slot, hash & 0x7F);
        this.size++;
        return true;
    }

    public void clear() {
        allocate(this.elements.length);
    }
}
