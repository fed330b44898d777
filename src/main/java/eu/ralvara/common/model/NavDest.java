package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * Navigation destination (a POI or a second address of a stop): label, name, address, position and
 * contact. Any field may be null.
 */
public class NavDest implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String label;
    private final String name;
    private final String street;
    private final String postcode;
    private final String city;
    private final String country;
    private final Double lat;
    private final Double lng;
    private final String contact;
    /** Lower-case text of all fields, made by prepareDataForFiltering. */
    private String filterString = null;

    public NavDest(String label, String name, String street, String postcode, String city, String country,
                   Double lat, Double lng, String contact)
    {
        this.label = label;
        this.name = name;
        this.street = street;
        this.postcode = postcode;
        this.city = city;
        this.country = country;
        this.lat = lat;
        this.lng = lng;
        this.contact = contact;
    }

    public NavDest getCopy()
    {
        NavDest copy = new NavDest(label, name, street, postcode, city, country, lat, lng, contact);
        copy.filterString = filterString;
        return copy;
    }

    /**
     * True when a name, an address part or a position is given.
     */
    public boolean containsData()
    {
        return !isEmpty(name) || !isEmpty(street) || !isEmpty(postcode) || !isEmpty(city) || !isEmpty(country)
                || (lat != null && lng != null);
    }

    /**
     * Text of all fields, to tell two destinations apart.
     */
    public String getCompareString()
    {
        return label + "|" + name + "|" + street + "|" + postcode + "|" + city + "|" + country + "|" + lat + "|"
                + lng + "|" + contact;
    }

    public void prepareDataForFiltering()
    {
        filterString = join(name, street, postcode, city, country, contact).toLowerCase(Locale.ROOT);
    }

    /**
     * True when the (lower-case) filter occurs in name, address or contact.
     */
    public boolean containsFilter(String filter)
    {
        if (filter == null)
            return true;
        if (filterString == null)
            prepareDataForFiltering();
        return filterString.contains(filter);
    }

    public String getName()
    {
        return name;
    }

    public String getStreet()
    {
        return street;
    }

    public String getPostcode()
    {
        return postcode;
    }

    public String getCity()
    {
        return city;
    }

    public String getCountry()
    {
        return country;
    }

    public Double getLat()
    {
        return lat;
    }

    public Double getLng()
    {
        return lng;
    }

    public String getContact()
    {
        return contact;
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    private static String join(String... parts)
    {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!isEmpty(part))
                sb.append(part).append(' ');
        }
        return sb.toString();
    }
}
