package ch.ipi.esv.util.bo.base.jpa;

import java.sql.Timestamp;

import org.joda.time.Interval;

/**
 * Very common interface for entities with usability interval.
 *
 */
public interface Limited {

    /**
     * Usability is exposed both as an Interval and as Timestamp bounds.
     */
    public void setUsability(final Interval usability);

    public Interval getUsability();

    public Timestamp getUseableFrom();

    public Timestamp getUseableTo();
}
