/*
 * Runs native SQL through JDBC with positional Object[] parameters. Each query call builds a fresh
 * Support over the injected DataSource through the overridable createSupport hook. Support is a
 * JDBCSupport subclass whose handleResultSet passes the ResultSet and the caller's row handler to
 * the inherited applyRowHandler.
 */
package ch.ipi.esv.util.dao.queryrunner;

import ch.ipi.esv.util.dao.jdbc.JDBCSupport;

import com.google.common.base.Function;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.lang3.Validate;

public class JDBCQueryRunner implements QueryRunner<Object[]> {

	private final DataSource ds;

	@Inject
	public JDBCQueryRunner(DataSource ds) {
		Validate.notNull(ds);
		this.ds = ds;
	}

	@Override
	public <T> List<T> query(String nativeSQL, Function<? super List<Object>, T> rowHandler, Object[] params) {
		// A new Support is built on every call, so no Support instance is shared between queries;
		// subclasses can return their own Support from createSupport.
		return this.<T>createSupport(ds).query(nativeSQL, rowHandler, params);
	}

	protected <T> Support<T> createSupport(DataSource ds) {
		return new Support<T>(ds);
	}

	protected static class Support<T> extends JDBCSupport<Function<? super List<Object>, T>, List<T>> {

		public Support(DataSource ds) {
			super(ds);
		}

		@Override
		protected List<T> handleResultSet(ResultSet rs, Function<? super List<Object>, T> rowHandler) throws SQLException {
			return applyRowHandler(rs, rowHandler);
		}

		@Override
		public List<T> query(String nativeSQL, Function<? super List<Object>, T> rowHandler, @Nullable Object[] params) {
			return super.query(nativeSQL, rowHandler, params);
		}

	}

}
