/*
 * Lets implementors supply a formatted string form, separate from toString.
 */
package ch.ipi.esv.util.type;

public interface Formatted {
	
	public String toFormattedString();
}
