/*
 * Keeps a stack of key/value scopes for each thread, so values bound by an outer call reach code
 * deeper in the same thread without being passed through the calls in between. Each wrap variant
 * returns a function, callable or runnable that pushes a scope on entry and pops it in a finally
 * block on exit. A new scope is a copy of the current top with the new bindings laid over it, so
 * inner bindings shadow outer ones until the wrapper returns. current and get read only the top
 * scope.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.type.Casting;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Allows binding values to a call chain on thread local base. Like: A > B > C It will allow key value
 * bindings on A that must be transmitted to C, but should not be known by B <code>
 * <pre>ThreadBindings.withBindings(someBindings, new Callable&lt;T&gt;() {
 * public T call() {
 * 		return x;
 *      }
 * 	});</pre>
 * </code>
 *
 */
public class ThreadBindings {

	/**
	 * The head of the deque is the innermost scope; push, peek and poll all act on the head.
	 */
	private static final ThreadLocal<Deque<HashMap<?, ?>>> BINDINGS_STACK = new ThreadLocal<Deque<HashMap<?, ?>>>() {
		@Override
		protected Deque<HashMap<?, ?>> initialValue() {
			return Lists.newLinkedList();
		};
	};

	private ThreadBindings() {
	}

	@Nonnull
	public static Map<?, ?> current() {
		// Returns an immutable snapshot, so changes to the stack made later are not seen by the
		// caller.
		final Map<?, ?> current = peekHead();
		if (current == null) {
			return ImmutableMap.of();
		}
		return ImmutableMap.copyOf(current);
	}

	/**
	 * Returns null when the key is unbound or no scope is open. The cast is unchecked, so a wrong
	 * V fails only where the caller uses the value.
	 */
	@CheckForNull
	public static <V> V get(final Object key) {
		final Map<?, ?> current = peekHead();
		if (current == null) {
			return null;
		}
		return Casting.<V>cast(current.get(key));
	}

	public static void withBindings(final Map<?, ?> bindings, final Runnable r) {
		wrap(bindings, r).run();
	}

	public static <V> V withBindings(final Map<?, ?> bindings, final Callable<V> c) throws Exception {
		return wrap(bindings, c).call();
	}

	/**
	 * Empty bindings return f unchanged and push no scope. The bindings are copied here, so later
	 * changes to the caller's map do not reach the wrapper.
	 */
	public static <A, B> Function<A, B> wrap(final Map<?, ?> bindings, final Function<A, B> f) {
		if (bindings.isEmpty()) {
			return f;
		}
		final Map<?, ?> bnd = Maps.newHashMap(bindings);
		return new Function<A, B>() {

			@Override
			public B apply(final A a) {
				try {
					openContext(bnd);
					return f.apply(a);
				} finally {
					closeContext();
				}
			}
		};
	}

	public static <V> Callable<V> wrap(final Map<?, ?> bindings, final Callable<V> c) {
		if (bindings.isEmpty()) {
			return c;
		}
		final Map<?, ?> bnd = Maps.newHashMap(bindings);
		return new Callable<V>() {

			@Override
			public V call() throws Exception {
				try {
					openContext(bnd);
					return c.call();
				} finally {
					closeContext();
				}
			}
		};
	}

	public static Runnable wrap(final Map<?, ?> bindings, final Runnable r) {
		if (bindings.isEmpty()) {
			return r;
		}
		final Map<?, ?> bnd = Maps.newHashMap(bindings);
		return new Runnable() {

			@Override
			public void run() {
				try {
					openContext(bnd);
					r.run();
				} finally {
					closeContext();
				}
			}
		};
	}

	@CheckForNull
	private static HashMap<?, ?> peekHead() {
		return BINDINGS_STACK.get().peek();
	}

	private static Map<?, ?> openContext(final Map<?, ?> bindings) {
		final HashMap<?, ?> ctx = newScope(bindings);
		BINDINGS_STACK.get().push(ctx);
		return ctx;
	}

	/**
	 * Popping only the head is correct because scopes open and close strictly nested within one
	 * thread.
	 */
	private static void closeContext() {
		BINDINGS_STACK.get().poll();
	}

	/**
	 * With outer scope {a=1} and inner bindings {a=2, b=3}, the new scope is {a=2, b=3}; once the
	 * inner wrapper returns, the top is {a=1} again.
	 */
	private static HashMap<Object, Object> newScope(final Map<?, ?> bindings) {
		final HashMap<?, ?> current = peekHead();
		if (current == null) {
			return Maps.newHashMap(bindings);
		}
		final HashMap<Object, Object> scope = Casting.cast(current.clone());
		scope.putAll(bindings);
		return scope;
	}

}
