/*
 * Exposes a settable integer version number on an entity.
 */
package ch.ipi.esv.util.bo.base.jpa;

public interface Versioned {
    public Integer getVersion();

    public void setVersion(final Integer version);
}
