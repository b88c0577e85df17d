/*
 * Frameworks a FrameworkConvention annotation can name, plus the current project.
 */
package ch.ipi.esv.util.type.annotation;

public enum Framework
{
    JAVA_SERIALIZATION,
    EJB,
    CDI,
    JAXB,
    JAXRS,
    CURRENT_PROJECT
}
