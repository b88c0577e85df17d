package ch.ipi.esv.util.blob.db;

import ch.ipi.esv.util.logging.LogMessage;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unwraps container-pooled connections and statements to the Oracle driver objects. An extractor
 * is registered only when the JBoss wrapper classes can be loaded.
 */
public class OracleConnectionExtractor {


	private static final Logger LOG = LoggerFactory.getLogger(OracleConnectionExtractor.class);
	private static final List<Extractor> EXTRACTORS;


	private static interface Extractor {

		Class<?> getWrapperClass();

		Connection extractConnection(Connection con);

		PreparedStatement extractPreparedStatement(Statement stmt);

	}


	static {
		// Sized 1 because at most one extractor is ever added.
		EXTRACTORS = new ArrayList<Extractor>(1);

		try {
			// Reflection avoids a compile-time dependency on JBoss. If the classes are missing,
			// the list stays empty and inputs are cast directly.
			final Class<?> jbossConWrapper =
					Class.forName("org.jboss.resource.adapter.jdbc.WrappedConnection");
			final Class<?> jbossStmtWrapper =
					Class.forName("org.jboss.resource.adapter.jdbc.WrappedStatement");

			final Method conExtractor = jbossConWrapper.getMethod("getUnderlyingConnection");
			final Method stmtExtractor = jbossStmtWrapper.getMethod("getUnderlyingStatement");

			final Object[] args = {};
			EXTRACTORS.add(new Extractor() {


				@Override
				public Class<?> getWrapperClass() {
					return jbossConWrapper;
				}


				@Override
				public Connection extractConnection(final Connection con) {
					try {
						return (Connection) conExtractor.invoke(con, args);
					} catch (Exception e) {
						// Reflection failures surface as unchecked exceptions.
						throw new RuntimeException("could not extract Oracle connection from JBoss wrapper", e);
					}
				}


				@Override
				public PreparedStatement extractPreparedStatement(final Statement stmt) {
					try {
						return (PreparedStatement) stmtExtractor.invoke(stmt, args);
					} catch (Exception e) {
						throw new RuntimeException("could not extract Oracle prepared statement from JBoss wrapper",
								e);
					}
				}

			});
		} catch (NoSuchMethodException e) {
			LogMessage.ID_3011.errorWithThrowable(e, LOG);
			// If the classes load but the accessor methods are absent, class initialization fails
			// and this class cannot be used.
			throw new Error(e);
		} catch (ClassNotFoundException e) {
			LOG.debug("JBoss Wrapper not found, never mind...");
		}
	}


	private OracleConnectionExtractor() {
	}


	/**
	 * Returns null when no registered wrapper class matches, and callers then use the object as
	 * given.
	 */
	private static Extractor findExtractor(final Connection con) {
		for (Extractor extractor : EXTRACTORS) {
			if (extractor.getWrapperClass().isInstance(con)) {
				return extractor;
			}
		}
		return null;
	}


	/**
	 * Extracts a OracleConnection from a given connection; if the connection is a wrapper, the underlying
	 * connection is extracted (if possible) and returned.
	 *
	 * @param con the wrapped or unwrapped OracleConnection
	 * @return an Oracle connection which is safe for getProperties
	 * @throws ClassCastException if something goes wrong
	 */
	public static OracleConnection getOracleConnection(final Connection con) throws ClassCastException {

		if (con instanceof OracleConnection) {
			return (OracleConnection) con;
		}

		Extractor extractor = findExtractor(con);

		// Without an extractor, the cast below throws ClassCastException for any non-Oracle
		// connection.
		final Connection resolvedConnection = (extractor == null) ? con : extractor.extractConnection(con);

		try {
			return (OracleConnection) resolvedConnection;
		} catch (ClassCastException e) {
			LogMessage.ID_3012.errorWithThrowable(e, LOG, resolvedConnection);
			throw e;
		}
	}


	/**
	 * Extracts an Oracle Prepared statement from a given prepared statement; if the statement is a wrapper, the
	 * underlying statement is extracted (if possible) and returned.
	 *
	 * @param stmt a wrapped or unwrapped Oracle statement
	 * @return an Oracle statement which is safe for getProperties
	 * @throws ClassCastException if something goes wrong
	 */
	public static OraclePreparedStatement getOraclePreparedStatement(final Statement stmt) throws ClassCastException,
			SQLException {

		if (stmt instanceof OraclePreparedStatement) {
			return (OraclePreparedStatement) stmt;
		}

		Statement resolvedStatement = null;

		try {
			// The extractor is chosen by the class of the statement's connection, not of the
			// statement.
			final Extractor extractor = findExtractor(stmt.getConnection());

			resolvedStatement = (extractor == null) ? stmt : extractor.extractPreparedStatement(stmt);

			return (OraclePreparedStatement) resolvedStatement;
		} catch (ClassCastException e) {
			LogMessage.ID_3013.errorWithThrowable(e, LOG, resolvedStatement);
			throw e;
		} catch (SQLException e) {
			LogMessage.ID_3014.errorWithThrowable(e, LOG);
			throw e;
		}
	}

}
