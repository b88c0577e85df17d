/*
 * Data access for FormData entities keyed by String, built on a generic DAO base. The
 * criteria-based find starts from a query that selects form ids ordered by modification date. It
 * adds optional state and email restrictions plus a fixed key-value restriction, then passes the
 * built query to the base class for results. Map-entry restrictions join the entity's values map
 * and compare the key and a normalised value.
 */
package ch.ipi.hello.impl.a;

import ch.ipi.esv.util.dao.AbstractDAO;
import ch.ipi.esv.util.type.Either;
import ch.ipi.esv.util.type.collection.NestedList;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.hello.impl.a.bo.FormData;

import com.google.common.collect.Lists;
import com.google.common.io.CharSource;

import java.util.List;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Example of a simple dao. */
public class FormDAO extends AbstractDAO<FormData, String> {
  private static final Logger LOG = LoggerFactory.getLogger(FormDAO.class);

  @Inject public FormDAO(EntityManager entityManager) {
    super(entityManager, FormData.class);
  }

  @Override public String getEntityName() {
    return "FORM";
  }

  /**
   * Parses the filter expressions and logs them.
   *
   * @param filters a list of filter expressions
   * @return currently always an empty list
   */
  public List<FormData> find(List<String> filters) {
    // Only parsed nested lists are kept; plain string results from the parser are dropped.
    List<NestedList.NestedStringList> expr = Lists.newArrayList();
    for (String filter : filters) {
      for (Either<NestedList.NestedStringList, String> criteriaOrString :
              NestedList.NestedStringList.parseSymbolsAndQuotedStrings('(', ')', CharSource.wrap(filter))) {
        if (criteriaOrString.isLeft()) {
          expr.add(criteriaOrString.getLeftValue().get());
        }
      }
    }
    LOG.debug("expr: {}", expr);
    return Lists.newArrayList();
  }

  /**
   * Creates a criteria query which will select FormData id and order by latestModificationDate.
   *
   * @return query support instance
   */
  protected CriteriaQuerySupport<FormData, String> idCriteriaQuerySupport() {
    CriteriaQuerySupport<FormData, String> cqs =
            new CriteriaQuerySupport<>(getEntityManager(), String.class);
    return cqs
            .root(FormData.class)
            .selectFromRoot("id")
            .orderByRoot("latestModificationDate");
  }

  /**
   * Finds the forms matching the filter.
   *
   * @param state matching state
   * @param email contact email
   * @return a list of forms matching the filter
   */
  public List<FormData> find(@Nullable String state, @Nullable String email) {
    // The query's result type is String, the id column, and getResults receives that query
    // unchanged.
    CriteriaQuerySupport<FormData, String> cq = idCriteriaQuerySupport();
    // A null state or email yields a null predicate, which addRestriction skips, so each of these
    // filters is optional.
    cq.addRestriction(stateRestriction(cq, state));
    cq.addRestriction(emailRestriction(cq, email));
    // Always applied: "  V1 " is trimmed and upper-cased to "V1" and matched against
    // UPPER(TRIM(value)) of the k1 entry, so a stored "v1" matches.
    cq.addRestriction(valuesEntryRestriction(cq, "k1", "  V1 ", true, true));
    return getResults(cq.build());
  }

  @CheckForNull private Predicate stateRestriction(CriteriaQuerySupport<FormData, String> cq,
          @Nullable String state) {
    if (state == null) {
      return null;
    }
    CriteriaBuilder cb = cq.cb;
    Expression<String> expectedState = cb.literal(state);
    Expression<String> s = cq.navigateFromRoot("state");
    // Exact comparison, with none of the trimming or case folding applied to map values.
    return cb.equal(s, expectedState);
  }

  @CheckForNull private Predicate emailRestriction(CriteriaQuerySupport<FormData, String> cq,
          @Nullable String email) {
    return email == null ? null : valuesEntryRestriction(cq, "kontakt_email", email, true, true);
  }

  @Nonnull private Predicate valuesEntryRestriction(CriteriaQuerySupport<FormData, String> cq,
          String key, String value, boolean trim, boolean upper) {
    CriteriaBuilder cb = cq.cb;
    // Each call joins values afresh, so in find the email and k1 restrictions may be met by
    // different entries of the same map.
    final Tuple2<Path<String>, Path<String>> kv = cq.joinKeyValueFromRoot("values", JoinType.INNER);
    Expression<String> k = kv.getFirst();
    Expression<String> v = kv.getSecond();
    String expectedValue = value;
    if (trim) {
      expectedValue = expectedValue.trim();
      // Both sides get the same treatment: Java trims the literal and SQL trims the column.
      v = cb.trim(v);
    }
    if (upper) {
      expectedValue = expectedValue.toUpperCase(Locale.ENGLISH);
      v = cb.upper(v);
    }
    // Both conditions must hold on the same joined entry: its key equals key and its normalised
    // value equals the normalised argument.
    return cb.and(
        cb.equal(cb.literal(key), k),
        cb.equal(cb.literal(expectedValue), v));
  }
}
