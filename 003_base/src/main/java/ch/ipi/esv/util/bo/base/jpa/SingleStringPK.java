package ch.ipi.esv.util.bo.base.jpa;

/**
 * Marker interface for persistent String ID based object
 *
 * @see Identified
 */
public interface SingleStringPK extends Identified<String> {
    /**
     * Narrows getID to String for string-keyed entities, which may be null.
     */
    public String getID();
}
