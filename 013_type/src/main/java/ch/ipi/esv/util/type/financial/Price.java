package ch.ipi.esv.util.type.financial;

import java.io.Serializable;
import java.math.RoundingMode;

import org.apache.commons.lang3.Validate;
import org.joda.money.Money;

/**
 * The {@link Price} provides everything needed for calculation of the total price
 * for a bunch of same items. This can be used to model prices like
 *
 * <ul>
 * <li>5 Stamps 3 Franks</li>
 * <li>12 eggs for 4 euros</li>
 * <li>2 for the price of one</li>
 * </ul>
 */
public class Price implements Serializable {

    private static final long serialVersionUID = -32985600L;

    /**
     * Starts at 1 because the constructor sets the price first, which already divides by this
     * value.
     */
    private int itemsPerPrice = 1;
    private Money price;
    private Money pricePerItem;
    private int numberOfFreeItems = 0;

    public Price(final Money price) {
        this(price, 1);
    }

    public Price(final Money price, final int itemsPerPrice) {
        this(price, itemsPerPrice, 0);
    }

    public Price(final Money price, final int itemsPerPrice, final int numberOfFreeItems) {
        setPrice(price);
        setItemsPerPrice(itemsPerPrice);
        setNumberOfFreeItems(numberOfFreeItems);
    }

    public Money getPrice() {
        return price;
    }

    public void setPrice(final Money price) {
        Validate.notNull(price);
        if (IPIMoney.toEnum(price) == null) {
            throw new IllegalArgumentException("Currency " + price.getCurrencyUnit() + " is not supported");
        }
        this.price = price;
        calculatePricePerItem();
    }

    public int getNumberOfFreeItems() {
        return numberOfFreeItems;
    }

    public void setNumberOfFreeItems(final int numberOfFreeItems) {
        if (numberOfFreeItems < 0) {
            throw new IllegalArgumentException("Number of free items must be at least 0");
        }
        this.numberOfFreeItems = numberOfFreeItems;
        calculatePricePerItem();
    }

    public int getItemsPerPrice() {
        return itemsPerPrice;
    }

    public void setItemsPerPrice(final int itemsPerPrice) {
        if (itemsPerPrice < 1) {
            throw new IllegalArgumentException("Items per price must be at least 1");
        }
        this.itemsPerPrice = itemsPerPrice;
        calculatePricePerItem();
    }

    public Money getPricePerItem() {
        return pricePerItem;
    }

    /**
     * Ignores free items. Example: 3.00 CHF for 5 items gives 0.60 per item.
     */
    private void calculatePricePerItem() {
        pricePerItem = price.dividedBy(itemsPerPrice, RoundingMode.HALF_UP);
    }

    /**
     * Gets the total price for a number of items.
     *
     * @param numberOfItems Number of items to get the total price for..
     * @return Total price for the number of items.
     */
    public Money getTotal(final int numberOfItems) {
        // Multiplying before dividing rounds once: 1.00 for 3 items, bought 3 times, totals 1.00,
        // not 3 x 0.33. Free items are subtracted once from the count, not per group; a total
        // below zero becomes zero in the same currency.
        final Money total = price.multipliedBy(numberOfItems - numberOfFreeItems).dividedBy(itemsPerPrice, RoundingMode.HALF_UP);
        if (total.isNegative()) {
            return total.withAmount(0.0d);
        }
        return total;
    }

}
