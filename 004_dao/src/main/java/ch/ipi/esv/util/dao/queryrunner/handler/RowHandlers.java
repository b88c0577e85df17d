/*
 * Static factory for common row handlers. clobReader returns the text of the CLOB at the given
 * zero-based column, or null when that column is SQL NULL.
 */
package ch.ipi.esv.util.dao.queryrunner.handler;

import java.util.List;

import javax.annotation.Nonnull;

public class RowHandlers {

	private RowHandlers() {
	}

	@Nonnull
	public static RowHandler<String> clobReader(final int column) {
		return new AbstractRowHandler<String>() {
			@Override
			protected String handleRow(List<Object> row) {
				return readClob(row, column);
			}
		};
	}


}
