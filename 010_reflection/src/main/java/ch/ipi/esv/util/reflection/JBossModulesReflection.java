package ch.ipi.esv.util.reflection;

import ch.ipi.esv.util.type.Casting;
import ch.ipi.esv.util.type.invoke.MBeans;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.management.MBeanServer;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JBoss Modules reflection helper.
 */
public class JBossModulesReflection
{
    private static final Logger LOG = LoggerFactory.getLogger(JBossModulesReflection.class);
    
    private JBossModulesReflection()
    {
    }
    
    /**
     *
     * @param clazz a class or interface from a loader to introspect
     * @return simple module identifier if present
     */
    @Nonnull
    public static Optional<String> determineJBossModuleName(Class<?> clazz)
    {
        // clazz must not be null. Classes of the bootstrap loader have a null loader and give
        // absent.
        return determineJBossModuleName(clazz.getClassLoader());
    }
    
    /**
     *
     * @param loader a classloader to introspect
     * @return simple module identifier if present
     */
    @Nonnull
    public static Optional<String> determineJBossModuleName(@Nullable ClassLoader loader)
    {
        // Any failure is logged at debug level and turned into absent, not thrown. This includes a
        // loader that has no getModule method, as when running outside JBoss Modules.
        try
        {
            if (loader == null)
            {
                // bootstrap classloader
                return Optional.absent();
            }
            
            // reflectively reads the identifier of the loader's module
            final Object m = MethodUtils.invokeExactMethod(loader, "getModule");
            // invokeExactMethod needs exact parameter types. Both calls take no arguments.
            final Object i = MethodUtils.invokeExactMethod(m, "getIdentifier");
            // A null identifier becomes the string "null".
            return Optional.of(Objects.toString(i));
        }
        catch (RuntimeException | ReflectiveOperationException e)
        {
            LOG.debug("could not determine JBoss module name", e);
            return Optional.absent();
        }
    }
    
    /**
     * Finds the classloader of a module, loading the module through the module loader of the
     * anchor class (or of the context classloader if no anchor is given).
     *
     * @param moduleLoaderAnchor some class from the loader to use for visibility
     * @param moduleIdentifier module to find
     * @return module classloader if found
     */
    @Nonnull
    public static Optional<ClassLoader> getModuleLoader(@Nullable Class<?> moduleLoaderAnchor,
                                                        String moduleIdentifier)
    {
        try
        {
            // Without an anchor class, the thread context loader decides which module loader is
            // used.
            final ClassLoader anchor =
                    moduleLoaderAnchor == null
                            ? Thread.currentThread().getContextClassLoader()
                            : moduleLoaderAnchor.getClassLoader();
            if (anchor == null)
            {
                // Thrown inside the try, so the caller sees absent rather than this exception.
                throw new IllegalArgumentException(
                        "anchor loader must be given or context classloader must be set");
            }
            
            // parses the identifier with the anchor module's identifier class and gets its module loader
            final Object am = MethodUtils.invokeExactMethod(anchor, "getModule");
            // The identifier class comes from the anchor's own module. fromString is therefore
            // resolved in the anchor's class space, and this class needs no compile-time link to
            // JBoss Modules.
            final Class<?> mic = MethodUtils.invokeExactMethod(am, "getIdentifier").getClass();
            // Requires a static fromString taking exactly one String.
            final Object mi = MethodUtils.invokeExactStaticMethod(mic,
                                                                  "fromString",
                                                                  moduleIdentifier);
            // The module is loaded by the anchor module's loader, so only modules visible to that
            // loader can be found.
            final Object ml = MethodUtils.invokeExactMethod(am, "getModuleLoader");
            
            // loads the requested module
            final Object m = MethodUtils.invokeExactMethod(ml, "loadModule", mi);
            
            // returns the module's classloader
            return Optional.<ClassLoader> of(Casting.cast(MethodUtils.invokeExactMethod(m, "getClassLoader")));
        }
        catch (RuntimeException | ReflectiveOperationException e)
        {
            LOG.debug("could not determine JBoss module classloader", e);
            return Optional.absent();
        }
    }
    
    /**
     *
     * @return map of loader name (identifier of module of loader if present) to list of modules it
     * has loaded
     */
    @Nonnull
    public static Map<String, List<String>> getModuleNamesByLoader()
    {
        try
        {
            // fallback to platform server if JBoss is absent
            final Optional<MBeanServer> jbossMBeanServer = MBeans.selectMBeanServer(null,
                                                                                    MBeans.IS_JBOSS);
            // Without a JBoss MBean server, the default server is queried. It may hold no
            // ModuleLoader beans, which gives an empty map.
            final MBeanServer srv = jbossMBeanServer.isPresent() ? jbossMBeanServer.get()
                    : MBeans.getDefaultMBeanServer();
            final MBeans.Operation<String[]> getLoaded = MBeans.operation("queryLoadedModuleNames",
                                                                          new String[0]);
            final ImmutableMap.Builder<String, List<String>> result = ImmutableMap.builder();
            for (MBeans.MBeanHelper loader : MBeans.MBeanHelper.createAll(srv,
                                                MBeans.findMBeans(srv, "jboss.modules:type=ModuleLoader,name=*")))
            {
                // The short name is preferred. The full bean name is used only when no short name
                // exists.
                final String name = Optional.fromNullable(loader.getShortName()).or(loader.getName());
                result.put(name,
                           ImmutableList.copyOf(loader.invoke(getLoaded)));
            }
            // build() throws on duplicate keys. Two loaders with the same short name therefore end
            // up in the catch and yield an empty map.
            return result.build();
        }
        catch (RuntimeException e)
        {
            LOG.debug("could not list JBoss module names", e);
            return ImmutableMap.of();
        }
    }
}
