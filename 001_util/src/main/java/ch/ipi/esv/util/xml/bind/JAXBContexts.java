/*
 * Builds serializable JAXBContext suppliers: one creates a context for a package, loading it
 * through an anchor class's loader; one creates a context from explicit annotated classes; and a
 * decorator caches what another supplier returns. Both creating suppliers read extra context
 * properties from the current thread's bindings on every get, so those bindings must be in place
 * before get is called. JAXB and class-loading failures are rethrown wrapped in RuntimeException.
 */
package ch.ipi.esv.util.xml.bind;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.type.ReflectiveEqualityObject;
import ch.ipi.esv.util.type.annotation.Constant;
import ch.ipi.esv.util.type.collection.ThreadBindings;

import com.google.common.base.Supplier;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class JAXBContexts {
	/**
	 * Thread binding keys. The first holds a Map passed to JAXBContext.newInstance as properties;
	 * the other two are read by the annotated supplier's getPackage and getRootElementClassName.
	 */
	public static final String JAXB_CONTEXT_PROPERTIES_KEY = "*jaxb-context-properties*";
	public static final String BINDINGS_PACKAGE_KEY = "*bindings-package*";
	public static final String BINDINGS_ROOT_ELEMENT_CLASS_KEY = "*bindings-root-element-class*";

	/**
	 * Read once at class load with false as the default; when true, every CachedSupplier calls its
	 * source on each get.
	 */
	private static final boolean DISABLE_JAXBCONTEXT_CACHE = Tunables
			.getBoolean(JAXBContexts.class, "disable_cache", false);

	private JAXBContexts() {
	}

	@SuppressWarnings("unchecked")
	@Nonnull
	private static Map<String, ?> findDynamicProperties() {
		// If the bound value is not a Map, this fails with ClassCastException; an unbound key
		// yields an empty map, so newInstance never receives null.
		Map<String, ?> props = (Map<String, ?>) ThreadBindings.get(JAXB_CONTEXT_PROPERTIES_KEY);
		return props == null
				? Collections.<String, Object>emptyMap()
				: props;
	}

	/**
	 * Interface for a JAXBContext supplier. Implementations of this interface
	 * must be serializable.
	 */
	public static interface JAXBContextSupplier extends Supplier<JAXBContext>, Serializable {
		@CheckForNull
		String getPackage();

		@CheckForNull
		String getRootElementClassName();
	}

	@Nonnull
	public static JAXBContextSupplier cached(JAXBContextSupplier decoratee) {
		// A supplier that is already cached is returned as is, so wrapping it again adds no second
		// cache layer.
		return (decoratee instanceof CachedSupplier)
				? decoratee
				: new CachedSupplier(decoratee);
	}

	private static class CachedSupplier extends ReflectiveEqualityObject implements JAXBContextSupplier {
		@Constant
		private static final long serialVersionUID = 1L;

		@Nonnull
		private final JAXBContextSupplier source;
		/**
		 * Transient, so a deserialized copy starts empty and builds its context again on the first
		 * get.
		 */
		private transient JAXBContext cached;

		public CachedSupplier(JAXBContextSupplier source) {
			this.source = source;
		}

		@Override
		public synchronized JAXBContext get() {
			if (DISABLE_JAXBCONTEXT_CACHE) {
				return source.get();
			}

			if (this.cached == null) {
				this.cached = source.get();
			}
			return this.cached;
		}

		@Override
		public String getPackage() {
			return source.getPackage();
		}

		@Override
		public String getRootElementClassName() {
			return source.getRootElementClassName();
		}
	}

	@Nonnull
	public static JAXBContextSupplier generated(String packageName, @Nullable String classloaderFinderClass) {
		return new GeneratedJAXBSupplier(packageName, classloaderFinderClass);
	}

	private static class GeneratedJAXBSupplier extends ReflectiveEqualityObject implements JAXBContextSupplier {
		@Constant
		private static final long serialVersionUID = 1L;

		private final String packageName;
		private final String classloaderFinderClass;

		public GeneratedJAXBSupplier(String packageName, @Nullable String classloaderFinderClass) {
			// Without an explicit anchor class the package's ObjectFactory is used, e.g. package
			// a.b gives a.b.ObjectFactory, which getRootElementClassName then returns.
			String anchor = classloaderFinderClass == null
					? packageName + ".ObjectFactory"
					: classloaderFinderClass;

			this.packageName = packageName;
			this.classloaderFinderClass = anchor;
		}

		@Override
		public JAXBContext get() {
			try {
				// A new context is built on every call; wrap the supplier with cached to reuse
				// one.
				return JAXBContext.newInstance(this.packageName, findClassloader(),
						JAXBContexts.findDynamicProperties());
			} catch (JAXBException e) {
				throw new RuntimeException(e);
			}
		}

		private ClassLoader findClassloader() {
			try {
				String cls = this.classloaderFinderClass;
				ClassLoader ccl = Thread.currentThread().getContextClassLoader();

				// When a context class loader is set, the anchor is loaded and initialized through
				// it; otherwise Class.forName uses this class's own loader.
				Class<?> anchor = ccl == null
						? Class.forName(cls)
						: Class.forName(cls, true, ccl);

				return anchor.getClassLoader();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public String getPackage() {
			return packageName;
		}

		@Override
		public String getRootElementClassName() {
			return classloaderFinderClass;
		}
	}

	@Nonnull
	public static JAXBContextSupplier annotated(Class<?>... classes) {
		return new AnnotatedJAXBSupplier(classes);
	}

	private static class AnnotatedJAXBSupplier extends ReflectiveEqualityObject implements JAXBContextSupplier {
		@Constant
		private static final long serialVersionUID = 1L;

		private final Class<?>[] classes;

		public AnnotatedJAXBSupplier(Class<?>... classes) {
			this.classes = classes;
		}

		@Override
		public JAXBContext get() {
			try {
				return JAXBContext.newInstance(this.classes, JAXBContexts.findDynamicProperties());
			} catch (JAXBException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public String getPackage() {
			// Package and root class name are not stored; they are read from the calling thread's
			// bindings at each call, and a non-String value there fails with ClassCastException.
			return (String) ThreadBindings.get(BINDINGS_PACKAGE_KEY);
		}

		@Override
		public String getRootElementClassName() {
			return (String) ThreadBindings.get(BINDINGS_ROOT_ELEMENT_CLASS_KEY);
		}
	}
}
