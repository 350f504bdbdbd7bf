/*
 * Contract for types that hand out a raw Iterator over elements.
 */
package unnamed;

import java.util.Iterator;

public interface ElementSequence {
   Iterator iterator();
}
