/*
 * Iterates ints from first toward last in fixed steps. It counts up when step is positive and down
 * otherwise. Whether the range is empty is decided once in the constructor, and removal is
 * refused.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
   public final int step;
   public final int last;
   public boolean hasNext;
   public int next;

   public IntRangeIterator(int first, int last, int step) {
      this.step = step;
      this.last = last;
      boolean var10001;
      if (step > 0) {
         if (first <= last) {
            var10001 = true;
         } else {
            var10001 = false;
         }
      } else if (first >= last) {
         var10001 = true;
      } else {
         var10001 = false;
      }

      this.hasNext = var10001;
      this.next = this.hasNext ? first : last;
   }

   public boolean hasNext() {
      return this.hasNext;
   }

   public Object next() {
      return this.nextInt();
   }

   /**
    * The end is found by equality, not by comparison. For 1 to 7 with step 3 it returns 1, 4, then
    * 7 and clears hasNext, so last should lie a whole number of steps from first.
    */
   public int nextInt() {
      int value = this.next;
      if (value == this.last) {
         if (!this.hasNext) {
            throw new NoSuchElementException();
         } else {
            this.hasNext = false;
            return value;
         }
      } else {
         this.next = this.step + value;
         return value;
      }
   }

   public void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
