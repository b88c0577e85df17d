package ch.ipi.esv.util.bo.base.jpa;

import ch.ipi.esv.util.type.collection.Fun;
import ch.ipi.esv.util.type.invoke.MethodInvocations;

import com.google.common.base.Function;

/**
 * Markup trait signalizing integer identified entity.
 */
public interface SingleIntegerPK extends Identified<Integer> {

    /**
     * Narrows getID to Integer; GET_ID maps an entity to this value.
     */
    public Integer getID();

    /**
     * Extracts ID from object.
     */
    public static final Function<SingleIntegerPK, Integer> GET_ID = Fun.capture(MethodInvocations.emitter(
            SingleIntegerPK.class).getID());

}
