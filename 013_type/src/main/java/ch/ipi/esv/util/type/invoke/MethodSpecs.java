/*
 * Resolves text specs of the form "Class::method(ParamType, ...)" to public reflective members,
 * where the method name "new" selects constructors. findMethodOrConstructor parses the spec and
 * collects the public members with that name. A sole candidate is returned outright; otherwise the
 * parameter list is parsed and the candidate whose parameter types match exactly is picked.
 * findMethod additionally rejects constructors. Class names resolve through ClassUtils, with
 * fallbacks to primitive names and then to java.lang for unqualified names.
 */
package ch.ipi.esv.util.type.invoke;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Primitives;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.Validate;

public class MethodSpecs {

  private MethodSpecs () {}

  /**
   * The class part is greedy, so it runs up to the last "::"; the method part stops at "(", and
   * the parenthesised list is optional. E.g. "java.lang.String::indexOf(int, int)" gives class
   * java.lang.String, method indexOf and params "int, int".
   */
  private static final Pattern METHOD_SPEC =
      Pattern.compile ("(?<class>.*)::(?<method>[^(]*)(\\((?<params>.*)\\))?");





  public static @Nonnull Method findMethod (final String methodSpec, final @Nullable ClassLoader loader) {
    final Member m = findMethodOrConstructor (methodSpec, loader);
    if (m instanceof Method) return (Method) m;
    throw new RuntimeException ("method not found: " + methodSpec);
  }

  public static @Nonnull Member findMethodOrConstructor (final String methodSpec, final @Nullable ClassLoader loader) {
    final Matcher spec = METHOD_SPEC.matcher (methodSpec.trim ());
    Validate.isTrue (spec.matches (), "spec must match the pattern " + METHOD_SPEC.pattern ());

    final String className = spec.group ("class").trim ();
    final String methodName = spec.group ("method").trim ();

    try {
      final List<? extends Member> candidates = findCandidates (findClass (loader, className), methodName);
      // A single candidate is returned even if the spec's parameter list would not fit it; the
      // list is parsed only to choose among overloads.
      if (candidates.size () == 1) return candidates.get (0);

      // A missing list counts as empty and so selects the no-argument overload. Matching is exact
      // by Class, with no widening, boxing or subtype matching.
      final Class<?> [] paramTypes = parseParamTypes (loader, Optional.fromNullable (spec.group ("params")).or ("").trim ());
      for (final Member m : candidates)
        if (Arrays.equals (paramTypes, memberParams (m))) return m;
    } catch (final ClassNotFoundException e) {
      throw Throwables.propagate (e);
    }
    // Reached when there is no candidate or none has exactly these parameter types.
    throw new RuntimeException ("method not found: " + methodSpec);
  }

  private static @Nonnull Class<?> [] memberParams (final Member m) {
    if (m instanceof Method) return ((Method) m).getParameterTypes ();
    if (m instanceof Constructor<?>) return ((Constructor<?>) m).getParameterTypes ();
    throw new AssertionError ();
  }

  private static @Nonnull List<? extends Member> findCandidates (final Class<?> clazz, final String name) {
    // Only public members are seen: public constructors here, and public methods, inherited ones
    // included, below.
    if ("new".equals (name)) return Arrays.asList (clazz.getConstructors ());

    final List<Member> candidates = Lists.<Member> newArrayList ();
    for (final Member m : Arrays.asList (clazz.getMethods ()))
      if (m.getName ().equals (name)) candidates.add (m);
    return candidates;
  }

  private static @Nonnull Class<?> [] parseParamTypes (final @Nullable ClassLoader loader, final String paramSpec) throws ClassNotFoundException {
    if ("".equals (paramSpec)) return new Class<?> [0];

    // Each comma-separated entry is trimmed and resolved as a class name, so "int, String" becomes
    // int.class and String.class.
    final List<String> params = Splitter.on (',').splitToList (paramSpec);
    final int numParams = params.size ();
    final Class<?> [] paramTypes = new Class<?> [numParams];
    for (int i = 0; i < numParams; i++)
      paramTypes[i] = findClass (loader, params.get (i).trim ());
    return paramTypes;
  }

  /**
   * ClassUtils is tried first, with its default loader when loader is null. On failure, a
   * primitive type name such as "int" is matched, and then a name without a dot is retried under
   * java.lang, e.g. "String" as "java.lang.String". The retried name contains a dot, so the
   * recursion stops after one step; otherwise the lookup's ClassNotFoundException propagates.
   */
  private static @Nonnull Class<?>  findClass (final @Nullable ClassLoader loader, final String className) throws ClassNotFoundException {
    try {
      return loader == null ? ClassUtils.getClass (className) : ClassUtils.getClass (loader, className);
    } catch (final ClassNotFoundException e) {
      for (final Class<?> p : Primitives.allPrimitiveTypes ())
        if (p.getName ().equals (className)) return p;
      if (className.indexOf ('.') < 0) return findClass (loader, "java.lang." + className);
      throw e;
    }
  }

}
