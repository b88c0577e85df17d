package ch.ipi.esv.util.reflection;

/**
 * Checks whether a type lies in a BO package.
 */
public class BOTypeChecker
{
    private BOTypeChecker()
    {
    }
    
    /**
     * Checks if objects type is a BO.
     *
     * @param object object to be checked. Must not be <code>null</code>.
     * @return <code>true</code> if type of object is a BO, otherwise <code>false</code> is
     * returned.
     *
     * @throws IllegalArgumentException if object is <code>null</code>.
     */
    public static boolean isBO(Object object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException("No object specified");
        }
        
        Class<?> clazz = object.getClass();
        
        // A Class argument is checked as that type itself, not as an instance of Class.
        if (object instanceof Class)
        {
            clazz = (Class<?>) object;
        }
        
        final Package classPackage = clazz.getPackage();
        
        // Classes without a package object never count as BO.
        if (classPackage == null)
        {
            return false;
        }
        
        final String packageName = classPackage.getName();
        
        if (!packageName.startsWith("ch.ipi."))
        {
            return false;
        }
        
        // Matches "ch.ipi.x.bo" and "ch.ipi.x.bo.y" but not "ch.ipi.x.bom".
        return packageName.endsWith(".bo") || packageName.contains(".bo.");
    }
}
