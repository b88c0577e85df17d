package ch.ipi.esv.util.type.invoke;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.primitives.Primitives.wrap;
import static java.beans.Introspector.getBeanInfo;
import static java.lang.invoke.MethodHandles.insertArguments;
import static java.lang.invoke.MethodType.methodType;
import static java.util.Collections.nCopies;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.ObjectArrays;
import com.google.common.primitives.Primitives;
import com.google.common.reflect.TypeToken;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

/**
 * Builds MethodHandles: null tests, composition, null substitution, and extractors that resolve a
 * name to a bean getter, a method or a field.
 */
public class Handles
{
	/**
	 * Base handles of type (Object)boolean and (boolean)boolean; the public factories adapt them
	 * with asType.
	 */
	private static final MethodHandle IS_NULL;
	private static final MethodHandle IS_NON_NULL;
	private static final MethodHandle NEGATE;


	private Handles()
	{
		//empty
	}

	static
	{
		try
		{
			// With assertions enabled, these check the helpers before they are bound by name.
			assert testNull( null );
			assert testNonNull(1);
			assert negate(false);

			final Lookup lookup = MethodHandles.lookup();
			IS_NULL     = lookup.findStatic( Handles.class, "testNull",    methodType( boolean.class, Object.class  ) );
			IS_NON_NULL = lookup.findStatic( Handles.class, "testNonNull", methodType( boolean.class, Object.class  ) );
			NEGATE      = lookup.findStatic( Handles.class, "negate", methodType( boolean.class, boolean.class  ) );
		} catch ( final NoSuchMethodException | IllegalAccessException e )
		{
			// A renamed helper fails here; inside a static initializer this surfaces as
			// ExceptionInInitializerError.
			throw Throwables.propagate( e );
		}
	}


	/**
	 * Returns a <code>boolean</code>-valued MethodHandle which
	 * tests if the function argument is not null, for the given type.
	 * @param paramType parameter type
	 * @return null-check handle
	 */
	@Nonnull
	public static MethodHandle isNonNull( final Class<?> paramType )
	{
		// asType boxes a primitive paramType, so for int.class the resulting test is always true.
		return IS_NON_NULL.asType( methodType( boolean.class, paramType ) );
	}


	/**
	 * Returns a <code>boolean</code>-valued MethodHandle which
	 * tests if the function argument is null, for the given type.
	 * @param paramType parameter type
	 * @return null-check handle
	 */
	@Nonnull
	public static MethodHandle isNull( final Class<?> paramType )
	{
		return IS_NULL.asType( methodType( boolean.class, paramType ) );
	}


	/**
	 * Returns a <code>boolean</code>-valued MethodHandle which
	 * negates a boolean argument.
	 * @return the negating handle
	 */
	@Nonnull
	public static MethodHandle negation()
	{
		// Method handles are immutable, so callers can share this single instance.
		return NEGATE;
	}


	/**
	 * Returns a constant function as unary MethodHandle which drops its first argument
	 * and always returns the given value. A primitive <code>value</code> must not be <code>null</code>.
	 * @param paramType parameter type,
	 * @param returnType return type,
	 * @param value constant value,
	 * @return constant function handle
	 */
	@Nonnull
	public static < T > MethodHandle constantFunctionHandle( final Class<?> paramType, final Class<T> returnType, @Nullable final T value )
	{
		// Checked first because a primitive constant cannot be built from null.
		Validate.isTrue( !returnType.isPrimitive() || value != null, "primitive types can not have null values" );
		// Dropping at position 0 adds the ignored parameter, giving the type
		// (paramType)returnType.
		return MethodHandles.dropArguments( MethodHandles.constant( returnType, value ), 0, paramType );
	}


	/**
	 * Returns a composition of handles.
	 * @param g single parameter handle,
	 * @param f single parameter handle,
	 * @return (g o f)(x) = g(f(x))
	 */
	@Nonnull
	public static MethodHandle compose( final MethodHandle g, final MethodHandle f )
	{
		final MethodType ft = f.type();
		final MethodType gt = g.type();
		Validate.isTrue( ft.parameterCount() == 1, "f must have one parameter" );
		Validate.isTrue( gt.parameterCount() == 1, "g must have one parameter" );

		final Class<?> inputType = ft.parameterType( 0 );
		// Example: f is (String)int and g is (int)long. Then h is (int,String)long, and
		// foldArguments computes h(f(x), x), which equals g(f(x)).
		final MethodType ht = methodType( gt.returnType(), ft.returnType(), inputType );
		// foldArguments needs g to take the original argument as well, so that argument is
		// appended as an ignored second parameter.
		final MethodHandle h = MethodHandles.dropArguments( g, 1, inputType ).asType( ht );
		return MethodHandles.foldArguments( h, f );
	}


	/**
	 * Returns a unary MethodHandle returning the given
	 * value on null arguments, the result of the given function otherwise. A primitive
	 * <code>nullValue</code> must not be <code>null</code>.
	 * @param function a 1-parameter method,
	 * @param nullValue constant value,
	 * @return the null-safe function handle
	 */
	@Nonnull
	public static < T > MethodHandle nullsafe( final MethodHandle function, @Nullable final T nullValue )
	{
		// Both types are wrapped because guardWithTest needs test, target and fallback to share
		// one signature. Example: (int)int becomes (Integer)Integer, and a null argument yields
		// nullValue. The function must have at least one parameter.
		@SuppressWarnings( "unchecked" )
		final Class<T> ret = ( Class<T> ) Primitives.wrap( function.type().returnType() );
		final Class<?> param = Primitives.wrap( function.type().parameterType( 0 ) );
		return MethodHandles.guardWithTest(
				isNonNull( param ),
				function.asType( methodType( ret, param ) ),
				constantFunctionHandle( param, ret, nullValue )
		);
	}


	/**
	 * Returns a MethodHandle replacing
	 * null values returned by a given function. A <code>null</code>
	 * <code>replacement</code> returns the function unchanged.
	 * @param function the function,
	 * @param replacement replacement value,
	 * @return the null-replacing function handle
	 */
	@Nonnull
	public static < T > MethodHandle nullReplace( final MethodHandle function, @Nullable final T replacement )
	{
		// A null replacement would change nothing, so the function is returned as is.
		if ( replacement == null )
			return function;

		@SuppressWarnings( "unchecked" )
		final Class<T> ret = ( Class<T> ) function.type().returnType();
		// r takes the original result as its ignored parameter so that both branches have the type
		// (ret)ret.
		final MethodHandle r = constantFunctionHandle( ret, ret, replacement );
		// Non-null results pass through identity; null results are replaced.
		final MethodHandle filter = MethodHandles.guardWithTest( isNonNull( ret ), MethodHandles.identity( ret ), r );
		return MethodHandles.filterReturnValue( function, filter );
	}


	/**
	 * Creates a MethodHandle which returns a property of the <code>target</code>, using
	 * the given bean property getter, method or field of <code>base</code>, in this order.
	 * Bean properties and fields are only considered if no arguments are bound.
	 * @param lookup method lookup,
	 * @param base the call back type (class on which the extractor is called),
	 * @param target the target of the extractor (the argument to the extractor),
	 * @param returnType the return type of the extractor,
	 * @param propertyMethodOrField name of the property method or field,
	 * @param bindArguments optional arguments to bind to the method
	 * @return extractor handle
	 * @throws IllegalArgumentException if there is no matching extractor.
	 */
	@Nonnull
	public static MethodHandle extractor( final Lookup lookup,
										  final Class<?> base, final Class<?> target, final Class<?> returnType,
										  final String propertyMethodOrField, @Nullable final Object... bindArguments )
	{
		// A null or empty varargs array both mean no bindings. Only then are getters and fields
		// tried, because neither can take bound arguments.
		final boolean noBindings = bindArguments == null || bindArguments.length == 0;

		if ( noBindings )
		{
			final MethodHandle p = propertyReader( lookup, base, returnType, propertyMethodOrField );
			if ( p != null ) return p;
		}

		final MethodHandle m = methodInvoker( lookup, base, returnType, target, propertyMethodOrField, bindArguments );
		if ( m != null ) return m;

		if ( noBindings )
		{
			final MethodHandle f = fieldReader( lookup, base, returnType, propertyMethodOrField );
			if ( f != null ) return f;
		}

		throw new IllegalArgumentException( "no extractor for '" + propertyMethodOrField + "' in " + base );
	}


	@CheckForNull
	public static MethodHandle propertyReader( final Lookup lookup, final Class<?> bean, final Class<?> returnType, final String property )
	{
		try
		{
			// getBeanInfo also reports inherited properties, including "class" from getClass().
			final PropertyDescriptor[] properties = getBeanInfo( bean ).getPropertyDescriptors();
			for ( final PropertyDescriptor p : properties )
			{
				if ( property.equals( p.getName() ) )
				{
					final Method reader = p.getReadMethod();
					// Write-only properties have no read method and are skipped, and the search
					// goes on.
					if ( reader != null && compat( returnType, reader.getReturnType() ) )
						return lookup.unreflect( reader );
				}
			}
		} catch ( final IllegalAccessException | IntrospectionException e )
		{
			//ignore
		}

		return null;
	}


	@CheckForNull
	public static MethodHandle fieldReader( final Lookup lookup, final Class<?> base, final Class<?> returnType, final String field )
	{
		// try public fields of base
		final MethodHandle pub = createFieldHandle( lookup, selectField( field, returnType, base.getFields() ) );
		if ( pub != null ) return pub;

		// try declared (also non-public) fields throughout the bases hierarchy
		for ( final TypeToken<?> t : TypeToken.of( base ).getTypes() )
		{
			final Class<?> c = t.getRawType();
			final MethodHandle nonPub = createFieldHandle( lookup, selectField( field, returnType, c.getDeclaredFields() ) );
			if ( nonPub != null )
				return nonPub;
		}

		return null;
	}


	@CheckForNull
	public static MethodHandle methodInvoker( final Lookup lookup,
											  final Class<?> base, final Class<?> returnType, final Class<?> target,
											  final String method, @Nullable final Object... bindArguments )
	{
		final List<Class<?>> argumentTypes = types( bindArguments );
		// Null rather than an empty array, so fixArity leaves the handle unbound.
		final Object[] args = argumentTypes.isEmpty() ? null : bindArguments;

		// try public methods on base
		final MethodHandle pub = createMethodHandle(
				lookup,
				selectMethod( method, returnType, target, argumentTypes, base.getMethods() ),
				args
		);

		if ( pub != null ) return pub;

		// try non-public methods and methods from superclasses/superinterfaces throughout the bases hierarchy
		for ( final TypeToken<?> t : TypeToken.of( base ).getTypes() )
		{
			final Class<?> c = t.getRawType();
			final MethodHandle nonPub = createMethodHandle(
					lookup,
					selectMethod( method, returnType, target, argumentTypes, c.getDeclaredMethods() ),
					args
			);

			if ( nonPub != null )
				return nonPub;
		}

		return null;
	}


	/**
	 * Returns a MethodHandle which creates a new instance. If <code>bindArguments</code> are
	 * given, they are bound to the constructor (the corresponding arguments to the method
	 * handle are hence skipped).
	 * @param lookup method lookup
	 * @param c constructor
	 * @param bindArguments optional arguments to bind to the constructor
	 * @return the invoker handle
	 */
	@Nonnull
	public static MethodHandle handleForConstructor( final Lookup lookup, final Constructor<?> c, @Nullable final Object... bindArguments )
	{
		Validate.notNull( lookup, "lookup for constructor must not be null" );
		Validate.notNull( c, "constructor must not be null" );

		final List<Class<?>> argumentTypes = types( bindArguments );
		final int numArgs = argumentTypes.size();

		// A constructor needs one parameter more than there are bound arguments. The first
		// parameter stays open and the rest are bound. Example: (String,int) with {5} gives
		// (String)T.
		if ( !isConstructorWithCorrectArity( c, numArgs ) )
			throw new IllegalArgumentException( c.toString() + " is not compatible" );
		if ( !matchingArguments( c, argumentTypes ) )
			throw new IllegalArgumentException( c.toString() + " is not compatible" );

		final MethodHandle h = createConstructorHandle( lookup, c, numArgs > 0 ? bindArguments : null );
		if ( h == null )
			throw new AssertionError( "could not create constructor handle" );

		return h;
	}


	/**
	 * Returns a MethodHandle for a method accessor or utility function with the
	 * arguments provided via <code>bindArguments</code> bound to it.
	 * @param lookup method lookup
	 * @param m accessor or utility method,
	 * @param bindArguments arguments to bind (optional)
	 * @return the handle
	 */
	@Nonnull
	public static MethodHandle handleForAccessorOrUtilityMethod( final Lookup lookup, final Method m, @Nullable final Object... bindArguments )
	{
		Validate.notNull( lookup, "lookup for method must not be null" );
		Validate.notNull( m, "method must not be null" );

		final List<Class<?>> argumentTypes = types( bindArguments );
		final int numArgs = argumentTypes.size();

		//arity
		if ( isNonStaticWithCorrectArity( m, numArgs ) || isStaticWithCorrectArity( m, numArgs ) )
		{
			//argument type compatibility
			if ( matchingArguments( m, null, argumentTypes ) )
			{
				//done
				final MethodHandle h = createMethodHandle( lookup, m, numArgs > 0 ? bindArguments : null );
				if ( h == null )
					throw new AssertionError( "could not create method handle" );

				return h;
			}
		}

		throw new IllegalArgumentException( m.toString() + " is not compatible" );
	}


	@Nonnull
	private static Optional<Class<?>> thisArgument( final Method m )
	{
		// Static methods have no receiver. An unreflected instance method takes its declaring
		// class as the leading parameter.
		if ( isStatic( m ) )
			return Optional.absent();

		return Optional.<Class<?>>of( m.getDeclaringClass() );
	}


	@CheckForNull
	private static MethodHandle createMethodHandle( final Lookup lookup, @Nullable final Method m, @Nullable final Object... bindArguments )
	{
		if ( m == null )
			return null;

		try
		{
			// Lets unreflect succeed for non-public methods of the lookup class's supertypes.
			m.setAccessible( true );

			final MethodHandle h = lookup.unreflect( m );

			final Optional<Class<?>> implicitFirstParam = thisArgument( m );
			final List<Class<?>> params = Arrays.<Class<?>>asList( m.getParameterTypes() );
			return fixArity( h, m.getReturnType(), implicitFirstParam, params, m.isVarArgs(), bindArguments );
		} catch ( SecurityException | IllegalAccessException e )
		{
			// Null lets selection fall through to the next candidate; the public entry points turn
			// it into an AssertionError.
			return null;
		}
	}


	@CheckForNull
	private static MethodHandle createConstructorHandle( final Lookup lookup, final Constructor<?> c, @Nullable final Object... bindArguments )
	{
		try
		{
			c.setAccessible( true );

			final MethodHandle h = lookup.unreflectConstructor( c );

			final Optional<Class<?>> implicitFirstParam = Optional.absent();
			final List<Class<?>> params = Arrays.<Class<?>>asList( c.getParameterTypes() );
			return fixArity( h, c.getDeclaringClass(), implicitFirstParam, params, c.isVarArgs(), bindArguments );
		} catch ( SecurityException | IllegalAccessException e )
		{
			return null;
		}
	}


	@Nonnull
	private static MethodHandle fixArity( final MethodHandle h,
										  final Class<?> returnType,
										  final Optional<Class<?>> implicitFirstParam,
										  final List<Class<?>> params,
										  final boolean isVarArgs,
										  @Nullable final Object... bindArguments )
	{
		if ( isVarArgs )
			return fixVarArgsArity( h, returnType, implicitFirstParam, params, bindArguments );

		return fixNonVarArgsArity( h, bindArguments );
	}


	@Nonnull
	private static MethodHandle fixNonVarArgsArity( final MethodHandle h, @Nullable final Object... bindArguments )
	{
		// Binding starts at position 1, so position 0 (the receiver or the first static parameter)
		// stays open.
		return bindArguments == null || bindArguments.length == 0 ? h : insertArguments( h, 1, bindArguments );
	}


	/**
	 * Returns a MethodHandle with the same semantics but the variable arity
	 * parameter replaced by as many fixed parameters as needed for the given
	 * number of arguments, with <code>bindArguments</code> bound to it.
	 * @param h extractor handle, not null,
	 * @param returnType the return type,
	 * @param implicitFirstParam if present, this represents the first method handle parameter,
	 * @param params the parameter list of the underlying method,
	 * @param bindArguments (optional) arguments to bind
	 * @return MethodHandle with fixed arity signature
	 */
	@Nonnull
	private static MethodHandle fixVarArgsArity( final MethodHandle h,
												 final Class<?> returnType,
												 final Optional<Class<?>> implicitFirstParam,
												 final List<Class<?>> params,
												 @Nullable final Object... bindArguments )
	{
		final int numBindArgs = bindArguments == null ? 0 : bindArguments.length;
		final boolean hasImplicitFirstParam = implicitFirstParam.isPresent();
		// A trailing array argument may be passed as the varargs array itself instead of as one
		// element.
		final boolean isLastArgumentArray = numBindArgs > 0 && bindArguments[ bindArguments.length - 1 ] != null
				&& bindArguments[ bindArguments.length - 1 ].getClass().isArray();
		final MethodHandle fixed = changeSignature(
				h,
				returnType,
				implicitFirstParam,
				fixVarArgParams(
						numBindArgs,
						hasImplicitFirstParam,
						isLastArgumentArray,
						params
				)
		);
		// asType on the variable-arity handle collects the trailing fixed parameters into the
		// array.
		return numBindArgs > 0 ? MethodHandles.insertArguments( fixed, 1, bindArguments ) : fixed;
	}


	@Nonnull
	private static List<Class<?>> fixVarArgParams( final int numArgs,
												   final boolean hasImplicitFirstParam,
												   final boolean isLastArgumentArray,
												   final List<Class<?>> params )
	{
		// args is the number of declared parameters to fill. For static methods and constructors,
		// the open first argument counts too. The caller guarantees args >= numParams - 1.
		final int args       = numArgs + ( hasImplicitFirstParam ? 0 : 1 );
		final int numParams  = params.size();
		final List<Class<?>> fixedParams = params.subList( 0, numParams - 1 );
		// No elements for the varargs slot: the array parameter is dropped and an empty array is
		// supplied.
		if ( args == numParams - 1 )
		{
			return fixedParams;
		}
		else if ( args == numParams && isLastArgumentArray )
		{
			return params;
		}
		else
		{
			final Class<?> varargType = Iterables.getLast( params ).getComponentType();
			assert varargType != null;
			final List<Class<?>> variableParams = newArrayList( fixedParams );
			// Example: an instance method m(String, Object...) with 3 bound arguments gives args 3
			// and numParams 2. That adds 1+3-2=2 copies: [String, Object, Object].
			variableParams.addAll( nCopies( 1 + args - numParams, varargType ) );
			return variableParams;
		}
	}


	@Nonnull
	private static MethodHandle changeSignature( final MethodHandle h,
												 final Class<?> returnType,
												 final Optional<Class<?>> implicitFirstParam,
												 final List<Class<?>> params )
	{
		final Class<?>[] expl = new Class<?>[ params.size() ];
		params.toArray( expl );
		// The receiver type is prepended so the signature matches the unreflected instance handle.
		final Class<?>[] p = implicitFirstParam.isPresent() ? ObjectArrays.<Class<?>>concat( implicitFirstParam.get(), expl ) : expl;
		return h.asType( methodType( returnType, p ) );
	}


	@CheckForNull
	private static Method selectMethod( final String name, final Class<?> returnType, final Class<?> target, final List<Class<?>> argumentTypes, final Method... methods )
	{
		// Instance methods win over static methods with the same name and arity.
		final int numArgs = argumentTypes.size();

		// Non-static methods
		for ( final Method m : methods )
		{
			if ( isNonStaticWithCorrectArity( m, numArgs ) )
			{
				// A void method is matched as though it returned target.
				if ( matchingNameAndType( m, name, returnType, returnType( target, m ) ) && matchingArguments( m, target, argumentTypes ) )
				{
					return m;
				}
			}
		}

		// Static methods
		for ( final Method m : methods )
		{
			if ( isStaticWithCorrectArity( m, numArgs ) )
			{
				if ( matchingNameAndType( m, name, returnType, returnType( target, m ) ) && matchingArguments( m, target, argumentTypes ) )
				{
					return m;
				}
			}
		}
		return null;
	}


	private static boolean isNonStaticWithCorrectArity( final Method m, final int arity)
	{
		return !isStatic( m ) && correctArity( arity, m.getParameterTypes().length, m.isVarArgs() );
	}


	private static boolean isStaticWithCorrectArity( final Method m, final int arity)
	{
		return isStatic( m ) && correctArity( 1 + arity, m.getParameterTypes().length, m.isVarArgs() );
	}


	private static boolean isConstructorWithCorrectArity( final Constructor<?> c, final int arity)
	{
		return correctArity( 1 + arity, c.getParameterTypes().length, c.isVarArgs() );
	}


	private static boolean correctArity( final int expected, final int available, final boolean varargs )
	{
		// A varargs method accepts any count from available-1 up, since the array may be empty.
		// Example: 3 declared parameters accept 2 or more. Otherwise the count must match exactly.
		return ( varargs && available - 1 <= expected ) || ( ( available == expected ) );
	}


	/**
	 * @param m method,
	 * @param target target on which {@code m} is invoked (optional),
	 * @param argumentTypes types with which {@code m} is called
	 * (excluding the parameter for {@code this})
	 * @return true if parameter types are compatible to arguments types,
	 * false otherwise
	 */
	private static boolean matchingArguments( final Method m, @Nullable final Class<?> target, final List<Class<?>> argumentTypes )
	{
		return matchingArguments(
				argumentTypes,
				target,
				!isStatic( m ),
				m.isVarArgs(),
				Arrays.<Class<?>>asList( m.getParameterTypes() )
		);
	}

	private static boolean matchingArguments( final Constructor<?> c, final List<Class<?>> argumentTypes )
	{
		return matchingArguments(
				argumentTypes,
				null,
				false,
				c.isVarArgs(),
				Arrays.<Class<?>>asList( c.getParameterTypes() )
		);
	}


	private static boolean matchingArguments( final List<Class<?>> expected,
											  @Nullable final Class<?> target,
											  final boolean hasImplicitFirstParam,
											  final boolean isVarArgs,
											  final List<Class<?>> params )
	{
		final int numArgs = expected.size();
		// Tells fixVarArgParams whether the last bound value may fill the varargs slot directly.
		final boolean isLastArray = numArgs == 0 ? false : Iterables.getLast( expected ).isArray();
		final List<Class<?>> exp = isVarArgs ? fixVarArgParams( expected.size(), hasImplicitFirstParam, isLastArray, params ) : params;
		// For static methods and constructors, parameter 0 is the open argument, so the bound
		// values are compared from parameter 1 on.
		final List<Class<?>> args = hasImplicitFirstParam ? exp : exp.subList( 1, 1 + numArgs );
		// target is only checked against the open first parameter; instance receivers are not
		// checked here.
		if ( target == null || hasImplicitFirstParam || compat( exp.get( 0 ), target ) )
		{
			for ( int i = 0; i < numArgs; ++i )
			{
				if ( !compat( args.get( i ), expected.get( i ) ) )
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}


	@CheckForNull
	private static MethodHandle createFieldHandle( final Lookup lookup, @Nullable final Field f )
	{
		try
		{
			if ( f == null )
				return null;

			f.setAccessible( true );

			return lookup.unreflectGetter( f );
		} catch ( SecurityException | IllegalAccessException e )
		{
			return null;
		}
	}


	@CheckForNull
	private static Field selectField( final String name, final Class<?> returnType, final Field... fields )
	{
		for ( final Field f : fields )
		{
			if ( !isStatic( f ) )
			{
				if ( matchingNameAndType( f, name, returnType, f.getType() ) )
				{
					return f;
				}
			}
		}
		return null;
	}


	private static boolean matchingNameAndType( final Member m, final String name, final Class<?> expectedReturnType, final Class<?> actualReturnType )
	{
		return name.equals( m.getName() ) && compat( expectedReturnType, actualReturnType );
	}


	private static boolean isStatic( final Member m )
	{
		return Modifier.isStatic( m.getModifiers() );
	}


	/**
	 * @param receiverType receiver,
	 * @param valueType value to be assigned to {@code receiverType},
	 * @return true if the value type is <i>compatible</i> with the
	 * receiver type, false otherwise
	 */
	private static boolean compat( final Class<?> receiverType, final Class<?> valueType )
	{
		// Wrapping lets int and Integer match in either direction. compat(long.class, int.class)
		// is still false, because Long is not assignable from Integer.
		return receiverType.isAssignableFrom( valueType )
			   || wrap( receiverType ).isAssignableFrom( wrap( valueType ) );
	}


	@Nonnull
	private static Class<?> returnType( final Class<?> target, final Method m )
	{
		final Class<?> rt = m.getReturnType();
		return void.class.equals( rt ) ? target : rt;
	}


	@Nonnull
	private static List<Class<?>> types( @Nullable final Object... objs )
	{
		if ( objs == null || objs.length == 0 )
			return ImmutableList.of();

		final List<Class<?>> t = Lists.newArrayListWithCapacity( objs.length );
		for ( final Object o : objs )
		{
			// A null bound value is typed as Object, so it only matches parameters that accept
			// Object.
			t.add( o == null ? Object.class : o.getClass() );
		}
		return t;
	}


	//looked up by name in the static initializer
	@SuppressWarnings( "unused" )
	private static final boolean testNull( @Nullable final Object o )
	{
		return o == null;
	}


	//looked up by name in the static initializer
	@SuppressWarnings( "unused" )
	private static final boolean testNonNull( @Nullable final Object o )
	{
		return o != null;
	}


	//looked up by name in the static initializer
	@SuppressWarnings( "unused" )
	private static final boolean negate( final boolean b )
	{
		return !b;
	}
}
