/*
 * Holds a settable replacement timestamp and the integer ID of the replacing user.
 */
package ch.ipi.esv.util.bo.base.jpa;

import java.sql.Timestamp;

public interface Replaceable {
    public Timestamp getReplaceTime();

    public void setReplaceTime(final Timestamp replaceTime);

    public Integer getReplaceUserID();

    public void setReplaceUserID(final Integer replaceUserID);

}
