/*
 * Holds a location either as scaled integer coordinates or as a postal address whose country is
 * turned into a three-letter code. The coordinate constructor sets only latitude and longitude.
 * The address constructor converts the country through convertToIso3 and splits the street string
 * into a name and a number. Getters turn unset strings into empty strings, so a coordinate-only
 * instance reads as blank address fields.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Locale;

public class Address implements Serializable {
    private static final long serialVersionUID = 9;
    public static final String LAT_LONG = "latlong";
    public static final String POSTAL_ADDRESS = "adress";
    private String streetName;
    private String streetNumber;
    private String city;
    private String zip;
    private String iso3CountryCode;
    /**
     * Degrees times 100000, cut off by the int cast: 47.123456 becomes 4712345 and -8.5 becomes
     * -850000.
     */
    private int latitude;
    private int longitude;

    public Address(double latitude, double longitude) {
        this.latitude = (int) (latitude * 100000);
        this.longitude = (int) (longitude * 100000);
    }

    public Address(String iso3CountryCode, String city, String zip, String streetNameAndNumber) {
        this.iso3CountryCode = convertToIso3(iso3CountryCode);
        this.city = city;
        this.zip = zip;
        devideIntoNameAndNumber(streetNameAndNumber);
    }

    /**
     * Fetches out the streetname and the number of the streetNameAndNumber string
     */
    private void devideIntoNameAndNumber(String streetNameAndNumber) {
        // Splits wherever a digit meets a non-digit. "Hauptstrasse 12" gives "Hauptstrasse " and
        // "12"; "Main 12a" gives three parts, and only the first two are kept. A string with no
        // digits leaves streetNumber null.
        String[] strings = streetNameAndNumber.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
        streetName = strings[0];
        if (strings.length > 1) {
            streetNumber = strings[1];
        }
    }

    public String getPostalAdress() {
        // The four parts are joined with commas and zip is not included.
        return iso3CountryCode + "," +
                city + "," +
                streetName + "," +
                streetNumber;
    }

    private String iso2ToIso3Code(String iso2CountryCode) {
        Locale locale = new Locale("", iso2CountryCode);
        return locale.getISO3Country();
    }

    private String countryNameToIso3(String countryName) {
        String iso3Code = "";
        for (Locale locale : Locale.getAvailableLocales()) {
            // Names are matched in the JVM default locale's language, so a name given in another
            // language finds no match and the empty string is returned.
            if (countryName.equals(locale.getDisplayCountry())) {
                return locale.getISO3Country();
            }
        }
        return iso3Code;
    }

    private String convertToIso3(String iso2or3CountryCode) {
        // "D" is the only one-character value that is mapped. Any other input shorter than two
        // characters gives the empty string, and a three-character input is taken to be ISO3
        // already.
        if (iso2or3CountryCode.equals("D")) {
            return "DEU";
        }

        if (iso2or3CountryCode.length() > 3) {
            return countryNameToIso3(iso2or3CountryCode);
        } else if (iso2or3CountryCode.length() == 3) {
            return iso2or3CountryCode;
        } else if (iso2or3CountryCode.length() == 2) {
            return iso2ToIso3Code(iso2or3CountryCode);
        }
        return "";
    }

    /* Getters */
    public String getCity() {
        return city != null ? city : "";
    }

    public String getZip() {
        return zip != null ? zip : "";
    }

    public String getStreetName() {
        return streetName != null ? streetName : "";
    }

    public String getStreetNumber() {
        return streetNumber != null ? streetNumber : "";
    }

    public String getStreetNameAndNumber() {
        String streetNameAndNumber = getStreetName();
        if (!streetNameAndNumber.isEmpty()) {
            streetNameAndNumber += " ";
        }
        return streetNameAndNumber + getStreetNumber();
    }

    public String getIso3CountryCode() {
        return iso3CountryCode != null ? iso3CountryCode : "";
    }

    public int getLongitude() {
        return longitude;
    }

    public int getLatitude() {
        return latitude;
    }
}
