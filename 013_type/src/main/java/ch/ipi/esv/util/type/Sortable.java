package ch.ipi.esv.util.type;

/**
 * Interface for objects that carry a sort order.
 */
public interface Sortable {
	/**
	 * I18n key reference for translated message if sort order value is invalid (e.g. too large
	 * or too small)
	 */
	String I18N_KEY = "esv.msg.validation.sort.order.invalid";

	/**
	 * @return sort order <tt>Integer</tt>
	 */
	Integer getSortOrder();

	/**
	 * @param sortOrder
	 *          <tt>Integer</tt> to set as sort order
	 */
	void setSortOrder(final Integer sortOrder);
}
