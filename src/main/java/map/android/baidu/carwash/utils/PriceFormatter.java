/*
 * Converts amounts given in fen, as integers or strings, into display text by scaling them through
 * BigDecimal with two decimal places. The format methods keep two decimals and fall back to the
 * raw text for non-integers; the formatPrice methods drop trailing zeros and, for strings, let the
 * parse error propagate. A leading "¥" is added only when asked.
 */
package map.android.baidu.carwash.utils;

import java.math.BigDecimal;

/**
 * Turns the server's amounts, integers in hundredths of a yuan (fen), into the text the pages show.
 * <ul>
 * <li>format(String, boolean): an order's amount with two decimals, 2500 gives "25.00", or "¥25.00"
 * with the sign (the detail and rating pages shrink that first character).</li>
 * <li>format(int): a short amount without trailing zeros, 2500 gives "25", 2550 "25.5", 5 "0.05"
 * (a coupon's face, which its row shows beside its own "¥").</li>
 * <li>formatPrice(int): the short amount as a price label on its own, 2500 gives "¥25".</li>
 * <li>formatPrice(String|int, boolean): the short amount, with "¥" first when asked; without it,
 * for texts such as "%s元".</li>
 * </ul>
 */
public class PriceFormatter {

    public static final String CURRENCY_SIGN = "¥";

    private PriceFormatter() {
    }

    /**
     * Two decimals. An amount that is not an integer is shown as it came, so the page still shows
     * what the server sent.
     */
    public static String format(String amount, boolean withSign) {
        String text;
        try {
            // The value already has scale 2, so setScale(2) never rounds; "-150" gives "-1.50".
            text = yuan(parse(amount)).setScale(2).toPlainString();
        } catch (NumberFormatException e) {
            // " 12.5 " is not an integer, so it is shown trimmed as "12.5"; null gives an empty
            // string.
            text = amount == null ? "" : amount.trim();
        }
        return withSign ? CURRENCY_SIGN + text : text;
    }

    public static String format(int amount) {
        return formatPrice(amount, false);
    }

    public static String formatPrice(int amount) {
        return formatPrice(amount, true);
    }

    public static String formatPrice(int amount, boolean withSign) {
        // 2500 becomes 25.00, stripTrailingZeros gives 2.5E+1, and toPlainString writes it back as
        // "25" rather than in exponent form.
        String text = yuan(amount).stripTrailingZeros().toPlainString();
        return withSign ? CURRENCY_SIGN + text : text;
    }

    /**
     * @throws NumberFormatException when amount is not an integer
     */
    public static String formatPrice(String amount, boolean withSign) {
        return formatPrice(parse(amount), withSign);
    }

    private static int parse(String amount) {
        if (amount == null) {
            // Null is reported like any other non-integer, so format falls back to its raw-text
            // branch.
            throw new NumberFormatException("null amount");
        }
        // Surrounding whitespace is allowed, so " 2500 " parses as 2500.
        return Integer.parseInt(amount.trim());
    }

    private static BigDecimal yuan(int fen) {
        // An unscaled value of fen with scale 2 is exactly fen / 100, with no floating point
        // rounding.
        return BigDecimal.valueOf(fen, 2);
    }
}
