/*
 * Live collection of an ArrayMap's values that reads through to the map. Size, membership,
 * clearing and removal all act on the backing map, while adding is refused.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public final class MapValuesView extends AbstractCollection<Object> implements Collection<Object> {
   public MapValuesView(ArrayMap backingMap) {
      this.backingMap = backingMap;
   }

   public final int size() {
      return this.backingMap.size;
   }

   public final boolean add(Object element) {
      throw new UnsupportedOperationException();
   }

   /**
    * getClass() throws NullPointerException for a null argument before the unsupported-operation
    * error is raised.
    */
   public final boolean addAll(Collection var1) {
      var1.getClass();
      throw new UnsupportedOperationException();
   }

   public Iterator<Object> iterator() {
      Iterator var1 = new BackingMapIterator(this.backingMap, 2);
      return var1;
   }

   public void clear() {
      this.backingMap.clear();
   }

   public final boolean contains(Object element) {
      return this.backingMap.containsValue(element);
   }

   /**
    * Checks mutability first, then drops the one entry that indexOfValue finds. An absent value
    * returns false and leaves the map unchanged.
    */
   public final boolean remove(Object element) {
      this.backingMap.checkIsMutable();
      int entryIndex = this.backingMap.indexOfValue(element);
      if (entryIndex < 0) {
         return false;
      } else {
         this.backingMap.removeEntryAt(entryIndex);
         return true;
      }
   }

   /**
    * AbstractCollection removes through this view's iterator, so the mutability check runs before
    * any element is visited.
    */
   public final boolean removeAll(Collection var1) {
      var1.getClass();
      this.backingMap.checkIsMutable();
      return super.removeAll(var1);
   }

   public final boolean retainAll(Collection var1) {
      var1.getClass();
      this.backingMap.checkIsMutable();
      return super.retainAll(var1);
   }

   public final ArrayMap backingMap;
}
