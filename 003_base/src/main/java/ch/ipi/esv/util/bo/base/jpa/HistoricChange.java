package ch.ipi.esv.util.bo.base.jpa;

/**
 * Interface for persistent objects having a "link" to its parent in history.
 */
public interface HistoricChange {
    /**
     * The change ID is an Integer wrapper, so it may be null.
     */
    public Integer getChangeID();

    public void setChangeID(final Integer changeID);
}
