/*
 * Gives an entity a creation timestamp and the integer ID of the creating user.
 */
package ch.ipi.esv.util.bo.base.jpa;

import java.sql.Timestamp;

public interface Createable {
    public Timestamp getCreateTime();

    public void setCreateTime(final Timestamp createTime);

    public Integer getCreateUserID();

    public void setCreateUserID(final Integer createUserID);
}
