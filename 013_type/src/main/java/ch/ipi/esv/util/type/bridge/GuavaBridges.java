/*
 * Converts between Guava's Function, Supplier and Predicate and the project's Func, Sup and Pred
 * types. The static factories check whether the argument already has the target type and wrap it
 * only otherwise; the string-spec overloads first build a Guava object through Fun or
 * IPIPredicates. The nested wrappers forward each call to the wrapped object and keep no state of
 * their own.
 */
package ch.ipi.esv.util.type.bridge;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.annotation.Constant;
import ch.ipi.esv.util.type.bridge.function.Func;
import ch.ipi.esv.util.type.bridge.function.Pred;
import ch.ipi.esv.util.type.bridge.function.Sup;
import ch.ipi.esv.util.type.collection.Fun;
import ch.ipi.esv.util.type.collection.IPIPredicates;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GuavaBridges {

	private GuavaBridges() {
		// no instance
	}

	/**
	 * @return a supplier that creates new instances of {@code T} using a matching constructor for the given {@code
	 *         constructorParams}
	 */
	@Nonnull
	public static <T> Sup<T> constr(Class<T> clazz, Object... constructorParams) {
		// Fun.fn builds a Guava function from the method spec with constructorParams bound;
		// Suppliers.compose applies it to the constant clazz on every get, so each get call runs
		// it anew.
		Function<Class<T>, T> invokeConst = Fun.fn("org.apache.commons.lang3.reflect.ConstructorUtils::invokeConstructor(Class,Object[])", constructorParams);
		return sup(Suppliers.compose(invokeConst, Suppliers.ofInstance(clazz)));
	}

	@Nonnull
	public static <T> Sup<T> sup(Supplier<T> s) {
		// Inputs that already implement Sup are passed through Casting.cast rather than wrapped
		// again.
		if (s instanceof Sup<?>) {
			return Casting.cast(s);
		}
		return new GuavaSupplierWrapper<T>(s);
	}

	@Nonnull
	public static <T, R> Func<T, R> func(String methodSpec, @Nullable Object... bindArguments) {
		// Fun.fn runs once per call of this method; the returned Func reuses its result for each
		// apply.
		Function<T, R> f = Fun.fn(methodSpec, bindArguments);
		return func(f);
	}

	@Nonnull
	public static <T, R> Func<T, R> func(Function<T, R> f) {
		if (f instanceof Func<?, ?>) {
			return Casting.cast(f);
		}
		return new GuavaFunctionWrapper<T, R>(f);
	}

	@Nonnull
	public static <T> Pred<T> pred(String methodSpec, @Nullable Object... bindArguments) {
		Predicate<T> p = IPIPredicates.pred(methodSpec, bindArguments);
		return pred(p);
	}

	@Nonnull
	public static <T> Predicate<T> pred(Pred<T> p) {
		// Both bridge classes implement Pred and Predicate, so either is already a Guava Predicate
		// and needs no wrapper; any other Pred gets wrapped.
		if (p instanceof BridgeToGuavaPredicate<?> || p instanceof BridgeFromGuavaPredicate<?>) {
			return Casting.cast(p);
		}
		return new BridgeToGuavaPredicate<>(p);
	}

	@Nonnull
	public static <T> Pred<T> pred(Predicate<T> p) {
		// Mirror of the check above: a bridge of either direction already serves as a Pred.
		if (p instanceof BridgeFromGuavaPredicate<?> || p instanceof BridgeToGuavaPredicate<?>) {
			return Casting.cast(p);
		}
		return new BridgeFromGuavaPredicate<>(p);
	}

	/**
	 * Serializing succeeds only if the wrapped supplier is serializable too, since it is the one
	 * instance field.
	 */
	@SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "serializable if the wraped is serializable")
	public static class GuavaSupplierWrapper<T> implements Sup<T>, Serializable {
		@Constant
		private static final long serialVersionUID = 1L;

		private final Supplier<T> wraped;

		public GuavaSupplierWrapper(Supplier<T> wraped) {
			super();
			this.wraped = wraped;
		}

		@Override
		public T get() {
			return wraped.get();
		}
	}

	@SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "serializable if the wraped is serializable")
	public static class GuavaFunctionWrapper<T, R> implements Func<T, R>, Serializable {
		@Constant
		private static final long serialVersionUID = 1L;

		private final Function<T, R> wraped;

		public GuavaFunctionWrapper(Function<T, R> wraped) {
			super();
			this.wraped = wraped;
		}

		@Override
		public R apply(T input) {
			return wraped.apply(input);
		}
	}

	@SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "serializable if the wraped is serializable")
	public static class BridgeToGuavaPredicate<T> implements Pred<T>, Predicate<T>, Serializable {
		@Constant
		private static final long serialVersionUID = 1L;

		private final Pred<T> delegate;

		public BridgeToGuavaPredicate(Pred<T> delegate) {
			super();
			this.delegate = delegate;
		}

		@Override
		public boolean apply(@Nullable T input) {
			// Guava calls arrive here and are routed through test, so both interfaces reach
			// delegate.test with the same input, null included.
			return test(input);
		}

		@Override
		public boolean test(T t) {
			return delegate.test(t);
		}
	}

	@SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "serializable if the wraped is serializable")
	public static class BridgeFromGuavaPredicate<T> implements Pred<T>, Predicate<T>, Serializable {
		@Constant
		private static final long serialVersionUID = 1L;

		private final Predicate<T> delegate;

		public BridgeFromGuavaPredicate(Predicate<T> delegate) {
			super();
			this.delegate = delegate;
		}

		@Override
		public boolean apply(@Nullable T input) {
			return delegate.apply(input);
		}

		@Override
		public boolean test(T t) {
			// The reverse of the bridge above: test calls go through apply to the Guava delegate.
			return apply(t);
		}
	}

}
