/*
 * Runs JDBC work through a template: each operation opens a connection from the DataSource,
 * prepares a statement through overridable hooks (prepareStatement or prepareCall), binds
 * parameters with fillStatement, runs it, and passes the outcome to subclass handlers for result
 * sets or update counts. Result sets go through preProcessResultSet, which may copy them into a
 * WebRowSet when row set listeners apply, then to the abstract handleResultSet, then
 * postProcessResultSet. Batches are split into partitions and their update counts are checked
 * against expected counts. SQLExceptions are wrapped by enrichException into RuntimeExceptions
 * that carry the SQL and parameters. The listener list is shared state: it is replaced under
 * synchronization and read without locking through a volatile field.
 */
package ch.ipi.esv.util.dao.jdbc;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.tuple.Tuple;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Ints;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;
import javax.sql.RowSetListener;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.WebRowSet;

import org.apache.commons.lang3.Validate;

/**
 * Supports JDBC database interactions. Provides primitives to execute prepared statements and some variants like
 * single updates, updates in batch, stored procedure executions and retrieval of ResultSets. Granular helpers allow
 * to reduce the boiler-plate interaction code, and also to (optionally) keep track on various interim results and
 * allow some interaction between outside code and specialized code for single operations.
 *
 * @param <H> handler type
 * @param <R> the result type
 */
public abstract class JDBCSupport<H, R> {

    /**
     * Any negative constantExpectedUpdateCount turns off count checking in executeBatch, and -1 is
     * the value callers can pass for that.
     */
    public static final int EXPECTED_UPDATE_COUNT_NO_CHECK = -1;

    /* whether parameter metadata is unreliable and must not be consulted */
    private static final boolean PARAM_META_BROKEN = Tunables.getBoolean(JDBCSupport.class, "param_meta_broken", true);

    /* debug helper: persists result sets via a WebRowSetPersister listener */
    private static final boolean PERSIST_RESULTS = Tunables.getBoolean(JDBCSupport.class, "persist_results", false);

    /**
     * Copy-on-write: writers are synchronized and swap in a new immutable list, so getListeners
     * always reads a complete snapshot without locking. It starts with a WebRowSetPersister only
     * when the persist_results tunable is on.
     */
    private volatile List<RowSetListener> listeners = PERSIST_RESULTS ?
        ImmutableList.<RowSetListener> of(new RowSets.WebRowSetPersister()) :
        RowSets.NO_LISTENERS;

    /**
     * When absent, preProcessResultSet never copies result sets, so no listener is ever notified.
     */
    private final Optional<RowSetFactory> rsf;

    private final DataSource ds;

    protected JDBCSupport(final DataSource ds) {
        // The default factory may be null; fromNullable turns that into an absent Optional instead
        // of failing validation.
        this(ds, Optional.fromNullable(RowSets.getDefaultFactory()));
    }

    protected JDBCSupport(final DataSource ds, final Optional<RowSetFactory> rsf) {
        // Both are required; Validate.notNull throws NullPointerException for null.
        Validate.notNull(ds);
        Validate.notNull(rsf);

        this.ds = ds;
        this.rsf = rsf;
    }

    @Nonnull
    protected DataSource getDataSource() {
        return this.ds;
    }

    /**
     * Extension point for obtaining the JDBC connection.
     * @return a JDBC {@link Connection} for whatever business is required
     */
    @Nonnull
    protected Connection prepareConnection() throws SQLException {
        // Each operation closes the returned connection with try-with-resources, so an override
        // must hand over a connection the caller may close.
        return getDataSource().getConnection();
    }

    @Nonnull
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "Yes, intended.")
    protected PreparedStatement prepareStatement(final Connection conn, final String sql, final H handler) throws SQLException {
        // The handler is passed so overrides can shape the statement for each operation; the
        // default ignores it.
        return conn.prepareStatement(sql);
    }

    /**
     * Binds params to 1-based positions; a null array binds nothing. A Tuple or
     * ParameterSettingCallback may bind itself; if it returns false, the default binding below is
     * used.
     */
    protected void fillStatement(final PreparedStatement stmt, @Nullable final Object[] params) throws SQLException {
        if (params == null) {
            return;
        }

        ParameterMetaData pmd = null;

        // Metadata is read only when the tunable marks it reliable; then more values than
        // placeholders fail before any binding, while fewer values are not checked.
        if (!PARAM_META_BROKEN) {
            pmd = stmt.getParameterMetaData();
            if (pmd.getParameterCount() < params.length) {
                throw new SQLException("Too many parameters: expected " + pmd.getParameterCount() + ", was given " + params.length);
            }
        }

        // Starts as the tunable value and becomes true after the first failed typed setNull, so
        // later nulls go straight to VARCHAR without asking the metadata again.
        boolean broken = PARAM_META_BROKEN;
        for (int i = 0; i < params.length; i++) {
            boolean done = false;

            final Object param = params[i];

            final int parameterIndex = i + 1;
            if (param instanceof Tuple) {
                done = Parameters.setTupleParameter(stmt, parameterIndex, (Tuple) param);
            }
            else if (param instanceof Parameters.ParameterSettingCallback) {
                // The callback receives itself as the value, with UNKNOWN type and mode.
                done = ((Parameters.ParameterSettingCallback) param).setParameter(stmt, parameterIndex, param, Parameters.Type.UNKNOWN, Parameters.Mode.UNKNOWN);
            }

            if (!done) {
                if (param != null && !(param instanceof Tuple)) { // a tuple that set nothing holds a null value
                    // setObject leaves the SQL type to the driver's mapping of the Java type.
                    stmt.setObject(parameterIndex, param);
                }
                else {
                    // falls back to VARCHAR if the null type can't be determined
                    try {
                        // With metadata in use, a null at array index 2 is bound with the type the
                        // driver reports for parameter 3.
                        stmt.setNull(parameterIndex, determineNullType(broken, pmd, i));
                    }
                    catch (final SQLException ex) {
                        // Covers failures from both getParameterType and a typed setNull.
                        stmt.setNull(parameterIndex, Types.VARCHAR);
                        broken = true;
                    }
                }
            }
        }
    }

    private static int determineNullType(final boolean broken, @Nullable final ParameterMetaData pmd, final int i) throws SQLException {
        if (broken) {
            return Types.VARCHAR;
        }
        else {
            // broken is false only when PARAM_META_BROKEN is false, and in that case fillStatement
            // has already loaded pmd.
            assert pmd != null;
            return pmd.getParameterType(i + 1);
        }
    }

    /**
     * Builds "message Query: sql Parameters: [..]"; for example message "x", sql "SELECT 1",
     * params {1, "a"} gives "x Query: SELECT 1 Parameters: [1, a]". A null message becomes empty,
     * and deepToString prints nested arrays by content. The new exception keeps SQLState and error
     * code and links the original through setNextException, not as its cause.
     */
    protected RuntimeException enrichException(final SQLException cause, final String sql, @Nullable final Object[] params) {
        String causeMessage = cause.getMessage();
        if (causeMessage == null) {
            causeMessage = "";
        }

        final StringBuilder msg = new StringBuilder(causeMessage);
        msg.append(" Query: ");
        msg.append(sql);
        msg.append(" Parameters: ");

        if (params == null) {
            msg.append("[]");
        }
        else {
            msg.append(Arrays.deepToString(params));
        }

        final SQLException e = new SQLException(msg.toString(), cause.getSQLState(), cause.getErrorCode());
        e.setNextException(cause);

        return new RuntimeException(e);
    }

    @Nonnull
    protected Optional<SQLException> extractFirstSQLException(final Throwable t) {
        // Walks getCause links; for exceptions from enrichException it finds the enriched
        // SQLException, and the original is reached from there through getNextException.
        return FluentIterable.from(Throwables.getCausalChain(t)).filter(SQLException.class).first();
    }

    /**
     * Nested try-with-resources closes result set, statement and connection in reverse order, and
     * each level also wraps failures from close. Exceptions already enriched are
     * RuntimeExceptions, so outer catches do not wrap them again.
     */
    protected R query(final String nativeSQL, final H handler, @Nullable final Object[] params) {
        try (final Connection conn = prepareConnection()) {
            try (final PreparedStatement stmt = prepareStatement(conn, nativeSQL, handler)) {
                fillStatement(stmt, params);

                try (final ResultSet rs = stmt.executeQuery()) {
                    return processResultSet(nativeSQL, rs, handler);
                }
                catch (final SQLException e) {
                    throw enrichException(e, nativeSQL, params);
                }
            }
            catch (final SQLException e) {
                throw enrichException(e, nativeSQL, params);
            }
        }
        catch (final SQLException e) {
            throw enrichException(e, nativeSQL, params);
        }
    }

    /**
     * The private overload handles both a result set and an update count; the result is absent
     * when the matching handler returns null.
     */
    protected Optional<R> execute(final String nativeSQL, final H handler, final Object[] params) {
        try (final Connection conn = prepareConnection()) {
            try (final PreparedStatement stmt = prepareStatement(conn, nativeSQL, handler)) {
                return execute(stmt, nativeSQL, handler, params);
            }
            catch (final SQLException e) {
                throw enrichException(e, nativeSQL, params);
            }
        }
        catch (final SQLException e) {
            throw enrichException(e, nativeSQL, params);
        }
    }

    @Nonnull
    protected Iterable<Integer> executeBatch(final String nativeSQL, final H handler, final int batchPartitionSize, final int constantExpectedUpdateCount, final Iterable<Object[]> batchParams) {
        // For example, 3 parameter arrays with count 1 expect [1, 1, 1]. Iterables.size walks
        // batchParams once here and it is walked again later, so it must be re-iterable.
        final boolean noChecking = constantExpectedUpdateCount < 0;
        final List<Integer> expected = noChecking ? null : Collections.nCopies(Iterables.size(batchParams), constantExpectedUpdateCount);

        return executeBatch(nativeSQL, handler, batchPartitionSize, expected, batchParams);
    }

    @Nonnull
    protected Iterable<Integer> executeBatch(final String nativeSQL, final H handler, final int batchPartitionSize, @Nullable final Iterable<Integer> expectedUpdateCounts, final Iterable<Object[]> batchParams) {
        try (final Connection conn = prepareConnection()) {
            try (final PreparedStatement stmt = prepareStatement(conn, nativeSQL, handler)) {
                return executeBatch(stmt, nativeSQL, handler, batchPartitionSize, expectedUpdateCounts, batchParams);
            }
            catch (final SQLException e) {
                // No parameters are given because the failure is not tied to one row; failures on
                // a single row are enriched with that row's values in the inner executeBatch.
                throw enrichException(e, nativeSQL, null);
            }
        }
        catch (final SQLException e) {
            throw enrichException(e, nativeSQL, null);
        }
    }

    protected Optional<R> call(final String nativeSQL, final H handler, final Object[] params) {
        try (final Connection conn = prepareConnection()) {
            try (final CallableStatement stmt = prepareCall(conn, nativeSQL, handler)) {
                // postProcessCall runs while the statement is still open, so overrides can read
                // OUT parameters before it closes.
                return postProcessCall(stmt, execute(stmt, nativeSQL, handler, params));
            }
            catch (final SQLException e) {
                throw enrichException(e, nativeSQL, params);
            }
        }
        catch (final SQLException e) {
            throw enrichException(e, nativeSQL, params);
        }
    }

    @Nonnull
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "Yes, intended.")
    protected CallableStatement prepareCall(final Connection conn, final String sql, final H handler) throws SQLException {
        return conn.prepareCall(sql);
    }

    /**
     * The default returns the result unchanged.
     */
    protected Optional<R> postProcessCall(final CallableStatement stmt, final Optional<R> result) throws SQLException {
        return result;
    }

    @Nonnull
    private Iterable<Integer> executeBatch(final PreparedStatement stmt, final String nativeSQL, final H handler,
                                           final int batchPartitionSize, @Nullable final Iterable<Integer> expectedUpdateCounts,
                                           final Iterable<Object[]> batchParams) throws SQLException {
        // For example, 5 rows with partition size 2 run three batches of 2, 2 and 1 on the same
        // statement. Guava's partition rejects a size below 1.
        final List<Iterable<Integer>> partitionUpdateCounts = Lists.newLinkedList();
        for (final List<Object[]> partitionParams : Iterables.partition(batchParams, batchPartitionSize)) {
            partitionUpdateCounts.add(executeBatch(stmt, nativeSQL, partitionParams));
        }
        // Concatenating in partition order keeps each count at the same position as its row in
        // batchParams.
        return handleBatchUpdateCounts(handler, expectedUpdateCounts, Iterables.concat(partitionUpdateCounts));
    }

    @Nonnull
    private Iterable<Integer> executeBatch(final PreparedStatement stmt, final String nativeSQL, final Iterable<Object[]> batchParams) {
        for (final Object[] params : batchParams) {
            try {
                // Clearing first keeps values from the previous row out of positions this row
                // leaves unbound, such as when its array is null or shorter.
                stmt.clearParameters();
                fillStatement(stmt, params);
                stmt.addBatch();
            }
            catch (final SQLException e) {
                throw enrichException(e, nativeSQL, params);
            }
        }

        try {
            // Ints.asList presents the driver's int array as a List of counts without copying
            // element by element.
            return Ints.asList(stmt.executeBatch());
        }
        catch (final SQLException e) {
            throw enrichException(e, nativeSQL, null);
        }
    }

    /**
     * Extra processing of batch update counts. May interact with the handler if necessary. By default only verifies
     * the counts.
     */
    @Nonnull
    protected Iterable<Integer> handleBatchUpdateCounts(final H handler, @Nullable final Iterable<Integer> expectedUpdateCounts, final Iterable<Integer> actualUpdateCounts) throws SQLException {
        // Overrides may consult the handler, but should keep the verification or replace it.
        return verifiedUpdateCounts(expectedUpdateCounts, actualUpdateCounts);
    }

    @Nonnull
    protected Iterable<Integer> verifiedUpdateCounts(@Nullable final Iterable<Integer> expectedCounts, final Iterable<Integer> actualCounts) throws SQLException {
        // Without expected counts, only the EXECUTE_FAILED marker is rejected and all other counts
        // pass.
        if (expectedCounts == null) {
            // checking is null-op, we only detect failures
            for (final Integer actual : actualCounts) {
                verifyNotFailed(actual);
            }
            return actualCounts;
        }

        final Iterator<Integer> es = expectedCounts.iterator();
        final Iterator<Integer> as = actualCounts.iterator();

        // Counts are matched pairwise, so a length mismatch in either direction fails. For
        // example, expected [1, 1] and actual [1, SUCCESS_NO_INFO] pass, while actual [1, 0] fails
        // with expected=1, actual=0.
        while (es.hasNext()) {
            if (!as.hasNext()) {
                throw new SQLException("too few update count information given");
            }
            final int expected = es.next();
            final int actual = as.next();
            verifyNotFailed(actual);
            verifyUpdateCount(expected, actual);
        }

        if (as.hasNext()) {
            throw new SQLException("too much update count information given");
        }

        return actualCounts;
    }

    private void verifyNotFailed(final int updateCount) throws SQLException {
        if (updateCount == Statement.EXECUTE_FAILED) {
            throw new SQLException("update count verification detected a batch update failure");
        }
    }

    private void verifyUpdateCount(final int expected, final int actual) throws SQLException {
        // SUCCESS_NO_INFO is accepted for any expected value because the driver reports success
        // without a row count.
        if (actual != expected && actual != Statement.SUCCESS_NO_INFO) {
            throw new SQLException(String.format("update count verification failure: (expected=%s, actual=%s)", expected, actual));
        }
    }

    private Optional<R> execute(final PreparedStatement stmt, final String nativeSQL, final H handler, final Object[] params) throws SQLException {
        fillStatement(stmt, params);

        // true means the first result is a result set. A null result set is still handled by
        // falling back to the update count. Only the first result is processed and later results
        // are not read.
        if (stmt.execute()) {
            try (final ResultSet rs = stmt.getResultSet()) {
                return Optional.fromNullable(rs == null ? handleUpdateCount(stmt.getUpdateCount(), handler) : processResultSet(nativeSQL, rs, handler));
            }
            catch (final SQLException e) {
                throw enrichException(e, nativeSQL, params);
            }
        }
        else {
            // The update count can be -1 when the statement produced no results; handleUpdateCount
            // receives it unchanged.
            return Optional.fromNullable(handleUpdateCount(stmt.getUpdateCount(), handler));
        }
    }

    /**
     * The row set closed here may be the caller's own result set; the caller closes it again,
     * which JDBC treats as a no-op. postProcessResultSet runs in finally, even when the handler
     * throws, and before the close.
     */
    private final R processResultSet(final String nativeSQL, final ResultSet rs, final H handler) throws SQLException {
        try (final ResultSet preprocessed = preProcessResultSet(nativeSQL, rs, handler)) {
            try {
                return handleResultSet(preprocessed, handler);
            }
            finally {
                postProcessResultSet(nativeSQL, preprocessed);
            }
        }
    }

    @Nonnull
    protected ResultSet preProcessResultSet(final String sql, final ResultSet rs, final H handler) throws SQLException {
        // A copy is made only when a factory is present and at least one listener applies; a
        // handler that is itself a RowSetListener is added to the configured ones.
        if (this.rsf.isPresent()) {
            final Iterable<RowSetListener> l = handler instanceof RowSetListener ?
                getListeners((RowSetListener) handler) :
                getListeners();

            if (Iterables.isEmpty(l)) {
                return rs;
            }
            else {
                final WebRowSet rows = RowSets.createAndPopulateWebRowSet(this.rsf.get(), sql, rs, l);
                // Rewinds so the handler starts from the first row, wherever populating left the
                // cursor.
                rows.beforeFirst();
                return rows;
            }
        }
        else {
            return rs;
        }
    }

    protected void postProcessResultSet(final String sql, final ResultSet rs) throws SQLException {
        // extension point
    }

    /**
     * Extension point for handling an update count.
     *
     * @param updateCount the update count reported by the statement
     * @param handler the handler of the current operation
     * @return a result for the update count, or null if there is none
     */
    @CheckForNull
    protected R handleUpdateCount(final int updateCount, final H handler) {
        // Returning null makes execute and call yield an absent Optional.
        return null;
    }

    /**
     * Receives the result set after preprocessing; processResultSet closes it, so implementations
     * must not keep it.
     */
    protected abstract R handleResultSet(final ResultSet rs, final H handler) throws SQLException;

    /**
     * Adapts a per-row function into a ResultSet handler that applies it to every row, passed as a
     * List of column values.
     */
    public static <T> Function<ResultSet, List<T>> asResultSetHandler(final Function<? super List<?>, T> handler) {
        return new ResultSetHandler<>(handler);
    }

    private static class ResultSetHandler<T> implements Function<ResultSet, List<T>> {

        private final Function<? super List<?>, T> handler;

        private ResultSetHandler(final Function<? super List<?>, T> handler) {
            this.handler = handler;
        }

        @Override
        public List<T> apply(final ResultSet rs) {
            assert rs != null;
            try {
                return applyRowHandler(rs, handler);
            }
            catch (final SQLException e) {
                // Throwables.propagate rethrows the SQLException wrapped in a RuntimeException,
                // because Function.apply cannot throw checked exceptions.
                throw Throwables.propagate(e);
            }
        }

    }

    @Nonnull
    protected static <T> List<T> applyRowHandler(final ResultSet rs, final Function<? super List<Object>, T> rowHandler) throws SQLException {
        // Column types are checked once per result set. TIMESTAMP columns are read with
        // getTimestamp and all others with getObject; for example, 3 columns with only the second
        // a timestamp give [false, true, false]. When no column is a timestamp, rows are read by
        // the simpler loop.
        final ResultSetMetaData metaData = rs.getMetaData();

        final int cols = metaData.getColumnCount();
        final boolean[] isTimestamp = new boolean[cols];

        for (int i = 0; i < cols; i++) {
            // Array index i maps to JDBC column i + 1, since columns are 1-based.
            isTimestamp[i] = Types.TIMESTAMP == metaData.getColumnType(i + 1);
        }
        final boolean hasTimestamps = Booleans.contains(isTimestamp, true);

        final List<T> rows = Lists.newArrayList();
        while (rs.next()) {
            final List<Object> row = hasTimestamps ? readRowWithTimestamps(isTimestamp, cols, rs) : readRowWithoutTimestamps(cols, rs);
            rows.add(rowHandler.apply(row));
        }

        return rows;
    }

    @Nonnull
    private static List<Object> readRowWithoutTimestamps(final int numCols, final ResultSet rs) throws SQLException {
        final List<Object> row = Lists.newArrayListWithCapacity(numCols);
        for (int i = 0; i < numCols; i++) {
            row.add(rs.getObject(i + 1));
        }
        return row;
    }

    @Nonnull
    private static List<Object> readRowWithTimestamps(final boolean[] isTimestamp, final int numCols, final ResultSet rs) throws SQLException {
        final List<Object> row = Lists.newArrayListWithCapacity(numCols);
        for (int i = 0; i < numCols; i++) {
            final int col = i + 1;
            row.add(isTimestamp[i] ? rs.getTimestamp(col) : rs.getObject(col));
        }
        return row;
    }

    @Nonnull
    protected Iterable<RowSetListener> getListeners(final RowSetListener... extraListeners) {
        // Extra listeners are combined with the current snapshot by RowSets.collectListeners; the
        // stored list itself is not changed.
        return RowSets.collectListeners(this.listeners, extraListeners);
    }

    /**
     * An empty call leaves the list as it is. Duplicates are kept, so a listener added twice is in
     * the list twice.
     */
    public synchronized void addListeners(final RowSetListener... listeners) {
        if (listeners.length < 1) {
            return;
        }

        final ImmutableList.Builder<RowSetListener> l = ImmutableList.builder();
        l.addAll(this.listeners);
        l.addAll(Arrays.asList(listeners));

        this.listeners = l.build();
    }

    /**
     * Removes only the first equal entry, and replaces the list only when something was actually
     * removed.
     */
    public synchronized void removeListener(final RowSetListener listener) {
        final List<RowSetListener> l = Lists.newArrayList(this.listeners);
        if (l.remove(listener)) {
            this.listeners = ImmutableList.copyOf(l);
        }
    }

}
