package ch.ipi.esv.util.dao.jdbc;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.collection.IPIPredicates;
import ch.ipi.esv.util.type.tabular.KeyedRow;
import ch.ipi.esv.util.type.tabular.TabularData;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

/**
 * Reads Oracle data dictionary views. Each public query passes its own row parser as the handler,
 * so every result row becomes a KeyedRow keyed by that query's column enum.
 */
public class OraclePermissionReader extends JDBCSupport<Function<Iterable<Object>, KeyedRow<?>>, List<KeyedRow<?>>> {

	/**
	 * The constants are declared in the same order as the columns selected by getAllObjects and
	 * getUserObjects.
	 */
	public enum OracleObjectsColumn {
		OWNER,
		OBJECT_TYPE,
		OBJECT_NAME,
		STATUS,
		LAST_DDL_TIME
	}

	public enum OracleTablePrivilegeColumn {
		/**
		 * In case the privilege is granted to a role, the role is stored in this
		 * column. Otherwise this column is <code>null</code>.
		 */
		ROLE,
		OWNER,
		TABLE_NAME,
		/**
		 * Will be <code>null</code> in case the privilege is not granted directly
		 * (i.e. if {@link #ROLE} is not <code>null</code>).
		 */
		GRANTOR,
		PRIVILEGE,
		GRANTABLE,
		/**
		 * Will be <code>null</code> in case the privilege is not granted directly
		 * (i.e. if {@link #ROLE} is not <code>null</code>).
		 */
		HIERARCHY
	}

	public enum OracleSystemPrivilegeColumn {
		/**
		 * In case the privilege is granted to a role, the role is stored in this
		 * column. Otherwise this column is <code>null</code>.
		 */
		ROLE,
		PRIVILEGE,
		ADMIN_OPTION
	}

	/**
	 * Maps each SYS object name to the one privilege the filter below accepts for it.
	 */
	public static final Map<String, String> JBOSS_TM_REQUIRED_PRIVS = ImmutableMap.of(
			"DBA_PENDING_TRANSACTIONS", "SELECT",
			"PENDING_TRANS$", "SELECT",
			"DBA_2PC_PENDING", "SELECT",
			"DBMS_XA", "EXECUTE");

	/**
	 * A row matches only if OWNER is exactly "SYS", TABLE_NAME is a key of JBOSS_TM_REQUIRED_PRIVS
	 * and PRIVILEGE equals the mapped value. For example, SYS.DBMS_XA with SELECT is rejected
	 * because that object requires EXECUTE.
	 */
	private static final Predicate<KeyedRow<OracleTablePrivilegeColumn>> IS_REQUIRED_FOR_JBOSS_TM = new Predicate<KeyedRow<OracleTablePrivilegeColumn>>() {

		@Override
		public boolean apply(final KeyedRow<OracleTablePrivilegeColumn> row) {
			assert row != null;
			final Map<OracleTablePrivilegeColumn, Object> m = row.getValuesByKey();
			if (!"SYS".equals(m.get(OracleTablePrivilegeColumn.OWNER)))
				return false;

			// An unknown or null table name gives null here, and the row is rejected.
			final String reqiredPriv = JBOSS_TM_REQUIRED_PRIVS.get(m.get(OracleTablePrivilegeColumn.TABLE_NAME));
			return reqiredPriv == null ? false : reqiredPriv.equals(m.get(OracleTablePrivilegeColumn.PRIVILEGE));
		}
	};

	/**
	 * The parsers are built once and shared by every instance and every call.
	 */
	private static final Function<Iterable<Object>, KeyedRow<OracleObjectsColumn>> OBJECTS_PARSER = TabularData.createParser(TabularData.defineRow(true, OracleObjectsColumn.values()));
	private static final Function<Iterable<Object>, KeyedRow<OracleTablePrivilegeColumn>> TAB_PRIVS_PARSER = TabularData.createParser(TabularData.defineRow(true, OracleTablePrivilegeColumn.values()));
	private static final Function<Iterable<Object>, KeyedRow<OracleSystemPrivilegeColumn>> SYS_PRIVS_PARSER = TabularData.createParser(TabularData.defineRow(true, OracleSystemPrivilegeColumn.values()));

	public OraclePermissionReader(final DataSource ds) {
		super(ds);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<KeyedRow<?>> handleResultSet(final ResultSet rs, final Function<Iterable<Object>, KeyedRow<?>> handler) throws SQLException {
		return applyRowHandler(rs, handler);
	}

	@SuppressWarnings({
			"unchecked",
	})
	@Nonnull
	private <C extends Enum<?>> List<KeyedRow<C>> queryRows(final Function<Iterable<Object>, KeyedRow<C>> parser, final String query) {
		// The base class is typed with KeyedRow<?>. Because the parser only produces KeyedRow<C>,
		// the result list can be viewed as List<KeyedRow<C>>.
		return Casting.<List<KeyedRow<C>>> cast(query(query, Casting.<Function<Iterable<Object>, KeyedRow<?>>> cast(parser), null));
	}

	/**
	 * Queries the eponymous table returning all objects from all schemas which
	 * are accessible to the user.
	 * 
	 * @return All accessible objects.
	 */
	@Nonnull
	public List<KeyedRow<OracleObjectsColumn>> getAllObjects() {
		return queryRows(
				OBJECTS_PARSER,
				"SELECT OWNER, OBJECT_TYPE, OBJECT_NAME, STATUS, LAST_DDL_TIME FROM ALL_OBJECTS ORDER BY OWNER, OBJECT_TYPE, OBJECT_NAME");
	}

	/**
	 * Queries the eponymous table returning all objects from schema matching the
	 * name of the current user.
	 * 
	 * @return Objects from the own schema.
	 */
	@Nonnull
	public List<KeyedRow<OracleObjectsColumn>> getUserObjects() {
		// USER AS OWNER gives the rows the same column shape as ALL_OBJECTS, so OBJECTS_PARSER can
		// be reused.
		return queryRows(
				OBJECTS_PARSER,
				"SELECT USER AS OWNER, OBJECT_TYPE, OBJECT_NAME, STATUS, LAST_DDL_TIME FROM USER_OBJECTS ORDER BY OBJECT_TYPE, OBJECT_NAME");
	}

	/**
	 * Queries the table privileges powered by {@link #getTablePrivileges()} and
	 * only returns those privileges which are required by the JBoss TM.
	 * 
	 * @return {@link #getTablePrivileges() table} privileges required by the JBoss
	 *         TM.
	 */
	@Nonnull
	public List<KeyedRow<OracleTablePrivilegeColumn>> getGrantedPrivilegesForJBossTransactionManager() {
		// The filtering happens after all table privileges have been loaded.
		return IPIPredicates.selectIntoListNoNullValues(getTablePrivileges(), IS_REQUIRED_FOR_JBOSS_TM);
	}

	/**
	 * Queries privileges granted to the current user (directly or indirectly via
	 * roles) on schema tables.
	 * 
	 * @return Table privileges granted to the current user.
	 */
	@Nonnull
	public List<KeyedRow<OracleTablePrivilegeColumn>> getTablePrivileges() {
		// Direct grants have a null ROLE. Role grants have a null GRANTOR and HIERARCHY. UNION ALL
		// keeps a privilege twice if it is granted both directly and through a role. Oracle sorts
		// NULL last in ascending order, so direct grants come after all role grants.
		return queryRows(
				TAB_PRIVS_PARSER,
				"SELECT * FROM" +
						" (SELECT NULL AS ROLE, OWNER, TABLE_NAME, GRANTOR, PRIVILEGE, GRANTABLE, HIERARCHY FROM USER_TAB_PRIVS WHERE GRANTEE=USER" +
						" UNION ALL" +
						" SELECT ROLE, OWNER, TABLE_NAME, NULL AS GRANTOR, PRIVILEGE, GRANTABLE, NULL AS HIERARCHY FROM ROLE_TAB_PRIVS WHERE ROLE IN (SELECT GRANTED_ROLE FROM USER_ROLE_PRIVS WHERE USERNAME=USER))" +
						" ORDER BY ROLE, OWNER, TABLE_NAME, PRIVILEGE");
	}

	/**
	 * Queries all privileges granted to the user (directly or indirectly via
	 * roles).
	 * 
	 * @return All system privileges granted to the user.
	 */
	@Nonnull
	public List<KeyedRow<OracleSystemPrivilegeColumn>> getSystemPrivileges() {
		// Direct grants have a null ROLE and, as in getTablePrivileges, sort after the role
		// grants. UNION ALL keeps duplicates.
		return queryRows(
				SYS_PRIVS_PARSER,
				"SELECT * FROM" +
						" ( SELECT NULL AS ROLE, PRIVILEGE, ADMIN_OPTION FROM USER_SYS_PRIVS WHERE USERNAME=USER" +
						" UNION ALL" +
						" SELECT ROLE, PRIVILEGE, ADMIN_OPTION" +
						"  FROM ROLE_SYS_PRIVS WHERE ROLE IN (SELECT GRANTED_ROLE FROM USER_ROLE_PRIVS WHERE USERNAME=USER))" +
						" ORDER BY ROLE, PRIVILEGE");
	}
}
