package ch.ipi.esv.util.type;

import ch.ipi.esv.util.type.collection.Fun;

import com.google.common.base.Function;

/**
 * Interface for entities that can be named.
 */
public interface StringNamed extends Named<String>
{
	/**
	 * Guava Function mapping a StringNamed to its name.
	 */
	Function<StringNamed, String> GET_NAME = Fun.fn("ch.ipi.esv.util.type.StringNamed::getName");

	/**
	 * @see ch.ipi.esv.util.type.Named#getName()
	 */
	public String getName();
}
