/*
 * Wraps a JPA criteria query with root entity type E and result type R. Selections, restrictions
 * and orderings are collected in lists and only written into the query by build. Callers must call
 * root first, because getRoot and every *FromRoot helper throw until it is set. The fluent methods
 * then add paths, joins and predicates, all sharing the public CriteriaBuilder and the single
 * CriteriaQuery. build fills that same query object and hands it to the EntityManager for a
 * TypedQuery.
 */
package ch.ipi.hello.impl.a;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.builder.Builder;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CollectionJoin;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.ListJoin;
import javax.persistence.criteria.MapJoin;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.SetJoin;
import javax.persistence.criteria.Subquery;

public class CriteriaQuerySupport<E, R> implements Builder<TypedQuery<R>> {
  // === Fields ===
  public final CriteriaBuilder cb;
  private final EntityManager em;
  /**
   * One mutable query per instance; build, subquery and every join or root call work on this
   * object, so later calls also change a query that was already built.
   */
  private final CriteriaQuery<R> query;
  /**
   * Kept in insertion order, which becomes the column order of a multiselect; the orderings list's
   * order likewise becomes the sort priority.
   */
  private final List<Selection<?>> selections = Lists.newArrayList();
  private final List<Predicate> restrictions = Lists.newArrayList();
  private final List<Order> orderings = Lists.newArrayList();
  /**
   * Null until root is called.
   */
  @CheckForNull private Root<E> root;

  public CriteriaQuerySupport(EntityManager em, Class<R> resultClass) {
    super();
    this.em = em;
    this.cb = em.getCriteriaBuilder();
    this.query = this.cb.createQuery(resultClass);
  }

  /**
   * Steps run innermost first: selections, then where, then order by. Each step writes into the
   * shared query, so calling build twice reapplies the same lists and yields the same settings.
   */
  @Override public TypedQuery<R> build() {
    return createQuery(
            this.em,
            applyOrderings(
                    applyRestrictions(
                            applySelections(this.query, this.selections),
                            this.restrictions),
                    this.orderings));
  }

  @Nonnull protected TypedQuery<R> createQuery(EntityManager em, CriteriaQuery<R> query) {
    return em.createQuery(query);
  }

  @Nonnull protected CriteriaQuery<R> applySelections(CriteriaQuery<R> query, List<Selection<?>> selections) {
    int selectionCount = selections.size();
    // A build with no selection fails here instead of running a query with nothing selected.
    if (selectionCount == 0) {
      throw new IllegalStateException("no selections have been specified");
    } else if (selectionCount > 1) {
      // With two or more selections, JPA turns them into a Tuple, an Object[] or a constructor
      // call on R, depending on R.
      query.multiselect(selections);
    } else {
      // noinspection unchecked
      query.select((Selection<? extends R>) Casting.cast(selections.get(0)));
    }
    return query;
  }

  @Nonnull protected CriteriaQuery<R> applyRestrictions(CriteriaQuery<R> query, List<Predicate> restrictions) {
    // JPA joins the array of predicates with AND; an empty list leaves the query's where clause as
    // it was.
    return restrictions.isEmpty() ? query : query.where(Iterables.toArray(restrictions, Predicate.class));
  }

  @Nonnull protected CriteriaQuery<R> applyOrderings(CriteriaQuery<R> query, List<Order> orderings) {
    // orderBy replaces any earlier ordering of the query with this whole list.
    return orderings.isEmpty() ? query : query.orderBy(orderings);
  }

  @Nonnull public <U> Subquery<U> subquery(Class<U> type) {
    return this.query.subquery(type);
  }

  @Nonnull public CriteriaQuery<R> getQuery() {
    return this.query;
  }

  @Nonnull public Root<E> getRoot() {
    Root<E> r = this.root;
    if (r == null) {
      throw new IllegalStateException("query root is not initialized");
    }
    return r;
  }

  @Nonnull public CriteriaQuerySupport<E, R> root(Class<E> entityClass) {
    // Each call adds another root to the FROM clause through from; the field keeps only the latest
    // one.
    this.root = this.query.from(entityClass);
    return this;
  }

  @Nonnull public <Y> Path<Y> navigateFromRoot(String rootAttributeName, String... moreNavigationSteps) {
    return navigate(getRoot(), rootAttributeName, moreNavigationSteps);
  }

  @Nonnull public static <Y> Path<Y> navigate(Path<?> start, String firstStep, String... moreSteps) {
    Path<?> result = start;
    // Lists.asList guarantees at least one step; for example, navigate(root, "a", "b") yields
    // root.get("a").get("b").
    for (String step : Lists.asList(firstStep, moreSteps)) {
      result = result.get(step);
    }
    // noinspection unchecked
    return (Path<Y>) Casting.cast(result);
  }

  @Nonnull public <J> Join<E, J> joinFromRoot(String attributeName, JoinType joinType) {
    return getRoot().join(attributeName, joinType);
  }

  @Nonnull public <J> CollectionJoin<E, J> joinCollectionFromRoot(String attributeName, JoinType joinType) {
    return getRoot().joinCollection(attributeName, joinType);
  }

  @Nonnull public <J> SetJoin<E, J> joinSetFromRoot(String attributeName, JoinType joinType) {
    return getRoot().joinSet(attributeName, joinType);
  }

  @Nonnull public <J> ListJoin<E, J> joinListFromRoot(String attributeName, JoinType joinType) {
    return getRoot().joinList(attributeName, joinType);
  }

  @Nonnull public <K, V> MapJoin<E, K, V> joinMapFromRoot(String attributeName, JoinType joinType) {
    return getRoot().joinMap(attributeName, joinType);
  }

  /** Joins the root's map given as attribute and returns the key path followed by the value path. */
  @Nonnull public <K, V> Tuple2<Path<K>, Path<V>> joinKeyValueFromRoot(String attributeName, JoinType joinType) {
    // Each call creates a new join, so two calls on the same attribute give two independent joins
    // whose rows are matched separately.
    final MapJoin<E, K, V> mj = joinMapFromRoot(attributeName, joinType);
    return Tuples.pair(mj.key(), mj.value());
  }

  @Nonnull public CriteriaQuerySupport<E, R> selectRoot() {
    return addSelection(getRoot());
  }

  @Nonnull public CriteriaQuerySupport<E, R> selectFromRoot(String... attributeNames) {
    return selectFromPath(getRoot(), attributeNames);
  }

  @Nonnull public CriteriaQuerySupport<E, R> selectFromPath(Path<?> p, String... attributeNames) {
    for (String attributeName : attributeNames) {
      addSelection(p.get(attributeName));
    }
    return this;
  }

  @Nonnull public CriteriaQuerySupport<E, R> addSelection(@Nullable Selection<?> selection) {
    if (selection != null) {
      this.selections.add(selection);
    }
    return this;
  }

  @Nonnull public CriteriaQuerySupport<E, R> addRestriction(@Nullable Predicate restriction) {
    // Null is skipped, so helpers that return null for an absent filter can be passed straight in.
    if (restriction != null) {
      this.restrictions.add(restriction);
    }
    return this;
  }

  @Nonnull public CriteriaQuerySupport<E, R> distinct() {
    this.query.distinct(true);
    return this;
  }

  @Nonnull public CriteriaQuerySupport<E, R> orderByRoot(String... attributeNames) {
    return orderByPath(getRoot(), attributeNames);
  }

  @Nonnull public CriteriaQuerySupport<E, R> orderByPath(Path<?> p, String... attributeNames) {
    for (String attributeName : attributeNames) {
      // Sorting is always ascending, and the order of the names sets the sort priority.
      addOrdering(this.cb.asc(p.get(attributeName)));
    }
    return this;
  }

  @Nonnull public CriteriaQuerySupport<E, R> addOrdering(@Nullable javax.persistence.criteria.Order ordering) {
    if (ordering != null) {
      this.orderings.add(ordering);
    }
    return this;
  }
}
