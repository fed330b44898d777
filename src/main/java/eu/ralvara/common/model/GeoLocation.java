/*
 * Stores a postal address with optional latitude and longitude as a serializable value object.
 * Equality and hash code both cover all seven fields, so two instances with the same fields, nulls
 * included, compare equal and give the same hash code, which lets them serve as map or set keys.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class GeoLocation implements Serializable {

	private static final long serialVersionUID = 9L;

	private String street;
	private String number;
	private String zip;
	private String city;
	private String country;
	private Double latittude;
	private Double longitude;
	
	public GeoLocation(String street, String number, String zip, 
			String city, String country, Double latittude, Double longitude) {
		
		this.street = street;
		this.number = number;
		this.zip = zip;
		this.city = city;
		this.country = country;
		this.latittude = latittude;
		this.longitude = longitude;
	}

	public GeoLocation() {
		
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		
		// A null argument or an object of any other type is unequal; otherwise the fields are
		// compared pairwise with isEqual.
		if (!(o instanceof GeoLocation)) {
			return false;
		}
		
		GeoLocation loc = (GeoLocation)o;
		
	
		if (isEqual(loc.street, street) && 
			isEqual(loc.number, number) &&
			isEqual(loc.zip, zip) &&
			isEqual(loc.city, city) &&
			isEqual(loc.country, country) &&
			isEqual(loc.latittude, latittude) &&
			isEqual(loc.longitude, longitude)){
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isEqual(Object o1, Object o2) {
		
		// Two nulls count as equal and one null as unequal; non-null values use their own equals,
		// so the Double coordinates compare by value.
		if((o1!=null && o1.equals(o2)) ||
		   (o1==null && o2 == null)) {
			return true;
		}
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		
		// Null fields are skipped, and each present field does result = 38*result + hash; with
		// only street and city set, the result is 38*hash(street) + hash(city).
		int result = 0;
		
		if (street != null) {
			result = street.hashCode(); 
		}
		
		if (number != null) {
			result += 37*result + number.hashCode(); 
		}
		
		if (zip != null) {
			result += 37*result + zip.hashCode(); 
		}
		
		if (city != null) {
			result += 37*result + city.hashCode(); 
		}
		
		if (country != null) {
			result += 37*result + country.hashCode(); 
		}
		
		if (latittude != null) {
			result += 37*result + latittude.hashCode(); 
		}
		
		if (longitude != null) {
			result += 37*result + longitude.hashCode(); 
		}
		
		return result;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public Double getLatittude() {
		return latittude;
	}

	public void setLatittude(Double latittude) {
		this.latittude = latittude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	
	
}
