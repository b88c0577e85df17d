/*
 * Static JMX helpers that turn strings into ObjectNames, pick an MBean server, look up registered
 * MBeans by name or pattern, read their attributes and invoke their operations. The checked JMX
 * exceptions these calls meet are rethrown unchecked through Throwables.propagate. Lookups return
 * ObjectInstances, and the reading helpers take them back together with the server they came from.
 * Operation describes a server operation by name and parameter type signature. MBeanHelper binds
 * one server and one instance, so callers can read attributes and call operations without passing
 * both each time.
 */
package ch.ipi.esv.util.type.invoke;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.PrettyPrintObject;
import ch.ipi.esv.util.type.ReflectiveEqualityObject;
import ch.ipi.esv.util.type.StringNamed;
import ch.ipi.esv.util.type.annotation.computation.Lazy;
import ch.ipi.esv.util.type.collection.Fun;
import ch.ipi.esv.util.type.collection.IPIIterables;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.BadAttributeValueExpException;
import javax.management.BadBinaryOpValueExpException;
import javax.management.BadStringOperationException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidApplicationException;
import javax.management.MBeanException;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public class MBeans {

  private MBeans() {}





  /**
   * Returns null only for a null input. A malformed name, e.g. one without a colon, is rethrown
   * unchecked. Patterns such as "d:*" are accepted and give a pattern name.
   */
  public static @CheckForNull ObjectName name (final @Nullable CharSequence name) {
    try {
      return name == null ? null : ObjectName.getInstance (name.toString ());
    } catch (final MalformedObjectNameException e) {
      throw Throwables.propagate (e);
    }
  }

  /**
   * Parses the name, then lets keyValues override or add key properties (see deriveName).
   */
  public static @CheckForNull ObjectName name (final @Nullable CharSequence name, final Map<String, String> keyValues) {
    return deriveName (name (name), keyValues);
  }

  /**
   * Copies the key properties of name, lets keyValues replace or extend them, and rebuilds the
   * name in the same domain. E.g. "d:type=A,name=x" with {name=y} gives "d:type=A,name=y". A null
   * name yields null, and Hashtable rejects null keys or values with a NullPointerException.
   */
  public static @CheckForNull ObjectName deriveName (final @Nullable ObjectName name, final Map<String, String> keyValues) {
    if (name == null) return null;
    try {
      final Hashtable<String, String> props = new Hashtable<String, String> (name.getKeyPropertyList ());
      props.putAll (keyValues);
      return ObjectName.getInstance (name.getDomain (), props);
    } catch (final MalformedObjectNameException e) {
      throw Throwables.propagate (e);
    }
  }





  /**
   * The platform MBean server of this JVM, which ManagementFactory creates on first use.
   */
  public static @Nonnull MBeanServer getDefaultMBeanServer () {
    return ManagementFactory.getPlatformMBeanServer ();
  }

  /**
   * Looks at the servers registered with MBeanServerFactory for agentId, or all of them when
   * agentId is null, and returns the first one selector accepts, or absent if none does. The
   * filtered collection is a lazy view, so selector runs during isEmpty and again while the first
   * element is taken.
   */
  public static @Nonnull Optional<MBeanServer> selectMBeanServer (final @Nullable String agentId, final Predicate<MBeanServer> selector) {
    final Collection<MBeanServer> servers = Collections2.filter (MBeanServerFactory.findMBeanServer (agentId), selector);
    return Optional.fromNullable (servers.isEmpty () ? null : IPIIterables.first (servers));
  }

  /**
   * Accepts a server whose default domain is exactly "jboss"; usable as the selector for
   * selectMBeanServer.
   */
  public static final Predicate<MBeanServer> IS_JBOSS =     new Predicate<MBeanServer> (){

    @Override public boolean apply (final MBeanServer srv) {
      assert srv != null;
      return "jboss".equals (srv.getDefaultDomain ());
    }

  };

  /**
   * Reads every attribute that the delegate MBean's MBeanInfo declares into a map, in the order
   * the info lists them; attributes the server cannot read are left out (see getAttributeMap).
   */
  public static @Nonnull Map<String, Object> getServerInfo (final MBeanServer server) {
    final ObjectInstance delegate = findMBean (server, "JMImplementation:type=MBeanServerDelegate");
    return getAttributeMap (server, delegate, attributeNames (server, delegate));
  }





  /**
   * Returns the first instance matching name, which may be a pattern; when several match, the pick
   * follows the iteration order of the server's result set. An IndexOutOfBoundsException from the
   * lookup is reported as a NoSuchElementException that carries the queried name.
   */
  public static @Nonnull ObjectInstance findMBean (final MBeanServer server, final String name) throws NoSuchElementException {
    try {
      return IPIIterables.first (findMBeans (server, name));
    } catch (final IndexOutOfBoundsException e) {
      throw new NoSuchElementException (name);
    }
  }

  /**
   * Queries with name as an ObjectName or pattern and no further query expression; an empty set
   * means nothing matched.
   */
  public static @Nonnull Set<ObjectInstance> findMBeans (final MBeanServer server, final String name) {
    return server.queryMBeans (name (name), null);
  }

  /**
   * Only the domain goes to the server, as "domain:*". The full name, which is itself a QueryExp,
   * is then matched against each result. The server query runs now, but the filtering runs each
   * time the returned iterable is iterated.
   */
  public static @Nonnull FluentIterable<ObjectInstance> findMBeansJBossEAPWorkaround (final MBeanServer server, final String name) {
    // query the whole domain without the pattern and apply the pattern locally
    final ObjectName n = name (name);
    // name(...) returns null only for null input, so a parsed name is non-null here.
    assert n != null;
    return FluentIterable.from (server.queryMBeans (name (n.getDomain () + ":*"), null))
                       .filter (queryPredicate (server, n));
  }

  /**
   * Keeps the matches whose MBeanInfo declares every name in requiredAttributes. Each match costs
   * one getMBeanInfo call, and the result is an immutable snapshot.
   */
  public static @Nonnull Set<ObjectInstance> findMBeansWithAttributes (final MBeanServer server, final String name, final Iterable<String> requiredAttributes) {
    final Set<ObjectInstance> all = findMBeans (server, name);
    return ImmutableSet.copyOf (Iterables.filter (all, hasAttributes (server, requiredAttributes)));
  }





  public static @Nonnull MBeanInfo getInfo (final MBeanServer server, final ObjectInstance instance) {
    try {
      return server.getMBeanInfo (instance.getObjectName ());
    } catch (InstanceNotFoundException | IntrospectionException | ReflectionException e) {
      throw Throwables.propagate (e);
    }
  }

  /**
   * Maps a feature info to its name; Fun.fn builds it from a "class::method" spec string.
   */
  private static final Function<MBeanFeatureInfo, String> FEATURE_NAME = Fun.fn (MBeanFeatureInfo.class.getName () + "::getName");

  /**
   * The MBeanInfo is fetched once, when this is called; the names are produced lazily as the
   * result is iterated.
   */
  public static @Nonnull FluentIterable<String> attributeNames (final MBeanServer server, final ObjectInstance instance) {
    return FluentIterable.from (getInfo (server, instance).getAttributes ()).transform (FEATURE_NAME);
  }

  /**
   * Fetches all requested attributes in one getAttributes call. The server leaves out attributes
   * it cannot read, so the map may hold fewer keys than requested. Entries keep the server's
   * returned order, and a name requested twice ends up as one key.
   */
  public static @Nonnull Map<String, Object> getAttributeMap (final MBeanServer server, final ObjectInstance instance, final Iterable<String> attributes) {
    try {
      final ObjectName n = instance.getObjectName ();
      final String [] as = Iterables.toArray (attributes, String.class);
      final Map<String, Object> result = Maps.newLinkedHashMap ();
      for (final Attribute attribute : server.getAttributes (n, as).asList ())
        result.put (attribute.getName (), attribute.getValue ());
      return result;
    } catch (InstanceNotFoundException | ReflectionException e) {
      throw Throwables.propagate (e);
    }
  }





  /**
   * Binds query to server before wrapping it, which queries that compare attribute values need.
   * The binding is stored in the query object itself, so reusing one query with another server
   * rebinds it. Failures while evaluating the query are rethrown unchecked.
   */
  public static @Nonnull Predicate<ObjectInstance> queryPredicate (final MBeanServer server, final QueryExp query) {
    query.setMBeanServer (server);
    return new Predicate<ObjectInstance> () {

      @Override public boolean apply (final ObjectInstance obj) {
        assert obj != null;
        try {
          return query.apply (obj.getObjectName ());
        } catch (BadStringOperationException | BadBinaryOpValueExpException | BadAttributeValueExpException | InvalidApplicationException e) {
          throw Throwables.propagate (e);
        }
      }

    };
  }

  /**
   * The names are copied once into an immutable set, so duplicates collapse and later changes to
   * names have no effect. Each test fetches the instance's MBeanInfo anew. With no names, every
   * instance passes, since any set contains the empty set.
   */
  @SuppressWarnings ("null")
  public static Predicate<ObjectInstance> hasAttributes (final MBeanServer server, final Iterable<String> names) {
    final Set<String> lookingFor = ImmutableSet.copyOf (names);
    return new Predicate<ObjectInstance> () {

      @Override public boolean apply (final ObjectInstance obj) {
        assert obj != null;
        return attributeNames (server, obj).toSet ().containsAll (lookingFor);
      }

    };
  }





  /**
   * signature holds the fully qualified parameter type names the server uses to choose among
   * overloaded operations, e.g. "int" or "java.lang.String".
   */
  public static <T> Operation<T> operation (final String name, final String... signature) {
    return new Operation<> (name, signature);
  }

  /**
   * An operation identified by name and parameter type signature, reusable across servers and
   * instances; T is the result type the caller expects.
   */
  public static class Operation<T> extends ReflectiveEqualityObject {

    private final String name;
    private final String [] params;

    private Operation (final String name, final String... params) {
      this.name = name;
      this.params = params;
    }

    /**
     * Passes args together with the stored signature to the server. The result is cast to T
     * without a check here. Checked failures are rethrown unchecked, including an exception thrown
     * by the operation itself, which arrives wrapped in MBeanException.
     */
    public T invoke (final MBeanServer server, final ObjectInstance instance, final Object... args) {
      try {
        return Casting.<T> cast (server.invoke (instance.getObjectName (), this.name, args, this.params));
      } catch (final InstanceNotFoundException | ReflectionException | MBeanException e) {
        throw Throwables.propagate (e);
      }
    }

  }





  /**
   * Binds one server and one MBean instance; subclasses may change which key property counts as
   * the short name by overriding getShortNameKey.
   */
  public static class MBeanHelper extends PrettyPrintObject implements StringNamed {

    /**
     * Maps a helper to its short name; Fun.fn builds it from a "class::method" spec string.
     */
    public static final Function<MBeanHelper, String> GET_SHORT_NAME = Fun.fn (MBeanHelper.class.getName () + "::getShortName");

    private final MBeanServer server;
    private final ObjectInstance instance;

    protected MBeanHelper (final MBeanServer server, final ObjectInstance instance) {
      this.server = server;
      this.instance = instance;
    }

    public static @Nonnull MBeanHelper create (final MBeanServer server, final ObjectInstance instance) {
      return new MBeanHelper (server, instance);
    }

    /**
     * Returns a lazy view that creates a new helper for each element every time it is iterated, so
     * helpers are not shared between iterations.
     */
    @Lazy
    public static @Nonnull Iterable<MBeanHelper> createAll (final MBeanServer server, final Iterable<? extends ObjectInstance> instances) {
      return Iterables.transform (instances, creator (server));
    }

    public static @Nonnull Function<ObjectInstance, MBeanHelper> creator (final MBeanServer server) {
      return new Function<ObjectInstance, MBeanHelper> () {

        @Override public MBeanHelper apply (final ObjectInstance instance) {
          assert instance != null;
          return create (server, instance);
        }

      };
    }

    /**
     * Works in two passes: the first compares name with each canonical name, the second with each
     * short name, so a full-name match wins even when a short-name match comes earlier in the
     * list. E.g. for name "x", a bean "d:name=x" is found only in the second pass, through its
     * short name "x". beans must therefore be iterable twice.
     */
    public static @Nonnull <T extends MBeanHelper> Optional<T> firstWithNameOrShortName (final String name, final Iterable<T> beans) {
      for (final T bean : beans)
        if (name.equals (bean.getName ())) return Optional.of (bean);
      for (final T bean : beans)
        if (name.equals (bean.getShortName ())) return Optional.of (bean);
      return Optional.absent ();
    }

    protected @Nonnull MBeanServer getServer () {
      return this.server;
    }

    protected @Nonnull ObjectInstance getInstance () {
      return this.instance;
    }

    public @Nonnull ObjectName getObjectName () {
      return this.instance.getObjectName ();
    }

    /** {@inheritDoc} */
    @Override public @Nonnull String getName () {
      // The canonical form lists the domain and then the key properties sorted by key, so equal
      // names give equal strings whatever the key order.
      return this.instance.getObjectName ().getCanonicalName ();
    }

    @CheckForNull
    public String getShortName () {
      return getObjectName ().getKeyProperty (getShortNameKey ());
    }

    protected @Nonnull String getShortNameKey () {
      return "name";
    }

    /**
     * Keeps the domain and properties of this MBean's name and applies keyValues on top;
     * deriveName returns null only for a null name, hence the assertion.
     */
    public @Nonnull ObjectName deriveRelativeName (final Map<String, String> keyValues) {
      final ObjectName n = MBeans.deriveName (this.instance.getObjectName (), keyValues);
      assert n != null;
      return n;
    }

    /**
     * Reads a single attribute. The value is cast to the caller's T without a check here, and a
     * missing attribute or a failing getter is rethrown unchecked.
     */
    public <T> T getAttribute (final String name) {
      try {
        return Casting.<T> cast (this.server.getAttribute (this.instance.getObjectName (), name));
      } catch (final InstanceNotFoundException | ReflectionException | AttributeNotFoundException | MBeanException e) {
        throw Throwables.propagate (e);
      }
    }

    /**
     * Names the server cannot read are absent from the map rather than causing a failure.
     */
    public @Nonnull Map<String, Object> getAttributes (final String... names) {
      return getAttributeMap (this.server, this.instance, Arrays.asList (names));
    }

    public <T> T invoke (final Operation<T> operation, final Object... arguments) {
      return operation.invoke (this.server, this.instance, arguments);
    }

  }

}
