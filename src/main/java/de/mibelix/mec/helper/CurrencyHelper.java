/*
 * Translates the same currency shortcut codes, the strings "1" to "6", into a German name, an ISO
 * 4217 code or a symbol. Each lookup is a separate switch, so adding a currency means adding its
 * code to all three.
 */
package de.mibelix.mec.helper;

public class CurrencyHelper
{
    public static String getName(String shortcut)
    {
        String currency;

        // Switching on a null string throws NullPointerException; unknown codes give "NONE".
        switch (shortcut)
        {
            case "1":
                currency = "Euro";
                break;
            case "2":
                currency = "US Dollar";
                break;
            case "3":
                currency = "Kanadische Dollar";
                break;
            case "4":
                currency = "Japanische Yen";
                break;
            case "5":
                currency = "Schweizer Franken";
                break;
            case "6":
                currency = "Britische Pfund";
                break;
            default:
                currency = "NONE";
                break;
        }

        return currency;
    }

    public static String getIsoString(String shortcut)
    {
        String currency;

        switch (shortcut)
        {
            case "1":
                currency = "EUR";
                break;
            case "2":
                currency = "USD";
                break;
            case "3":
                currency = "CAD";
                break;
            case "4":
                currency = "JPY";
                break;
            case "5":
                currency = "CHF";
                break;
            case "6":
                currency = "GBP";
                break;
            default:
                // Unknown codes return the word "NONE" rather than an ISO code, so a caller can
                // tell them apart.
                currency = "NONE";
                break;
        }

        return currency;
    }

    public static String getSymbol(String shortcut)
    {
        String symbol;

        switch (shortcut)
        {
            case "1":
                symbol = "€";
                break;
            case "2":
                symbol = "$";
                break;
            case "3":
                // Codes "2" and "3" share "$", so the symbol alone cannot tell US from Canadian
                // dollars; getIsoString does.
                symbol = "$";
                break;
            case "4":
                symbol = "¥";
                break;
            case "5":
                symbol = "Fr";
                break;
            case "6":
                symbol = "£";
                break;
            default:
                // Unknown codes get an empty symbol here, unlike the "NONE" of the other two
                // lookups.
                symbol = "";
                break;
        }

        return symbol;
    }
}
