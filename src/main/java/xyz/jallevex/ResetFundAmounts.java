/*
 * Turns JSON numbers into exact non-negative longs and sums them with overflow checks; any bad
 * value throws instead of counting as zero.
 */
package xyz.jallevex;

import java.math.BigDecimal;

/** Strict sat amounts for the reset gate. Missing/negative/invalid are errors, not zero. */
final class ResetFundAmounts {

    private ResetFundAmounts() {}

    static long sats(Object value) {
        if (!(value instanceof Number)) throw new IllegalArgumentException("Missing or non-numeric balance");
        try {
            // Parsing the text through BigDecimal rejects fractions and out-of-range values: 2.0
            // gives 2, while 1.5 makes longValueExact throw.
            long sats = new BigDecimal(value.toString()).longValueExact();
            if (sats < 0) throw new IllegalArgumentException("Negative balance");
            return sats;
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("Invalid balance", e);
        }
    }

    static long add(long total, Object value) {
        return Math.addExact(total, sats(value));
    }
}
