/*
 * One node in a chain of semaphore segments, holding a fixed number of atomically updated slots
 * whose count comes from SemaphoreKt. Clearing a slot writes the shared taken marker into it and
 * then calls the inherited remove.
 */
package concurrency.sync;

import concurrency.Segment;
import concurrency.Symbol;

import coroutines.CoroutineContext;

import java.util.concurrent.atomic.AtomicReferenceArray;

final class SemaphoreSegment extends Segment {

    /**
     * Sized once from SemaphoreKt.getSegmentSize. getSize reports the same value, so callers index
     * within this array.
     */
    private final AtomicReferenceArray slots = new AtomicReferenceArray(SemaphoreKt.getSegmentSize());

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
    }

    @Override
    public int getSize() {
        return SemaphoreKt.getSegmentSize();
    }

    @Override
    public void clearSlot(int index, Throwable throwable, CoroutineContext context) {
        // The throwable and context are not used. The slot is overwritten with the taken marker
        // before remove runs.
        Symbol taken = SemaphoreKt.getTaken();
        this.slots.set(index, taken);
        remove();
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + hashCode() + "]";
    }
}
