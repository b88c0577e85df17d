/*
 * Holds package and class-name fragments; BOFieldFinder stops walking superclasses outside the
 * PACKAGE_CH_IPI prefix.
 */
package ch.ipi.esv.util.reflection.constants;

@SuppressWarnings("javadoc")
public interface ClassConstants
{
    // Package
    String PACKAGE_CH_IPI = "ch.ipi.";

    // Package/Class
    String PACKAGE_DOT_BO = ".bo";
    String PACKAGE_DOT_BO_DOT = PACKAGE_DOT_BO + '.';

    // Class
    String BO = "BO";
}
