package ch.ipi.esv.util.reflection.clazz;

import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods to find the classes of a package.
 */
public class PackageClasses
{
    private PackageClasses()
    {
        // private constructor
    }

    /**
     * Get the top level classes of the given package found by the context class loader, in directories and jars alike.
     * 
     * @param packageName
     *            the package name, e.g. {@code ch.ipi.esv.util.reflection}.
     * @return the classes of the package.
     * @throws ClassNotFoundException
     *             a class found can't be loaded.
     * @throws IOException
     *             the class path can't be read.
     */
    public static List<Class<?>> getClasses(String packageName)
        throws ClassNotFoundException, IOException
    {
        // The context class loader decides both what is scanned and what is loaded, so the result
        // follows the calling thread's class path.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        // Only top-level classes are listed, so nested classes are left out. An unknown package
        // gives an empty list.
        for (ClassPath.ClassInfo info : ClassPath.from(classLoader).getTopLevelClasses(packageName))
        {
            // Initialize is true, so each class runs its static initializer here. One failing
            // class ends the whole call and no list is returned.
            classes.add(Class.forName(info.getName(), true, classLoader));
        }
        return classes;
    }
}
