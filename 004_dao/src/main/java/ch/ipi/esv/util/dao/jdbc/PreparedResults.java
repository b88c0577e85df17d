/*
 * Fakes a JDBC DataSource, Connection and statement chain that hands out pre-supplied ResultSets
 * in order. A single handler instance sits behind every proxy it creates, so all of them draw from
 * the same iterator. Each executeQuery or getResultSet call takes the next result set, and execute
 * reports true without taking one. close only logs, and any other method name throws
 * UnsupportedOperationException.
 */
package ch.ipi.esv.util.dao.jdbc;

import ch.ipi.esv.util.type.Casting;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.reflect.AbstractInvocationHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreparedResults extends AbstractInvocationHandler {
	private static final Logger LOG = LoggerFactory.getLogger(PreparedResults.class);

	/**
	 * These proxy constructors are resolved once, when the class loads. Each proxy class
	 * implements exactly one interface and is built from an InvocationHandler.
	 */
	private static final Constructor<?> NEW_DATASOURCE = ConstructorUtils.getMatchingAccessibleConstructor(
			Proxy.getProxyClass(PreparedResults.class.getClassLoader(), new Class<?>[] {
					DataSource.class,
			}),
			new Class<?>[] {
					InvocationHandler.class,
			});

	private static final Constructor<?> NEW_CONNECTION = ConstructorUtils.getMatchingAccessibleConstructor(
			Proxy.getProxyClass(PreparedResults.class.getClassLoader(), new Class<?>[] {
					Connection.class,
			}),
			new Class<?>[] {
					InvocationHandler.class,
			});

	private static final Constructor<?> NEW_STMT = ConstructorUtils.getMatchingAccessibleConstructor(
			Proxy.getProxyClass(PreparedResults.class.getClassLoader(), new Class<?>[] {
					PreparedStatement.class,
			}),
			new Class<?>[] {
					InvocationHandler.class,
			});

	private static final Constructor<?> NEW_CALLABLE = ConstructorUtils.getMatchingAccessibleConstructor(
			Proxy.getProxyClass(PreparedResults.class.getClassLoader(), new Class<?>[] {
					CallableStatement.class,
			}),
			new Class<?>[] {
					InvocationHandler.class,
			});

	/**
	 * This iterator is shared by every proxy derived from this handler, because each proxy is
	 * built with the same handler.
	 */
	private final Iterator<? extends ResultSet> preparedResults;

	protected PreparedResults(final Iterator<? extends ResultSet> preparedResults) {
		this.preparedResults = preparedResults;
	}

	private ResultSet nextResultSet() throws SQLException {
		// An exhausted iterator, or a null element in it, ends in the same SQLException.
		final ResultSet rs = Iterators.getNext(preparedResults, null);
		if (rs == null)
			throw new SQLException("no prepared result available");
		return rs;
	}

	private static void log(final String msg, final Object... args) {
		// Arguments are formatted only when debug logging is on.
		if (LOG.isDebugEnabled()) {
			if (args.length > 0)
				LOG.debug("{} with arguments {}", msg, Arrays.toString(args));
			else
				LOG.debug("{}", msg);
		}
	}

	@Nonnull
	public static DataSource getDataSource(final Iterable<? extends ResultSet> preparedResults) {
		// The iterator is taken once, so every connection obtained from this DataSource continues
		// the same sequence.
		return new PreparedResults(preparedResults.iterator()).asDataSource();
	}

	@Nonnull
	public static Connection getConnection(final Iterable<? extends ResultSet> preparedResults) {
		return new PreparedResults(preparedResults.iterator()).asConnection();
	}

	private <T> T as(final Constructor<?> ctor) {
		try {
			// Passing this makes the new proxy share the handler and its iterator.
			return Casting.<T> cast(ctor.newInstance(this));
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			// Reflective failures are rethrown unchecked.
			throw Throwables.propagate(e);
		}
	}

	private DataSource asDataSource() {
		log("new DataSource");
		return as(NEW_DATASOURCE);
	}

	private Connection asConnection(final Object... args) {
		log("new Connection", args);
		return as(NEW_CONNECTION);
	}

	private PreparedStatement asPreparedStatement(final Object... args) {
		log("new PreparedStatement", args);
		return as(NEW_STMT);
	}

	private CallableStatement asCallableStatement(final Object... args) {
		log("new CallableStatement", args);
		return as(NEW_CALLABLE);
	}

	private Object handleClose(final Object... args) {
		log("close", args);
		// Returning null suits the void close methods.
		return null;
	}

	private Object handleExecute(final Object... args) {
		log("execute", args);
		// In JDBC terms, true means the first result is a ResultSet, so callers typically call
		// getResultSet next, which consumes one result set.
		return Boolean.TRUE;
	}

	private ResultSet handleExecuteQuery(final Object... args) throws SQLException {
		log("executeQuery", args);
		return nextResultSet();
	}

	private ResultSet handleGetResultSet(final Object... args) throws SQLException {
		log("getResultSet", args);
		return nextResultSet();
	}

	private Object handleUnsupported(final Method method, final Object... args) {
		log("unsupported <" + method.getName() + ">", args);
		throw new UnsupportedOperationException(method.getName());
	}

	@Override
	protected Object handleInvocation(final Object proxy, final Method method, final Object[] args) throws Throwable {
		// Dispatch goes by method name only, whatever the interface or parameter types. For
		// example, prepareStatement on the Connection proxy returns a statement proxy. Guava's
		// base class already handles equals, hashCode and toString.
		final String n = method.getName();
		switch (n) {
		case "getConnection":
			return asConnection(args);
		case "prepareStatement":
			return asPreparedStatement(args);
		case "prepareCall":
			return asCallableStatement(args);
		case "execute":
			return handleExecute(args);
		case "executeQuery":
			return handleExecuteQuery(args);
		case "getResultSet":
			return handleGetResultSet(args);
		case "close":
			return handleClose(args);
		default:
			// Any other call, including parameter setters such as setString on a statement proxy,
			// throws.
			return handleUnsupported(method, args);
		}
	}
}
