/*
 * Maps one entity onto several database facets, each with its own SELECT, INSERT and DELETE
 * statements, and reads, creates or deletes the entity by running those statements facet by facet.
 * A mutable Context map carries the facet values. Read fills it from each facet's result set
 * handler and then hands it to the entity builder. Create fills it from the facet extractor and
 * inserts each value in batches. Delete runs each facet's DELETE. Config collects statements,
 * parameter builders, handlers and cardinalities, and the constructors copy them into immutable
 * maps, so later changes to a Config do not reach a built DAO.
 */
package ch.ipi.esv.util.dao;

import ch.ipi.esv.util.bo.base.jpa.Identified;
import ch.ipi.esv.util.dao.jdbc.JDBCSupport;
import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.collection.Fun;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuple4;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;
import javax.sql.rowset.RowSetFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * E is the entity, P its id, F the facet key and C the context; the handler value given to the
 * base class is the pair (facet, context), so every result set comes back to handleResultSet with
 * both.
 */
public abstract class GenericJDBCDAO<E extends Identified<P>,
									P extends Serializable,
									F,
									C extends GenericJDBCDAO.Context<F>>
				extends AbstractJDBCDAO<E, P, Tuple2<F, C>, C> {

	public static enum StatementType { SELECT, INSERT, DELETE }
	/**
	 * Negative indices passed to parameter builders: INDEX_NONE for plain select and delete calls,
	 * INDEX_NULL when insert data is null, INDEX_EMPTY when it is an empty iterable; real values
	 * are numbered from 0.
	 */
	public static final int INDEX_EMPTY = -1, INDEX_NULL = -2, INDEX_NONE = -3;

	private static final Logger LOG = LoggerFactory.getLogger(GenericJDBCDAO.class);

	private static final boolean VERBOSE = Tunables.getVerbose(GenericJDBCDAO.class, false);
	/**
	 * Number of rows per executeBatch call unless tuned; must be positive, since
	 * Iterables.partition rejects zero.
	 */
	private static final int BATCH_SIZE = Tunables.getInteger(GenericJDBCDAO.class, "batch_size", 128);

	/**
	 * Canonicalizes a range over the integers, e.g. closed [1..1] becomes [1..2), so configured
	 * and default ranges have one form.
	 */
	private static final Function<Range<Integer>, Range<Integer>> CANONICAL_RANGE =
										Fun.fn("com.google.common.collect.Range::canonical", DiscreteDomain.integers());
	/**
	 * Zero or more values, [0..+∞), used for facets with no configured cardinality.
	 */
	private static final Range<Integer> DEFAULT_CARDINALITY = CANONICAL_RANGE.apply(Range.atLeast(0));

	@SuppressWarnings("rawtypes")
	private static final Function<Object, Object> FIRST = new Function<Object, Object>() {
		@Override
		public Object apply(final Object s) {
			return s instanceof Iterable ? Iterables.getFirst((Iterable) s, null) : s;
		}
	};

	private final Function<? super C, ? extends E> entityBuilder;
	private final Function<? super E, ? extends Map<F, ?>> facetExtractor;
	private final Map<F, Range<Integer>> cardinalities;

	/**
	 * Keyed by the (facet, statement type) pair built by conf; an absent entry means that
	 * statement is skipped.
	 */
	private final Map<Tuple2<F, StatementType>, String> sql;
	private final Map<Tuple2<F, StatementType>, Function<? super Tuple4<P, C, Integer, ?>, Object[]>> paramBuilder;
	/**
	 * Besides mapping result sets, its key set is the default facet list for both read and delete,
	 * in Config registration order.
	 */
	private final Map<F, Function<? super ResultSet, ?>> resultSetHandler;


	/**
	 * Throws NullPointerException naming the missing part if the Config has no builder or
	 * extractor.
	 */
	public GenericJDBCDAO(final DataSource ds, final Config<E, P, F, C> config) {
		super(ds);
		this.entityBuilder = Objects.requireNonNull(config.entityBuilder, "entityBuilder");
		this.facetExtractor = Objects.requireNonNull(config.facetExtractor, "facetExtractor");

		this.cardinalities = sanitizeCardinalities(config.cardinalities);

		this.sql = ImmutableMap.copyOf(config.sql);
		this.resultSetHandler = ImmutableMap.copyOf(config.resultSetHandler);
		this.paramBuilder = ImmutableMap.copyOf(config.paramBuilder);
	}


	/**
	 * Same as the other constructor, but passes an optional RowSetFactory on to the base class.
	 */
	public GenericJDBCDAO(final DataSource ds, final Optional<RowSetFactory> rsf, final Config<E, P, F, C> config) {
		super(ds, rsf);
		this.entityBuilder = Objects.requireNonNull(config.entityBuilder, "entityBuilder");
		this.facetExtractor = Objects.requireNonNull(config.facetExtractor, "facetExtractor");

		this.cardinalities = sanitizeCardinalities(config.cardinalities);

		this.sql = ImmutableMap.copyOf(config.sql);
		this.resultSetHandler = ImmutableMap.copyOf(config.resultSetHandler);
		this.paramBuilder = ImmutableMap.copyOf(config.paramBuilder);
	}


	private static <F> Map<F, Range<Integer>> sanitizeCardinalities(final Map<F, Range<Integer>> cardinalities) {
		// Canonicalizes every configured range once, so cardinality() never returns a configured
		// range in non-canonical form.
		return ImmutableMap.copyOf(Maps.transformValues(cardinalities, CANONICAL_RANGE));
	}



	@SuppressWarnings("unchecked")
	public static <T> Function<Object, T> first() {
		return Casting.cast(FIRST);
	}


	@Nonnull
	protected Range<Integer> cardinality(final F facet) {
		final Range<Integer> c = this.cardinalities.get(facet);
		// The default is canonicalized here as well, because a subclass may override
		// getDefaultCardinality with a non-canonical range.
		return c == null ? this.getDefaultCardinality().canonical(DiscreteDomain.integers()) : c;
	}

	@Nonnull
	protected Range<Integer> getDefaultCardinality() {
		return DEFAULT_CARDINALITY;
	}

	@Nonnull
	protected <V> Map<F, V> createFacetMap() {
		return Maps.<F,V>newHashMap();
	}

	@Nonnull
	protected abstract C emptyContext();


	@Nonnull
	private Tuple2<F, StatementType> conf(final F facet, final StatementType type) {
		return Tuples.pair(facet, type);
	}


	@Nonnull
	protected Optional<String> findStatement(final F facet, final StatementType type) {
		return Optional.fromNullable(sql.get(conf(facet, type)));
	}


	@Nonnull
	protected <V> Optional<Function<? super Tuple4<P, C, Integer, V>, Object[]>> findParamBuilder(
					final F facet, final StatementType type) {
		return Optional.<Function<? super Tuple4<P, C, Integer, V>, Object[]>>fromNullable(paramBuilder.get(conf(facet, type)));
	}

	@Nonnull
	protected <V> Optional<Object[]> prepareParams(final F facet, final StatementType type, final P id, final C context) {
		return this.prepareIndexedParams(facet, type, id, context, INDEX_NONE, null);
	}


	@Nonnull
	protected <V> Optional<Object[]> prepareIndexedParams(
				final F facet, final StatementType type, final P id, final C context, final Integer index, @Nullable final V value) {
		final Optional<Function<? super Tuple4<P, C, Integer, V>, Object[]>> b = findParamBuilder(facet, type);
		if(!b.isPresent())	return Optional.absent();
		return Optional.fromNullable(b.get().apply(paramBuilderArgument(id, context, index, value)));
	}


	@Nonnull
	private <V> Tuple4<P, C, Integer, V> paramBuilderArgument(final P id, final C context, final Integer index, @Nullable final V value) {
		return Tuples.quadruple(id, context, index, value);
	}



	@Nonnull
	protected <T> Optional<Function<? super ResultSet, T>> findFacetResultSetHandler(final F facet) {
		// The handler is cast unchecked to the caller's T.
		final Function<? super ResultSet, T> h = Casting.cast(resultSetHandler.get(facet));
		return Optional.fromNullable(h);
	}


	@Nonnull
	protected Tuple2<F, C> handler(final F facet, final C ctxt) {
		return Tuples.pair(facet, ctxt);
	}



	@CheckForNull
	protected E buildEntity(final C ctxt) {
		return this.entityBuilder.apply(ctxt);
	}


	@Nonnull
	protected Map<F, ?> extractFacets(final E entity) {
		return Objects.requireNonNull(this.facetExtractor.apply(entity));
	}



	@Override
	protected void fillStatement(final PreparedStatement stmt, @Nullable final Object[] params) throws SQLException {
		if(VERBOSE) LOG.debug("params {}", params == null ? null
											: Iterables.transform(Arrays.<Object>asList(params),
																					Tuples.pairBuilder(Fun.<Object>identity(), Fun.nullsafe(Fun.fn("Object::getClass")))));
		super.fillStatement(stmt, params);
	}



	@Override
	public E read(final P id) {
		final C ctxt = prepareReadContext(id);
		for(final F f : facetsForSelect(ctxt))
			selectFacetData(f, ctxt, id);
		return buildEntity(ctxt);
	}


	@Nonnull
	protected C prepareReadContext(final P id) {
		return emptyContext();
	}


	@Nonnull
	protected Iterable<F> facetsForSelect(final C ctxt) {
		return resultSetHandler.keySet();
	}


	protected void selectFacetData(final F facet, final C ctxt, final P id) {
		final Optional<String> stmt = this.findStatement(facet, StatementType.SELECT);
		final Optional<Object[]> params = this.prepareParams(facet, StatementType.SELECT, id, ctxt);
		if(stmt.isPresent() && params.isPresent()) {
			if(VERBOSE) LOG.debug("select {} (id={}): {}", facet, id, params.get());
			// The query's return value is ignored; results reach ctxt because handleResultSet
			// writes into the context carried in the handler pair.
			query(stmt.get(), handler(facet, ctxt), params.get());
		}
	}


	@Override
	protected C handleResultSet(final ResultSet rs, final Tuple2<F, C> handler) throws SQLException {
		return handleFacetResultSet(handler.getSecond(), handler.getFirst(), rs);
	}


	@SuppressWarnings("unchecked")
	@Nonnull
	protected C handleFacetResultSet(final C ctxt, final F facet, final ResultSet rs) throws SQLException {
		final Optional<Function<? super ResultSet, Object>> handler = findFacetResultSetHandler(facet);
		// With no handler for the facet, the result set is not read and ctxt is returned
		// unchanged.
		return handler.isPresent() ? handleFacetResult(ctxt, facet, handler.get().apply(rs)) : ctxt;
	}


	@SuppressWarnings("unchecked")
	@Nonnull
	protected C handleFacetResult(final C ctxt, final F facet, @Nullable final Object result) {
		if(VERBOSE) LOG.debug("handle {}={}", facet, result);
		// For a scalar cardinality a collection result is reduced to its first element, e.g. [42]
		// stores 42 and [] stores null; other facets store the result as given.
		ctxt.put(facet, isScalar(cardinality(facet)) ? FIRST.apply(result) : result);
		return ctxt;
	}



	@Override
	public E create(final E entity) {
		// Returns the same entity instance it was given; getOrCreateID supplies the id used by
		// every INSERT parameter builder.
		final P id = this.getOrCreateID(entity);

		final C ctxt = prepareCreateContext(id, entity);
		for(final F f : facetsForInsert(ctxt))
			insertFacetData(f, ctxt, id, ctxt.lookup(f));
		return entity;
	}


	@Nonnull
	protected C prepareCreateContext(final P id, final E entity) {
		final C ctxt = emptyContext();
		ctxt.putAll(extractFacets(entity));
		return ctxt;
	}


	@Nonnull
	protected Iterable<F> facetsForInsert(final C ctxt) {
		// Every facet in the extracted map is inserted, including facets mapped to null; a facet
		// left out of the map gets no INSERT at all.
		return ctxt.keySet();
	}


	protected void insertFacetData(final F facet, final C ctxt, final P id, final Optional<Object> data) {
		final Object d = data.orNull();
		final Range<Integer> card = this.cardinality(facet);
		final boolean nullable = isNullable(card);

		// A scalar facet inserts its value as one row. A non-scalar facet inserts each element of
		// an iterable, wraps a single non-iterable value into a one-element list, e.g. "x" becomes
		// ["x"], and passes null through unchanged.
		if(this.isScalar(card)) insertScalarFacetData(facet, ctxt, id, nullable, d);
		else {
			final boolean isIterable = d instanceof Iterable;
			final Iterable<Object> i =
					isIterable ? Casting.<Iterable<Object>>cast(d) : d == null ? null : Collections.<Object>singletonList(d);
			insertNonScalarFacetData(facet, ctxt, id, nullable, i);
		}
	}


	protected void insertScalarFacetData(final F facet, final C ctxt, final P id, final boolean nullable, @Nullable final Object data) {
		// A null value stays null, so insertFacetRows writes one null row with INDEX_NULL.
		insertFacetRows(facet, ctxt, id, data == null ? null : Collections.singletonList(data));
	}


	protected void insertNonScalarFacetData(final F facet, final C ctxt, final P id, final boolean nullable, @Nullable final Iterable<Object> data) {
		insertFacetRows(facet, ctxt, id, data);
	}


	protected void insertFacetRows(final F facet, final C ctxt, final P id, @Nullable final Iterable<Object> data) {
		// With [a, b, c] three rows get indices 0, 1 and 2; [] gives one null row with INDEX_EMPTY
		// and null gives one with INDEX_NULL, so the parameter builder can tell the two apart.
		final int startIndex = determineFacetBatchStartIndex(data);

		// null or empty data is inserted as a single null row with a negative index
		final Iterable<Object> d = startIndex < 0 ? Collections.singletonList((Object) null) : data;

		if(VERBOSE) LOG.debug("insert {} (id={}, start={}): {}", facet, id, startIndex, d);
		this.executeIndexedFacetBatch(facet, StatementType.INSERT, ctxt, id, startIndex, Objects.requireNonNull(d));
	}


	private int determineFacetBatchStartIndex(@Nullable final Iterable<?> data) {
		if(data == null) return INDEX_NULL;
		if(Iterables.isEmpty(data)) return INDEX_EMPTY;
		return 0;
	}



	@Override
	public int deleteByID(final P id) {
		final C ctxt = prepareDeleteContext(id);
		for(final F f : facetsForDelete(ctxt))
			deleteFacetData(f, ctxt, id);
		return 1;
	}


	@Nonnull
	protected C prepareDeleteContext(final P id) {
		return emptyContext();
	}


	@Nonnull
	protected Iterable<F> facetsForDelete(final C ctxt) {
		return resultSetHandler.keySet();
	}


	protected void deleteFacetData(final F facet, final C ctxt, final P id) {
		final Optional<String> stmt = this.findStatement(facet, StatementType.DELETE);
		final Optional<Object[]> params = this.prepareParams(facet, StatementType.DELETE, id, ctxt);
		if(stmt.isPresent() && params.isPresent()) {
			if(VERBOSE) LOG.debug("delete {} (id={}): {}", facet, id, params.get());
			// The result of execute is ignored.
			this.execute(stmt.get(), this.handler(facet, ctxt), params.get());
		}
	}



	@Nonnegative
	protected int getBatchSize(final F facet, final StatementType type) {
		return BATCH_SIZE;
	}

	protected int expectedUpdateCount(final F facet, final StatementType type) {
		// Passed on to executeBatch for every partition of this facet and statement type.
		return EXPECTED_UPDATE_COUNT_NO_CHECK;
	}


	protected void executeIndexedFacetBatch(
										final F facet,
										final StatementType type,
										final C ctxt,
										final P id,
										final int startIndex,
										final Iterable<Object> data) {

		// Nothing runs if no statement is configured for this facet and type.
		final Optional<String> stmt = this.findStatement(facet, type);
		if(!stmt.isPresent()) return;

		final String batchStmt = stmt.get();
		final int batchSize = this.getBatchSize(facet, type);
		final int expectedUpdateCount = this.expectedUpdateCount(facet, type);

		final Tuple2<F, C> handle = this.handler(facet, ctxt);

		// offset grows by each partition's size, so indices continue across batches: with 128 per
		// batch and 300 values, partitions of 128, 128 and 44 start at 0, 128 and 256. A negative
		// start index reaches the single null row unchanged.
		int offset = startIndex;
		for(final List<Object> partition : Iterables.partition(data, batchSize)) {
			executeBatch(batchStmt,
					handle,
					batchSize,
					expectedUpdateCount,
					this.prepareFacetBatchParams(facet, type, ctxt, id, offset, partition));
			offset += partition.size();
		}
	}


	@Nonnull
	protected List<Object[]> prepareFacetBatchParams(
				final F facet, final StatementType type, final C ctxt, final P id, final int offset, final List<Object> values) {
		final List<Object[]> params = Lists.newArrayListWithCapacity(values.size());
		// A row whose builder is missing or returns null is dropped but still uses up its index,
		// so the rest keep their positions; the list may be shorter than values, or empty.
		int idx = offset;
		for(final Object value : values) {
			final Optional<Object[]> p = prepareIndexedParams(facet, type, id, ctxt, Integer.valueOf(idx), value);
			if(p.isPresent()) params.add(p.get());
			++idx;
		}
		return params;
	}


	// --------------------------------------------------------------------------
	public static class Context<F> extends ForwardingMap<F, Object> {

		private final Map<F, Object> delegate;

		public Context(final Map<F, Object> delegate) {
			this.delegate = delegate;
		}

		@Override
		protected Map<F, Object> delegate() {
			return this.delegate;
		}

		@Nonnull
		public <V> Optional<V> lookup(final F facet) {
			return Optional.fromNullable(Casting.<V>cast(get(facet)));
		}
	}


	// --------------------------------------------------------------------------
	@Nonnull
	public static <E extends Identified<P>, P extends Serializable, F, C extends Context<F>>
				Config<E, P, F, C> configure() {
		return new Config<>();
	}

	// --------------------------------------------------------------------------
	public static class Config<E extends Identified<P>, P extends Serializable, F, C extends Context<F>> {

		private Function<? super C, ? extends	E>					entityBuilder;
		private Function<? super E, ? extends Map<F, ?>>			facetExtractor;

		/**
		 * Insertion order is kept here and survives ImmutableMap.copyOf, so registration order
		 * becomes the facet order of read and delete.
		 */
		private final Map<F, Range<Integer>>						cardinalities = Maps.newLinkedHashMap();
		private final Map<Tuple2<F, StatementType>, String>			sql = Maps.newLinkedHashMap();

		private final Map<F, Function<? super ResultSet, ?>>		resultSetHandler = Maps.newLinkedHashMap();
		private final Map<Tuple2<F, StatementType>,
												Function<? super Tuple4<P, C, Integer, ?>, Object[]>>	paramBuilder =
										Maps.newLinkedHashMap();


		@Nonnull
		public Config<E, P, F, C> withCardinality(final F facet, final Range<Integer> cardinality) {
			this.cardinalities.put(facet, cardinality);
			return this;
		}


		@Nonnull
		public Config<E, P, F, C> withBuilder(final Function<? super C, ? extends E> entityBuilder) {
			this.entityBuilder = entityBuilder;
			return this;
		}



		@Nonnull
		public Config<E, P, F, C> withExtractor(final Function<? super E, ? extends Map<F, ?>> facetExtractor) {
			this.facetExtractor = facetExtractor;
			return this;
		}



		@Nonnull
		public Config<E, P, F, C> withSQL(
				final F facet,
				final StatementType type,
				final String statement,
				final Function<? super Tuple4<P, C, Integer, ?>, Object[]> paramBuilder) {
			// Registers the statement and its parameter builder under the same (facet, type) key.
			return this.withSQL(facet, type, statement).withParamBuilder(facet, type, paramBuilder);
		}


		@Nonnull
		public Config<E, P, F, C> withSelect(
						final F facet,
						final String statement,
						final Function<? super Tuple4<P, C, Integer, ?>, Object[]> paramBuilder,
						final Function<? super List<?>, ?> rowHandler) {
			final StatementType type = StatementType.SELECT;
			// Registers everything a facet needs for read: its SELECT, that statement's parameter
			// builder and the row handler.
			return this.withSQL(facet, type, statement).withParamBuilder(facet, type, paramBuilder).withRowHandler(facet, rowHandler);
		}


		@Nonnull
		public Config<E, P, F, C> withSQL(final F facet, final StatementType type, final String statement) {
			// A later statement for the same facet and type replaces the earlier one.
			this.sql.put(conf(facet, type), statement);
			return this;
		}


		@Nonnull
		public Config<E, P, F, C> withRowHandler(final F facet, final Function<? super List<?>, ?> handler) {
			// JDBCSupport.asResultSetHandler adapts the row function into a result set handler.
			return withHandler(facet, JDBCSupport.asResultSetHandler(handler));
		}

		@Nonnull
		public Config<E, P, F, C> withHandler(final F facet, final Function<ResultSet, ?> handler) {
			this.resultSetHandler.put(facet, handler);
			return this;
		}


		@Nonnull
		public Config<E, P, F, C> withParamBuilder(
							final F facet,
							final StatementType type,
							final Function<? super Tuple4<P, C, Integer, ?>, Object[]> builder) {
			this.paramBuilder.put(conf(facet, type), builder);
			return this;
		}


		@Nonnull
		private Tuple2<F, StatementType> conf(final F facet, final StatementType type) {
			return Tuples.pair(facet, type);
		}


		@Nonnull
		public ParamBuilder id() {
			return new ParamBuilder() {
				@Override
				protected Object[] build(final P id, final C context, final Integer index, @Nullable final Object value) {
					return params(id);
				}
			};
		}


		@Nonnull
		public ParamBuilder value() {
			return new ParamBuilder() {
				@Override
				protected Object[] build(final P id, final C context, final Integer index, @Nullable final Object value) {
					return params(value);
				}
			};
		}


		/**
		 * Inner class, so it uses the enclosing Config's P and C; apply unpacks the (id, context,
		 * index, value) tuple into build.
		 */
		public abstract class ParamBuilder implements Function<Tuple4<P, C, Integer, ?>, Object[]> {

			@Override
			public Object[] apply(final Tuple4<P, C, Integer, ?> tuple) {
				assert tuple != null;
				return build(tuple.getFirst(), tuple.getSecond(), tuple.getThird(), tuple.getFourth());
			}

			protected abstract Object[] build(P id, C context, Integer index, @Nullable Object value);

			/**
			 * Returns the varargs array itself, so one Object argument, even null, yields a
			 * one-element array.
			 */
			protected Object[] params(final Object... params) {
				return params;
			}
		}
	}

}
