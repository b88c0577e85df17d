package ch.ipi.esv.util.type.financial;

import ch.ipi.esv.util.type.enums.ValueBasedEnum;

import java.math.BigDecimal;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.money.BigMoney;
import org.joda.money.CurrencyUnit;
import org.joda.money.Money;

/**
 * Enumeration of supported currencies.
 */
public enum IPIMoney implements ValueBasedEnum<Money> {

    /**
     * Swiss Franc.
     */
    SWISS_FRANC(Money.zero(CurrencyUnit.CHF)),
    /**
     * Euro.
     */
    EURO(Money.zero(CurrencyUnit.EUR));

    private static final int TWO_DIGITS = 2;
    private static final int FOUR_DIGITS = 4;

    /**
     * Kept as BigMoney at the currency's scale; each getter converts back to Money.
     */
    private BigMoney money;

    private IPIMoney(final Money money) {
        this.money = money.toBigMoney();
    }

    @Override
    @Nonnull
    public Money getValue() {
        return money.toMoney();
    }

    @Override
    public ValueBasedEnum<Money> valueToEnum(Money value) {
        return toEnum(value);
    }

    /**
     * Translates a {@linkplain Money} value to the corresponding {@linkplain IPIMoney} enum.
     * Result is {@code null} if no matching enum was found.
     * @param value a {@linkplain Money} value or {@code null}
     * @return the corresponding {@linkplain IPIMoney} enum or {@code null} if no matching enum was found
     */
    @CheckForNull
    public static IPIMoney toEnum(@Nullable Money value) {
        if (value == null) {
            return null;
        }

        for (IPIMoney ipiMoney : values()) {
            // Matches by currency only; the amount of value is ignored.
            if (value.getCurrencyUnit().equals(ipiMoney.money.getCurrencyUnit())) {
                return ipiMoney;
            }
        }

        return null;
    }

    @Nonnull
    public CurrencyUnit getCurrencyUnit() {
        return money.getCurrencyUnit();
    }

    @Nonnull
    public Money withAmount(final double amount) {
        // toMoney does not round, so amounts with more decimals than the currency allows, e.g.
        // 1.005 CHF, throw.
        return money.withAmount(amount).toMoney();
    }

    @Nonnull
    public Money withMajorAmount(final long major) {
        return withMajorMinorAmount(major, 0L);
    }

    @Nonnull
    public Money withMinorAmount(final long minor) {
        return withMajorMinorAmount(0L, minor);
    }

    @Nonnull
    public Money withMajorMinorAmount(final long major, final long minor) {
        // Example: major 3 and minor 5 in CHF give 3.05; minor 150 alone gives 1.50.
        return money.plusMajor(major).plusMinor(minor).toMoney();
    }

    /**
     * Factory method to convert {@linkplain BigDecimal} value with a scale of 2 or 4 to {@linkplain Money} type. That
     * means, the {@linkplain IPIMoney} enum value will be set with this method. Proper rounding must be done before
     * calling this method.
     * @param majorMinorAmount major/minor amount with a valid scale (2 or 4)
     * @return major/minor amount as Money object using the enum's {@linkplain CurrencyUnit}
     */
    @Nonnull
    public Money withMajorMinorAmount(final BigDecimal majorMinorAmount) {
        // Scale 2 is added directly. Scale 4 is reduced to the currency scale without rounding, so
        // 12.3400 works but 12.3456 throws. Other scales are rejected.
        final int scale = majorMinorAmount.scale();
        if (scale == TWO_DIGITS) {
            return money.plus(majorMinorAmount).toMoney();
        }
        if (scale == FOUR_DIGITS) {
            return money.plus(majorMinorAmount).withCurrencyScale().toMoney();
        }
        throw new IllegalArgumentException("Major/minor amount must have a scale of 2");
    }

}
