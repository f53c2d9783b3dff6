/*
 * Turns user input and a list selection into values with two static lookups. parseAmount converts
 * a typed amount string into a Double and falls back to 0.0 instead of throwing. currencyName maps
 * a zero-based list index to a display string that names a currency and ends with its three-letter
 * code in parentheses. The two methods share no state and can be called in any order, because each
 * works only on its argument and local variables. Both are package-private, so only classes in
 * this package can reach them.
 */
package com.welvaza.ryanfarewatchair;

/**
 * Static helper methods
 */
public class CurrencyHelper {

    /**
     * Parse amount from user; empty or invalid input gives 0.0
     * @param amount The user amount
     * @return Double
     */
    static Double parseAmount(String amount) {
        // Starts at 0.0 so that any path without a successful parse keeps the fallback value. The
        // primitive double is autoboxed to a Double on return, so this method never hands back
        // null.
        double result = 0.0;
        // A null argument makes amount.isEmpty() throw NullPointerException inside this try, and
        // the catch below turns that into 0.0. Null, empty and unparseable input therefore all
        // return the same value.
        try {
            // The empty check runs before parsing because Double.valueOf("") would throw
            // NumberFormatException. Both routes end at 0.0, but "" takes this branch and never
            // reaches the catch. A whitespace-only string such as "   " is not empty, so it goes
            // to the parse, fails there and ends in the catch.
            if (amount.isEmpty()) {
                result = 0.0;
            } else {
                // Double.valueOf trims surrounding whitespace and accepts signs, exponents and the
                // words NaN and Infinity. So " 12.5 " gives 12.5, "-3" gives -3.0, "1e3" gives
                // 1000.0 and "NaN" gives NaN, and nothing here rejects negative or non-finite
                // results. A comma decimal such as "12,5" throws and ends in the catch with 0.0.
                result = Double.valueOf(amount);
            }
        }
        catch (Exception e) {
            // Catching Exception rather than only NumberFormatException also covers the null case.
            // A caller cannot tell a typed "0" from rejected input, since both come back as 0.0.
            result = 0.0;
        }
        // result holds either the parsed value or the 0.0 set by one of the branches above; this
        // return is the method's single exit.
        return result;
    }


    /**
     * Get the currency name for a list position
     * @param position The selected position
     * @return String
     */
    static String currencyName(int position) {
        // Starts as the Euro string, so any position without a case label returns "Euro (EUR)"
        // rather than null. Examples are -1, or any value of 204 or above.
        String nativeCurrency = "Euro (EUR)";
        // The lookup goes purely by index, and the case labels run without gaps from 0 to 203.
        // Nothing here checks that a position belongs to a particular entry: an index means
        // something only relative to the order these labels encode. Inserting or removing an entry
        // in the middle means renumbering every later label by hand. Many positions share one
        // string, so a returned name cannot be turned back into a unique position.
        switch (position) {
            // Position 0 gives "Danish Krone (DKK)". The same string is also assigned at 19 and
            // 45, so equal results come from unrelated indices.
            case 0:
                nativeCurrency = "Danish Krone (DKK)";
                break;
            case 1:
                nativeCurrency = "British Pound (GBP)";
                // Each break stops fall-through into the next case. Without this one, position 1
                // would run on into case 2 and return "Moroccan Dirham (MAD)" instead of the pound
                // string.
                break;
            case 2:
                nativeCurrency = "Moroccan Dirham (MAD)";
                break;
            case 3:
                nativeCurrency = "Euro (EUR)";
                break;
            // This label assigns the same Euro string as the initial value. Because the index is
            // pinned explicitly, changing the initial value above would not alter what this
            // position returns.
            case 4:
                nativeCurrency = "Euro (EUR)";
                break;
            case 5:
                nativeCurrency = "Euro (EUR)";
                break;
            case 6:
                nativeCurrency = "Euro (EUR)";
                break;
            case 7:
                nativeCurrency = "Euro (EUR)";
                break;
            case 8:
                nativeCurrency = "Euro (EUR)";
                break;
            case 9:
                nativeCurrency = "Euro (EUR)";
                break;
            case 10:
                nativeCurrency = "Euro (EUR)";
                break;
            case 11:
                nativeCurrency = "Euro (EUR)";
                break;
            case 12:
                nativeCurrency = "Euro (EUR)";
                break;
            case 13:
                nativeCurrency = "Euro (EUR)";
                break;
            case 14:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 15:
                nativeCurrency = "Euro (EUR)";
                break;
            case 16:
                nativeCurrency = "Euro (EUR)";
                break;
            case 17:
                nativeCurrency = "Euro (EUR)";
                break;
            case 18:
                nativeCurrency = "Euro (EUR)";
                break;
            case 19:
                nativeCurrency = "Danish Krone (DKK)";
                break;
            case 20:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 21:
                nativeCurrency = "Euro (EUR)";
                break;
            case 22:
                nativeCurrency = "Euro (EUR)";
                break;
            case 23:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 24:
                nativeCurrency = "Euro (EUR)";
                break;
            case 25:
                nativeCurrency = "Euro (EUR)";
                break;
            case 26:
                nativeCurrency = "Euro (EUR)";
                break;
            case 27:
                nativeCurrency = "Euro (EUR)";
                break;
            case 28:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 29:
                nativeCurrency = "Euro (EUR)";
                break;
            // Position 30 gives the koruna string, which is also assigned at 135 and 153 further
            // down.
            case 30:
                nativeCurrency = "Czech Koruna (CZK)";
                break;
            case 31:
                nativeCurrency = "Euro (EUR)";
                break;
            case 32:
                nativeCurrency = "Euro (EUR)";
                break;
            case 33:
                nativeCurrency = "Euro (EUR)";
                break;
            // Position 34 returns the forint string, and no other label in this switch assigns it.
            case 34:
                nativeCurrency = "Hungarian Forint (HUF)";
                break;
            case 35:
                nativeCurrency = "Polish Zloty (PLN)";
                break;
            case 36:
                nativeCurrency = "Euro (EUR)";
                break;
            case 37:
                nativeCurrency = "Euro (EUR)";
                break;
            case 38:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 39:
                nativeCurrency = "Euro (EUR)";
                break;
            case 40:
                nativeCurrency = "Euro (EUR)";
                break;
            case 41:
                nativeCurrency = "Euro (EUR)";
                break;
            case 42:
                nativeCurrency = "Euro (EUR)";
                break;
            case 43:
                nativeCurrency = "Euro (EUR)";
                break;
            case 44:
                nativeCurrency = "Euro (EUR)";
                break;
            case 45:
                nativeCurrency = "Danish Krone (DKK)";
                break;
            case 46:
                nativeCurrency = "Euro (EUR)";
                break;
            case 47:
                nativeCurrency = "Euro (EUR)";
                break;
            case 48:
                nativeCurrency = "Euro (EUR)";
                break;
            case 49:
                nativeCurrency = "Euro (EUR)";
                break;
            case 50:
                nativeCurrency = "Euro (EUR)";
                break;
            case 51:
                nativeCurrency = "Euro (EUR)";
                break;
            case 52:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 53:
                nativeCurrency = "Euro (EUR)";
                break;
            case 54:
                nativeCurrency = "Euro (EUR)";
                break;
            case 55:
                nativeCurrency = "Euro (EUR)";
                break;
            case 56:
                nativeCurrency = "Euro (EUR)";
                break;
            case 57:
                nativeCurrency = "Euro (EUR)";
                break;
            case 58:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 59:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 60:
                nativeCurrency = "Euro (EUR)";
                break;
            case 61:
                nativeCurrency = "Euro (EUR)";
                break;
            case 62:
                nativeCurrency = "Euro (EUR)";
                break;
            case 63:
                nativeCurrency = "Moroccan Dirham (MAD)";
                break;
            case 64:
                nativeCurrency = "Euro (EUR)";
                break;
            case 65:
                nativeCurrency = "Euro (EUR)";
                break;
            case 66:
                nativeCurrency = "Euro (EUR)";
                break;
            case 67:
                nativeCurrency = "Euro (EUR)";
                break;
            case 68:
                nativeCurrency = "Polish Zloty (PLN)";
                break;
            case 69:
                nativeCurrency = "Euro (EUR)";
                break;
            case 70:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 71:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 72:
                nativeCurrency = "Euro (EUR)";
                break;
            case 73:
                nativeCurrency = "Euro (EUR)";
                break;
            // Position 74 gives the krona string, which is also assigned at 171, 172 and 198.
            case 74:
                nativeCurrency = "Swedish Krona (SEK)";
                break;
            case 75:
                nativeCurrency = "Euro (EUR)";
                break;
            // Position 76 gives the Norwegian krone string, which is also assigned at the adjacent
            // labels 133 and 134.
            case 76:
                nativeCurrency = "Norwegian Krone (NOK)";
                break;
            case 77:
                nativeCurrency = "Euro (EUR)";
                break;
            case 78:
                nativeCurrency = "Euro (EUR)";
                break;
            case 79:
                nativeCurrency = "Euro (EUR)";
                break;
            case 80:
                nativeCurrency = "Polish Zloty (PLN)";
                break;
            // Position 81 returns the litas string, which is also assigned at 196.
            case 81:
                nativeCurrency = "Lithuanian Litas (LTL)";
                break;
            case 82:
                nativeCurrency = "Euro (EUR)";
                break;
            case 83:
                nativeCurrency = "Euro (EUR)";
                break;
            case 84:
                nativeCurrency = "Euro (EUR)";
                break;
            case 85:
                nativeCurrency = "Euro (EUR)";
                break;
            case 86:
                nativeCurrency = "Polish Zloty (PLN)";
                break;
            case 87:
                nativeCurrency = "Euro (EUR)";
                break;
            case 88:
                nativeCurrency = "Euro (EUR)";
                break;
            case 89:
                nativeCurrency = "Euro (EUR)";
                break;
            case 90:
                nativeCurrency = "Euro (EUR)";
                break;
            case 91:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 92:
                nativeCurrency = "Euro (EUR)";
                break;
            case 93:
                nativeCurrency = "Euro (EUR)";
                break;
            case 94:
                nativeCurrency = "Euro (EUR)";
                break;
            case 95:
                nativeCurrency = "Euro (EUR)";
                break;
            case 96:
                nativeCurrency = "Euro (EUR)";
                break;
            case 97:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 98:
                nativeCurrency = "Polish Zloty (PLN)";
                break;
            case 99:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 100:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 101:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 102:
                nativeCurrency = "Euro (EUR)";
                break;
            case 103:
                nativeCurrency = "Euro (EUR)";
                break;
            case 104:
                nativeCurrency = "Polish Zloty (PLN)";
                break;
            case 105:
                nativeCurrency = "Euro (EUR)";
                break;
            case 106:
                nativeCurrency = "Euro (EUR)";
                break;
            case 107:
                nativeCurrency = "Euro (EUR)";
                break;
            case 108:
                nativeCurrency = "Euro (EUR)";
                break;
            case 109:
                nativeCurrency = "Euro (EUR)";
                break;
            case 110:
                nativeCurrency = "Euro (EUR)";
                break;
            case 111:
                nativeCurrency = "British Pound (GBP)";
                break;
            // Position 112 gives the dirham string, which also appears at 2, 63, 121, 136, 155 and
            // 178. Each of these needs its own label, because the Euro initial value would
            // otherwise take over.
            case 112:
                nativeCurrency = "Moroccan Dirham (MAD)";
                break;
            case 113:
                nativeCurrency = "Euro (EUR)";
                break;
            case 114:
                nativeCurrency = "Euro (EUR)";
                break;
            case 115:
                nativeCurrency = "Euro (EUR)";
                break;
            case 116:
                nativeCurrency = "Euro (EUR)";
                break;
            case 117:
                nativeCurrency = "Euro (EUR)";
                break;
            case 118:
                nativeCurrency = "Euro (EUR)";
                break;
            case 119:
                nativeCurrency = "Euro (EUR)";
                break;
            case 120:
                nativeCurrency = "Euro (EUR)";
                break;
            case 121:
                nativeCurrency = "Moroccan Dirham (MAD)";
                break;
            case 122:
                nativeCurrency = "Euro (EUR)";
                break;
            case 123:
                nativeCurrency = "Euro (EUR)";
                break;
            case 124:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 125:
                nativeCurrency = "British Pound (GBP)";
                break;
            case 126:
                nativeCurrency = "Euro (EUR)";
                break;
            case 127:
                nativeCurrency = "Euro (EUR)";
                break;
            case 128:
                nativeCurrency = "Euro (EUR)";
                break;
            case 129:
                nativeCurrency = "Euro (EUR)";
                break;
            case 130:
                nativeCurrency = "Polish Zloty (PLN)";
                break;
            case 131:
                nativeCurrency = "Euro (EUR)";
                break;
            case 132:
                nativeCurrency = "Euro (EUR)";
                break;
            case 133:
                nativeCurrency = "Norwegian Krone (NOK)";
                break;
            case 134:
                nativeCurrency = "Norwegian Krone (NOK)";
                break;
            case 135:
                nativeCurrency = "Czech Koruna (CZK)";
                break;
            case 136:
                nativeCurrency = "Moroccan Dirham (MAD)";
                break;
            case 137:
                nativeCurrency = "Euro (EUR)";
                break;
            case 138:
                nativeCurrency = "Euro (EUR)";
                break;
            case 139:
                nativeCurrency = "Euro (EUR)";
                break;
            case 140:
                nativeCurrency = "Euro (EUR)";
                break;
            case 141:
                nativeCurrency = "Euro (EUR)";
                break;
            case 142:
                nativeCurrency = "Euro (EUR)";
                break;
            case 143:
                nativeCurrency = "Euro (EUR)";
                break;
            case 144:
                nativeCurrency = "Euro (EUR)";
                break;
            case 145:
                nativeCurrency = "Euro (EUR)";
                break;
            case 146:
                nativeCurrency = "Euro (EUR)";
                break;
            case 147:
                nativeCurrency = "Euro (EUR)";
                break;
            case 148:
                nativeCurrency = "Euro (EUR)";
                break;
            case 149:
                nativeCurrency = "Euro (EUR)";
                break;
            case 150:
                nativeCurrency = "Euro (EUR)";
                break;
            case 151:
                nativeCurrency = "Euro (EUR)";
                break;
            // Position 152 gives the zloty string. This string is assigned at more scattered
            // labels than any other non-Euro name, for example at 35, 68, 130 and 175 as well.
            case 152:
                nativeCurrency = "Polish Zloty (PLN)";
                break;
            case 153:
                nativeCurrency = "Czech Koruna (CZK)";
                break;
            case 154:
                nativeCurrency = "Euro (EUR)";
                break;
            case 155:
                nativeCurrency = "Moroccan Dirham (MAD)";
                break;
            case 156:
                nativeCurrency = "Euro (EUR)";
                break;
            case 157:
                nativeCurrency = "Euro (EUR)";
                break;
            case 158:
                nativeCurrency = "Euro (EUR)";
                break;
            case 159:
                nativeCurrency = "Euro (EUR)";
                break;
            case 160:
                nativeCurrency = "Euro (EUR)";
                break;
            case 161:
                nativeCurrency = "Euro (EUR)";
                break;
            case 162:
                nativeCurrency = "Polish Zloty (PLN)";
                break;
            case 163:
                nativeCurrency = "Euro (EUR)";
                break;
            case 164:
                nativeCurrency = "Euro (EUR)";
                break;
            case 165:
                nativeCurrency = "Euro (EUR)";
                break;
            case 166:
                nativeCurrency = "Euro (EUR)";
                break;
            case 167:
                nativeCurrency = "Euro (EUR)";
                break;
            case 168:
                nativeCurrency = "Euro (EUR)";
                break;
            case 169:
                nativeCurrency = "Euro (EUR)";
                break;
            case 170:
                nativeCurrency = "Euro (EUR)";
                break;
            case 171:
                nativeCurrency = "Swedish Krona (SEK)";
                break;
            case 172:
                nativeCurrency = "Swedish Krona (SEK)";
                break;
            case 173:
                nativeCurrency = "Euro (EUR)";
                break;
            case 174:
                nativeCurrency = "Euro (EUR)";
                break;
            case 175:
                nativeCurrency = "Polish Zloty (PLN)";
                break;
            case 176:
                nativeCurrency = "Euro (EUR)";
                break;
            case 177:
                nativeCurrency = "Euro (EUR)";
                break;
            case 178:
                nativeCurrency = "Moroccan Dirham (MAD)";
                break;
            case 179:
                nativeCurrency = "Euro (EUR)";
                break;
            case 180:
                nativeCurrency = "Euro (EUR)";
                break;
            case 181:
                nativeCurrency = "Euro (EUR)";
                break;
            case 182:
                nativeCurrency = "Euro (EUR)";
                break;
            case 183:
                nativeCurrency = "Euro (EUR)";
                break;
            case 184:
                nativeCurrency = "Euro (EUR)";
                break;
            case 185:
                nativeCurrency = "Euro (EUR)";
                break;
            case 186:
                nativeCurrency = "Euro (EUR)";
                break;
            case 187:
                nativeCurrency = "Euro (EUR)";
                break;
            case 188:
                nativeCurrency = "Euro (EUR)";
                break;
            case 189:
                nativeCurrency = "Euro (EUR)";
                break;
            case 190:
                nativeCurrency = "Euro (EUR)";
                break;
            case 191:
                nativeCurrency = "Euro (EUR)";
                break;
            case 192:
                nativeCurrency = "Euro (EUR)";
                break;
            case 193:
                nativeCurrency = "Euro (EUR)";
                break;
            case 194:
                nativeCurrency = "Euro (EUR)";
                break;
            case 195:
                nativeCurrency = "Euro (EUR)";
                break;
            case 196:
                nativeCurrency = "Lithuanian Litas (LTL)";
                break;
            case 197:
                nativeCurrency = "Euro (EUR)";
                break;
            case 198:
                nativeCurrency = "Swedish Krona (SEK)";
                break;
            case 199:
                nativeCurrency = "Polish Zloty (PLN)";
                break;
            // The consecutive labels 199, 200 and 201 all assign the zloty string. A selection
            // moving within that run therefore gets the same result.
            case 200:
                nativeCurrency = "Polish Zloty (PLN)";
                break;
            case 201:
                nativeCurrency = "Polish Zloty (PLN)";
                break;
            case 202:
                nativeCurrency = "Euro (EUR)";
                break;
            // 203 is the highest label. Position 204 or above, like any negative position, matches
            // no case and keeps the Euro initial value. So a new non-Euro entry beyond 203 returns
            // Euro unless a matching case is added here.
            case 203:
                nativeCurrency = "Euro (EUR)";
                break;
        }
        // The returned string always ends with a three-letter code in parentheses. For example,
        // position 35 gives "Polish Zloty (PLN)" and position 100 gives "British Pound (GBP)".
        return nativeCurrency;
    }
}
