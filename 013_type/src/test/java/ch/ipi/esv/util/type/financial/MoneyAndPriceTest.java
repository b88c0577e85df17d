/*
 * Tests the currency enum's amount factories and Price, which sets a money amount against a bundle
 * of items and derives per-item prices and totals.
 */
package ch.ipi.esv.util.type.financial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.joda.money.CurrencyUnit;
import org.joda.money.Money;
import org.junit.jupiter.api.Test;

class MoneyAndPriceTest {

  @Test void amountsAndCurrencies() {
    // 12 and 5 give 12.05, withMinorAmount(30) gives 0.30, and trailing zeros as in 7.2500 are
    // accepted.
    assertEquals(Money.parse("CHF 12.05"), IPIMoney.SWISS_FRANC.withMajorMinorAmount(12, 5));
    assertEquals(Money.parse("EUR 0.30"), IPIMoney.EURO.withMinorAmount(30));
    assertEquals(Money.parse("EUR 7.25"), IPIMoney.EURO.withMajorMinorAmount(new BigDecimal("7.2500")));
    assertEquals(IPIMoney.EURO, IPIMoney.toEnum(Money.parse("EUR 1.00")));
    // USD has no matching constant, so toEnum returns null.
    assertNull(IPIMoney.toEnum(Money.zero(CurrencyUnit.USD)));
    // The one-decimal 1.5 is expected to be refused for francs.
    assertThrows(IllegalArgumentException.class, () -> IPIMoney.SWISS_FRANC.withMajorMinorAmount(new BigDecimal("1.5")));
  }

  @Test void pricesForBundlesAndFreeItems() {
    Price stamps = new Price(IPIMoney.SWISS_FRANC.withMajorAmount(3), 5);
    // 3.00 for 5 gives 0.60 per item, and 7 items total 4.20.
    assertEquals(Money.parse("CHF 0.60"), stamps.getPricePerItem());
    assertEquals(Money.parse("CHF 4.20"), stamps.getTotal(7));

    Price twoForOne = new Price(IPIMoney.EURO.withMajorAmount(4), 2, 1);
    // With the extra argument 1, three items cost the same 4.00 as the bundle of two, and zero
    // items cost nothing.
    assertEquals(Money.parse("EUR 4.00"), twoForOne.getTotal(3));
    assertEquals(Money.parse("EUR 0.00"), twoForOne.getTotal(0));

    Price eggs = new Price(IPIMoney.EURO.withMajorAmount(4), 12);
    assertEquals(Money.parse("EUR 0.33"), eggs.getPricePerItem());
    // 4.00 for 12 rounds to 0.33 per item, yet 12 items total 4.00, not 12 × 0.33 = 3.96.
    assertEquals(Money.parse("EUR 4.00"), eggs.getTotal(12));

    assertThrows(IllegalArgumentException.class, () -> new Price(Money.parse("USD 1.00")));
    // A USD amount and a bundle of zero items are both refused.
    assertThrows(IllegalArgumentException.class, () -> new Price(Money.parse("CHF 1.00"), 0));
  }
}
