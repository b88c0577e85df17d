/*
 * Opens the page for an index; the result is never null.
 */
package ch.ipi.esv.util.io.pager;

import java.io.IOException;

import javax.annotation.Nonnull;

public interface PageManager {

	@Nonnull
	Page open(int index) throws IOException;

}
