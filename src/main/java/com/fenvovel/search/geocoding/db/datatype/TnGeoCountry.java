/*
 * Lists the countries the geocoder handles. Each constant carries its ISO 3166 alpha-3 and alpha-2
 * codes, an English display name and an ordered list of ACLanguage values. The constructor turns
 * the language code strings into ACLanguage values once, when the enum is initialised, and stores
 * them in a list that cannot be changed. parse finds a constant by alpha-3 code or display name.
 * toString yields the alpha-3 code, so the constants can be joined straight into table names.
 */
package com.fenvovel.search.geocoding.db.datatype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.fenvovel.address.common.datatype.ACLanguage;

public enum TnGeoCountry {
    // iso3, iso2, name, languages (ISO 639-2/B codes as in UniDB "name:xxx" tags, primary language first)
    US("USA", "US", "United States", "eng", "spa"),
    CANADA("CAN", "CA", "Canada", "eng", "fre"),
    MEXICO("MEX", "MX", "Mexico", "spa"),
    PUERTO_RICO("PRI", "PR", "Puerto Rico", "spa", "eng"),
    VIRGIN_ISLANDS("VIR", "VI", "Virgin Islands", "eng"),
    GB("GBR", "GB", "United Kingdom", "eng"),
    IRELAND("IRL", "IE", "Ireland", "eng", "gle"),
    GIBRALTAR("GIB", "GI", "Gibraltar", "eng"),
    ISLE_OF_MAN("IMN", "IM", "Isle of Man", "eng"),
    MALTA("MLT", "MT", "Malta", "mlt", "eng"),
    FRANCE("FRA", "FR", "France", "fre"),
    GERMANY("DEU", "DE", "Germany", "ger"),
    NETHERLANDS("NLD", "NL", "Netherlands", "dut"),
    BELGIUM("BEL", "BE", "Belgium", "dut", "fre", "ger"),
    SWITZERLAND("CHE", "CH", "Switzerland", "ger", "fre", "ita", "roh"),
    LIECHTENSTEIN("LIE", "LI", "Liechtenstein", "ger"),
    PORTUGAL("PRT", "PT", "Portugal", "por"),
    DENMARK("DNK", "DK", "Denmark", "dan"),
    NORWAY("NOR", "NO", "Norway", "nor"),
    SWEDEN("SWE", "SE", "Sweden", "swe"),
    FINDLAND("FIN", "FI", "Finland", "fin", "swe"),
    ESTONIA("EST", "EE", "Estonia", "est"),
    LATVIA("LVA", "LV", "Latvia", "lav"),
    LITHUANIA("LTU", "LT", "Lithuania", "lit"),
    RUSSIA("RUS", "RU", "Russia", "rus"),
    BELARUS("BLR", "BY", "Belarus", "bel", "rus"),
    UKRAINE("UKR", "UA", "Ukraine", "ukr"),
    POLAND("POL", "PL", "Poland", "pol"),
    CZECH_REPUBLIC("CZE", "CZ", "Czech Republic", "cze"),
    SLOVAKIA("SVK", "SK", "Slovakia", "slo"),
    HUNGARY("HUN", "HU", "Hungary", "hun"),
    ROMANIA("ROU", "RO", "Romania", "rum"),
    BULGARIA("BGR", "BG", "Bulgaria", "bul"),
    ALBANIA("ALB", "AL", "Albania", "alb"),
    BOSNIA_HERZEGOVINA("BIH", "BA", "Bosnia and Herzegovina", "bos", "hrv", "srp"),
    CROATIA("HRV", "HR", "Croatia", "hrv"),
    MONTENEGRO("MNE", "ME", "Montenegro", "srp"),
    SERBIA("SRB", "RS", "Serbia", "srp"),
    SLOVENIA("SVN", "SI", "Slovenia", "slv"),
    FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA("MKD", "MK", "Macedonia", "mac"),
    GREECE("GRC", "GR", "Greece", "gre"),
    TURKEY("TUR", "TR", "Turkey", "tur"),
    CYPRUS("CYP", "CY", "Cyprus", "gre", "tur"),
    GEORGIA("GEO", "GE", "Georgia", "geo"),
    BAHRAIN("BHR", "BH", "Bahrain", "ara"),
    ISRAEL("ISR", "IL", "Israel", "heb", "ara"),
    JORDAN("JOR", "JO", "Jordan", "ara"),
    KUWAIT("KWT", "KW", "Kuwait", "ara"),
    OMAN("OMN", "OM", "Oman", "ara"),
    LEBANON("LBN", "LB", "Lebanon", "ara"),
    BRAZIL("BRA", "BR", "Brazil", "por"),
    ARGENTINA("ARG", "AR", "Argentina", "spa"),
    CHILE("CHL", "CL", "Chile", "spa"),
    PERU("PER", "PE", "Peru", "spa"),
    URUGUAY("URY", "UY", "Uruguay", "spa"),
    VENEZUELA("VEN", "VE", "Venezuela", "spa"),
    CHINA("CHN", "CN", "China", "chi"),
    TAIWAN("TWN", "TW", "Taiwan", "chi"),
    SOUTH_KOREA("KOR", "KR", "South Korea", "kor"),
    THAILAND("THA", "TH", "Thailand", "tha"),
    AUSTRALIA("AUS", "AU", "Australia", "eng");

    private final String iso3Name;
    private final String iso2Name;
    /**
     * This is separate from Enum.name(): for GB, getName() returns "United Kingdom" while name()
     * returns "GB".
     */
    private final String name;
    private final List<ACLanguage> languages;

    /**
     * The varargs order is kept, so getLanguages().get(0) is the first code listed, e.g. "dut" for
     * BELGIUM. A constant given no codes gets an empty list.
     */
    TnGeoCountry(String iso3Name, String iso2Name, String name, String... languageCodes) {
        this.iso3Name = iso3Name;
        this.iso2Name = iso2Name;
        this.name = name;
        List<ACLanguage> list = new ArrayList<ACLanguage>();
        for (String code : languageCodes) {
            list.add(ACLanguage.parse(code));
        }
        // Each constant is a shared singleton, so its list is wrapped: add or remove on the
        // returned list throws UnsupportedOperationException instead of changing the languages for
        // every user.
        this.languages = Collections.unmodifiableList(list);
    }

    public String getIso3Name() {
        return iso3Name;
    }

    public String getIso2Name() {
        return iso2Name;
    }

    public String getName() {
        return name;
    }

    public List<ACLanguage> getLanguages() {
        return languages;
    }

    // accepts the ISO 3166 alpha-3 code or the country name, case-insensitively; null if unknown
    public static TnGeoCountry parse(String str) {
        // StringUtils.trim maps null to null, and isEmpty is true for both null and "", so null,
        // "" and "   " all return null before the scan.
        String s = StringUtils.trim(str);
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        // The scan runs in declaration order and the first match wins. Alpha-2 codes are not
        // compared: parse("usa") and parse(" canada ") find US and CANADA, but parse("US") returns
        // null.
        for (TnGeoCountry country : values()) {
            if (country.iso3Name.equalsIgnoreCase(s) || country.name.equalsIgnoreCase(s)) {
                return country;
            }
        }
        return null;
    }

    // the iso3 code, so that country + "_..." builds the same table names as getIso3Name()
    @Override
    public String toString() {
        // Because of this, String.valueOf(GB) gives "GBR". Enum.valueOf still matches the constant
        // name, so valueOf("GBR") fails while parse("GBR") succeeds.
        return iso3Name;
    }
}
