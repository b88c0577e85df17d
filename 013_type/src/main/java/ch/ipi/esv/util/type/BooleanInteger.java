/*
 * Maps between the database-style integers 0 and 1 and Java booleans, with each constant holding
 * both forms. The static converters toBoolean and toInteger look up the matching constant through
 * the valueToEnum overloads on TRUE. When no constant is found they throw
 * IllegalArgumentException, so a null Boolean or an unmatched integer ends in an exception rather
 * than a null result.
 */
package ch.ipi.esv.util.type;

import ch.ipi.esv.util.type.enums.EnumHelper;
import ch.ipi.esv.util.type.enums.NumberEnum;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A pair of integer/boolean encodings that is often used for database fields.
 */
public enum BooleanInteger implements NumberEnum<Integer> {
    FALSE( Boolean.FALSE ),
    TRUE( Boolean.TRUE );

    public static final int FALSE_INT = 0;
    public static final int TRUE_INT = 1;
    public static final int MINIMUM = FALSE_INT;
    public static final int MAXIMUM = TRUE_INT;

    private static final long serialVersionUID = 2047532994L;

    private final Integer integerValue;

    private final Boolean booleanValue;

    /**
     * The integer is derived from the flag, so FALSE gets 0 and TRUE gets 1, which getValue then
     * returns.
     */
    BooleanInteger( boolean booleanValue ) {
        this.integerValue = booleanValue ? TRUE_INT : FALSE_INT;
        this.booleanValue = Boolean.valueOf( booleanValue );
    }

    @Nonnull
    public Boolean toBoolean() {
        return booleanValue;
    }

    public boolean booleanValue() {
        return booleanValue.booleanValue();
    }

    @Override
    @Nonnull
    public Integer getValue() {
        return integerValue;
    }

    @Override
    public BooleanInteger valueToEnum( Integer value ) {
        return EnumHelper.valueToEnum( this, value );
    }

    @Nonnull
    public static Boolean toBoolean( Integer value ) {
        // TRUE serves only as a receiver for the lookup, and EnumHelper does the matching; a null
        // result leads to the exception below.
        final BooleanInteger booleanInteger = TRUE.valueToEnum( value );
        if ( booleanInteger != null ) {
            return booleanInteger.toBoolean();
        }
        throw new IllegalArgumentException( "Can't convert integer value " + value );
    }

    @CheckForNull
    public BooleanInteger valueToEnum( @Nullable Boolean value ) {
        if ( value == null ) {
            return null;
        }
        // The receiver is ignored: true maps to TRUE and false maps to FALSE.
        return value.booleanValue() ? TRUE : FALSE;
    }

    @Nonnull
    public static Integer toInteger( Boolean value ) {
        final BooleanInteger booleanInteger = TRUE.valueToEnum( value );
        if ( booleanInteger != null ) {
            return booleanInteger.getValue();
        }
        throw new IllegalArgumentException( "Can't convert boolean value " + value );
    }

}
