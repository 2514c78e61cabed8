/*
 * Holds a stop district as a number string, a short code and a display name, and supplies a fixed
 * catalogue of them through getAll. getReference joins number and code with no separator, and
 * toString adds the name after a dash, so the same instances can serve as list labels and as
 * lookup keys.
 */
package de.mibelix.mec.models;

import java.util.ArrayList;

public class StopDistrict {
    public String number;
    public String code;
    public String name;

    /**
     * Stores the three parts as given and checks none of them, so a null part shows up as the text
     * "null" in toString and getReference.
     */
    public StopDistrict(String number, String code, String name) {
        this.number = number;
        this.code = code;
        this.name = name;
    }

    @Override
    public String toString() {
        // For ("01", "ELB", "Elbvororte") this yields "01ELB - Elbvororte".
        return this.number + this.code + " - " + this.name;
    }

    /**
     * Same prefix as toString without the name, e.g. "01ELB"; two districts whose number and code
     * concatenate to the same text give the same reference.
     */
    public String getReference() {
        return this.number + this.code;
    }


    /**
     * Builds a new list on every call, so a caller may change the result without affecting later
     * calls. Entries appear in the order they are added below; the list is not sorted by number.
     */
    public static ArrayList<StopDistrict> getAll() {
        ArrayList<StopDistrict> districts = new ArrayList<StopDistrict>();

        districts.add(new StopDistrict("01", "ELB", "Elbvororte"));
        districts.add(new StopDistrict("03", "EID", "Eidelstedt"));
        districts.add(new StopDistrict("04", "SCH", "Schnelsen"));
        districts.add(new StopDistrict("05", "NOR", "Norderstedt"));
        districts.add(new StopDistrict("08", "VOL", "Volksdorf"));
        districts.add(new StopDistrict("09", "POP", "Poppenbüttel"));
        districts.add(new StopDistrict("11", "TON", "Tonndorf"));
        districts.add(new StopDistrict("12", "BIL", "Billstedt"));
        districts.add(new StopDistrict("13", "BER", "Bergedorf"));
        districts.add(new StopDistrict("14", "SÜD", "Süderelbe"));
        districts.add(new StopDistrict("17", "FIN", "Finkenwerder"));
        districts.add(new StopDistrict("18", "VED", "Veddel"));
        districts.add(new StopDistrict("23", "BET", "Berliner Tor"));
        districts.add(new StopDistrict("22", "AST", "Altstadt"));
        districts.add(new StopDistrict("25", "STG", "St.Georg"));
        districts.add(new StopDistrict("27", "WAN", "Wandsbek"));
        districts.add(new StopDistrict("28", "HAM", "Hamburger"));
        districts.add(new StopDistrict("29", "BAR", "Barmbek"));
        districts.add(new StopDistrict("31", "WIN", "Winterhude"));
        districts.add(new StopDistrict("32", "OHL", "Ohlsdorf"));
        districts.add(new StopDistrict("34", "ROT", "Rotherbaum"));
        districts.add(new StopDistrict("35", "EPP", "Eppendorf"));
        districts.add(new StopDistrict("36", "ALS", "Alsterdorf"));
        districts.add(new StopDistrict("37", "FLG", "Flughafen"));
        districts.add(new StopDistrict("39", "OST", "Osterstraße"));
        districts.add(new StopDistrict("40", "BAH", "Bahrenfeld"));
        districts.add(new StopDistrict("41", "STE", "Stellingen"));
        districts.add(new StopDistrict("43", "ALT", "Altona"));
        districts.add(new StopDistrict("46", "OTH", "Othmarschen"));
        districts.add(new StopDistrict("47", "GÄN", "Gänsemarkt"));


        return districts;
    }
}
