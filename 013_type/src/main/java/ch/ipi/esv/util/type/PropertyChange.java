package ch.ipi.esv.util.type;

import ch.ipi.esv.util.type.enums.FieldEnum;

import java.beans.PropertyChangeListener;

/**
 * Objects that notify listeners of value changes, either for all properties or for one FieldEnum
 * field. Null listeners are ignored. In-place mutation of a property value may notify no one. A
 * per-field registration is undone with the per-field remove.
 */
public interface PropertyChange
{
	/**
	 * Adds a {@link PropertyChangeListener} which is to be notified of property changes of this instances's value.
	 * <p>
	 * Note that there is no guarantee that the listener is invoked for mutated property values.
	 *
	 * @param l
	 *          the property change listener or <tt>null</tt> to do nothing
	 * @see #addPropertyChangeListener(FieldEnum, PropertyChangeListener)
	 * @see #removePropertyChangeListener(PropertyChangeListener)
	 */
	void addPropertyChangeListener(final PropertyChangeListener l);

	/**
	 * @param f
	 *          the field to listen for changes
	 * @param l
	 *          the property change listener or <tt>null</tt> to do nothing
	 * @see #addPropertyChangeListener(PropertyChangeListener)
	 * @see #removePropertyChangeListener(FieldEnum, PropertyChangeListener)
	 */
	void addPropertyChangeListener(final FieldEnum f, final PropertyChangeListener l);

	/**
	 * @param l
	 *          the previously added property change listener or <tt>null</tt> to do nothing
	 * @see #addPropertyChangeListener(PropertyChangeListener)
	 * @see #removePropertyChangeListener(FieldEnum, PropertyChangeListener)
	 */
	void removePropertyChangeListener(final PropertyChangeListener l);

	/**
	 * @param f
	 *          the field to not listen for changes anymore
	 * @param l
	 *          the previously added property change listener or <tt>null</tt> to do nothing
	 * @see #addPropertyChangeListener(FieldEnum, PropertyChangeListener)
	 * @see #removePropertyChangeListener(PropertyChangeListener)
	 */
	void removePropertyChangeListener(final FieldEnum f, final PropertyChangeListener l);
}
