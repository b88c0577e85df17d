/*
 * Exposes an object's UUID string; the constant names its field.
 */
package ch.ipi.esv.util.type;

/**
 * Universally Unique Identities.
 */
public interface UniversallyUnique
{

    public static final String UUID_FIELD_NAME = "uuid";

    public String getUuid();
    
    
}
