/*
 * Adapts an elementCount/elementAt pair to AbstractList. get stays abstract, and remove only
 * returns elementAt(index) without changing anything.
 */
package unnamed;

import java.util.AbstractList;
import java.util.List;

public abstract class IndexedList extends AbstractList implements List{
	public IndexedList(){}
	public IndexedList(int i){}
	public abstract int elementCount();
	public abstract Object elementAt(int index);
	public final Object remove(int index){return(elementAt(index));}
	public final int size(){return(elementCount());}
}
