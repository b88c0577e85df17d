/*
 * Creates Trail.Analyzer instances. getPrintingAnalyzer returns one shared analyzer that prints
 * each trail's toString to the console, or to standard output. createAnalyzer takes a class name
 * and first tries it as a Trail.Analyzer, created through its no-argument constructor. If that
 * fails, it tries the name as a Guice Module and gets the Trail.Analyzer bound by that module's
 * injector.
 */
package ch.ipi.esv.util.performance.trail.analyzer;

import ch.ipi.esv.util.io.ConsoleUtil;
import ch.ipi.esv.util.performance.trail.Trail;

import com.google.inject.Guice;
import com.google.inject.Module;

import java.io.PrintWriter;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.WillNotClose;

import org.apache.commons.lang3.Validate;

public class Analyzers {

    private Analyzers() {
    }

    /**
     * Created once at class initialization and returned to every caller.
     */
    private static final PrintingAnalyzer PRINTER = new PrintingAnalyzer(ConsoleUtil.consoleOrStdOut());

    @Nonnull
    public static Trail.Analyzer getPrintingAnalyzer() {
        return PRINTER;
    }

    @Nonnull
    public static Trail.Analyzer createAnalyzer(String analyzerClassOrModule) {
        ClassLoader classLoader = Analyzers.class.getClassLoader();
        // Null means the class was not found or does not implement Trail.Analyzer, so the module
        // route is tried next.
        Class<? extends Trail.Analyzer> analyzerClass = loadClass(classLoader, Trail.Analyzer.class, analyzerClassOrModule);
        try {
            if (analyzerClass == null) {
                Class<? extends Module> moduleClass = loadClass(classLoader, Module.class, analyzerClassOrModule);
                if (moduleClass == null) {
                    throw new IllegalArgumentException("could not create analyzer from: " + analyzerClassOrModule);
                }
                final Module module = moduleClass.newInstance();
                return Guice.createInjector(module).getInstance(Trail.Analyzer.class);
            } else {
                return analyzerClass.newInstance();
            }
        } catch (RuntimeException | InstantiationException | IllegalAccessException e) {
            throw couldNotCreateAnalyzer(e);
        }
    }

    private static RuntimeException couldNotCreateAnalyzer(Exception e) {
        // The method throws instead of returning, so the throw at its call site never receives a
        // value.
        throw new IllegalArgumentException("could not create analyzer", e);
    }

    @CheckForNull
    private static <T, C extends T> Class<T> loadClass(ClassLoader classLoader, Class<C> baseType, String name) {
        final Class<?> loadedClass;
        try {
            loadedClass = classLoader.loadClass(name);
            if (!baseType.isAssignableFrom(loadedClass)) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        // The isAssignableFrom check above guarantees the class is a subtype of baseType.
        @SuppressWarnings("unchecked")
        final Class<T> result = (Class<T>) loadedClass;
        return result;
    }

    private static class PrintingAnalyzer implements Trail.Analyzer {

        private final PrintWriter out;

        public PrintingAnalyzer(@WillNotClose PrintWriter out) {
            Validate.notNull(out);
            this.out = out;
        }

        @Override
        public void analyzeTrail(@Nullable Trail trail) {
            if (trail != null) {
                out.println(trail.toString());
            }
        }

        @Override
        public void shutdown() {
        }

    }

}
