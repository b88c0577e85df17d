package ch.ipi.esv.util.type.collection;

import com.google.common.collect.ForwardingList;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * {@link List} decorator that remembers a default element which must be contained in the list.
 * @param <E> the element type
 */
public class DefaultedList<E> extends ForwardingList<E> implements Serializable {

	public static final int NO_DEFAULT = -1;
	private static final long serialVersionUID = 83026122L;
	private List<E> list;
	/**
	 * Stored as an object, not an index. getDefaultIndex finds it with indexOf, so with duplicates
	 * it reports the first equal element: [a, b, a] created with index 2 reports index 0.
	 */
	private E defaultObject;
	
	/**
	 * Wraps the given {@link List} with a defined default object that is initally at the given index position.
	 * @param list The containing defaultList
	 * @param defaultIndex The default object's position within the defaultList (or -1 to indicate no default)
	 */
	public DefaultedList(List<E> list, int defaultIndex) {
		checkAndSetList(list);
		
		//check for index and for the consitency between the index and the list's content
		if (list.isEmpty()) {
			if (defaultIndex != NO_DEFAULT)
				throw new IllegalArgumentException("Empty List must have default index -1");
		} else {
			// A non-empty list must have a default; -1 is accepted only for an empty list.
			if ((defaultIndex <= NO_DEFAULT) || (defaultIndex >= list.size()))
				throw new IllegalArgumentException("Invalid index " + defaultIndex);
		}
		
		if(defaultIndex == NO_DEFAULT) { //no implicid default
			defaultObject = null;
		} else {
			defaultObject = this.list.get(defaultIndex);
		}
	}
	
	/**
	 * Wraps the given {@link List} with a defined default object.
	 * @param list The containing list
	 * @param defaultObject The default object
	 */
	public DefaultedList(List<E> list, E defaultObject) {
		checkAndSetList(list);
		
		//set the default object that must be contained in the given list
		if (list.isEmpty()) {
			if (defaultObject != null)
				throw new IllegalArgumentException("Empty List can't have a default " + defaultObject);
		} else {
			// A non-empty list needs a non-null default that the list contains.
			setDefault(defaultObject);
		}
	}
	
	/**
	 * Checks and sets the given list
	 * @param newList The list to be checked and set.
	 */
	private void checkAndSetList(List<E> newList) {
		if (newList == null)
			throw new IllegalArgumentException("List must not be null");
		list = newList;
	}
	
	@Override
	protected List<E> delegate() {
		return list;
	}

	/**
	 * Returns the index of the default object.
	 * @return the index
	 */
	public int getDefaultIndex() {
		return indexOf(defaultObject);
	}
	
	/** Returns the stored default object.
	 * @return the default object
	 */
	public E getDefault() {
		return defaultObject;
	}
	
	/**
	 * Sets the default element. The element must not be <code>null</code> and it must be an 
	 * element of this list.
	 * @param defaultObject The new default object
	 */
	public void setDefault(E defaultObject) {
		if(defaultObject==null)
			throw new IllegalArgumentException("Default object must not be null");
		if(!list.contains(defaultObject))
			throw new IllegalArgumentException("List doesn't contain the default object " + defaultObject);
		this.defaultObject=defaultObject;
	}

	/*
	 * The following methods modify the content of the list,
	 * so they must check default consitency when they are executed. 
	 * This way, the constitency is ensured as it's possible to
	 * coincidentally add the same default object at some other position.
	 */
	
	@Override
	public void add(int index, E element) {
		E oldDefaultObject=getDefault();
		delegate().add(index, element);
		// Rechecks that the list still contains the default; a null default means none is set.
		if (oldDefaultObject != null) {
			setDefault(oldDefaultObject);
		}
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		E oldDefaultObject=getDefault();
		boolean added = delegate().addAll(index, c);
		if (oldDefaultObject != null) {
			setDefault(oldDefaultObject);
		}
		return added;
	}

	@Override
	public void clear() {
		delegate().clear();
		// An empty list has no default.
		defaultObject=null;
	}

	@Override
	public boolean remove(Object o) {
		E oldDefaultObject = getDefault();
		boolean removed = delegate().remove(o);
		// Removing an element equal to the default clears the default, even when another equal
		// element remains.
		if (o.equals(oldDefaultObject)) {
			defaultObject = null;
		} else if (oldDefaultObject != null) {
			setDefault(oldDefaultObject);
		}
		return removed;
	}

	@Override
	public E remove(int index) {
		E oldDefaultObject = getDefault();
		E objectToRemove = get(index);
		E removed = delegate().remove(index);
		if (objectToRemove.equals(oldDefaultObject)) {
			defaultObject = null;
		} else if (oldDefaultObject != null) {
			setDefault(oldDefaultObject);
		}
		return removed;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		E oldDefaultObject = getDefault();
		boolean removed = delegate().removeAll(c);
		if(c.contains(oldDefaultObject)) {
		    defaultObject = null;
		} else if (oldDefaultObject != null) {
		    setDefault(oldDefaultObject);
		}
		return removed;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		E oldDefaultObject = getDefault();
		boolean retained = delegate().retainAll(c);
		// The default survives only if c contains it; otherwise it is cleared.
		if (oldDefaultObject != null && c.contains(oldDefaultObject)) {
			setDefault(oldDefaultObject);
		} else {
			defaultObject = null;
		}
		return retained;
	}

	@Override
	public E set(int index, E element) {
		int oldDefaultIndex = getDefaultIndex();
		E setElement = delegate().set(index, element);
		// Replacing the element at the default's position makes the new element the default.
		if (index == oldDefaultIndex) {
			setDefault(element);
		}
		return setElement;
	}

}
