package ch.ipi.esv.util.type;

/**
 * Any object with a (maybe artificial) ID given by its class instance.
 */
public interface Id<I> {

	/**
	 * The ID type is chosen by the implementor through I.
	 */
	public I getID();
}
