/*
 * Exposes validity as a settable Joda interval plus read-only start and end timestamps.
 */
package ch.ipi.esv.util.bo.base.jpa;

import java.sql.Timestamp;

import org.joda.time.Interval;

public interface Historized {
    public Interval getValidity();

    public void setValidity(final Interval validity);

    public Timestamp getValidFrom();

    public Timestamp getValidTo();

}
