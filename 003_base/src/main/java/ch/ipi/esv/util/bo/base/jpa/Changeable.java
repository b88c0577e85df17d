/*
 * Gives an entity a last-change timestamp and the integer ID of the changing user.
 */
package ch.ipi.esv.util.bo.base.jpa;

import java.sql.Timestamp;

public interface Changeable {
    public Timestamp getChangeTime();

    public void setChangeTime(final Timestamp changeTime);

    public Integer getChangeUserID();

    public void setChangeUserID(final Integer changeUserID);
}
