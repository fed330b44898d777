/*
 * Carries one map display record for an asset: address and navigation strings, a GPS position,
 * heading, speed, status and refresh settings. These are held as public mutable fields, with
 * value-based equals and hashCode. The string fields start as empty strings rather than null,
 * though the null-safe comparisons still accept null. gpsHeight is the only private field and is
 * exposed as a rounded int.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Date;

public class MapDataFormat implements Serializable {
  /**
   * A fixed serialVersionUID sets the version of the serialized form; changing it makes previously
   * serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = 9L;

  public String assetName = "";
  public String navigationDestinationName = "";
  public String geoStreet = "";
  public String geoHouseNumber = "";
  public String geoPostalCode = "";
  public String geoCity = "";
  public String geoCountry = "";
  public String navigationEta = "";

  private double gpsHeight;

  public double latitude;
  public double longitude;
  public boolean positionAvailable;

  public double direction;
  public double speedInKmH;
  public Event.State status;
  public boolean dataFailure;
  public int updateInterval;
  public Date timestamp;

  /**
   * Math.round rounds half up, so 12.5 gives 13 and -12.5 gives -12; the long result is then
   * narrowed to int.
   */
  public int getGpsHeight() {
    return (Long.valueOf(Math.round(gpsHeight))).intValue();
  }

  public void setGpsHeight(double gpsHeight) {
    this.gpsHeight = gpsHeight;
  }

  /**
   * Compares every field except speedInKmH and gpsHeight, so two records that differ only in speed
   * or height count as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    MapDataFormat that = (MapDataFormat) o;

    if (dataFailure != that.dataFailure)
      return false;
    if (updateInterval != that.updateInterval)
      return false;
    // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0, in
    // agreement with the doubleToLongBits hashing.
    if (Double.compare(that.longitude, longitude) != 0)
      return false;
    if (Double.compare(that.latitude, latitude) != 0)
      return false;
    if (positionAvailable != that.positionAvailable)
      return false;
    if (Double.compare(that.direction, direction) != 0)
      return false;
    if (assetName != null ? !assetName.equals(that.assetName) : that.assetName != null)
      return false;
    if (navigationDestinationName != null ? !navigationDestinationName.equals(that.navigationDestinationName) : that.navigationDestinationName != null)
      return false;
    if (geoStreet != null ? !geoStreet.equals(that.geoStreet) : that.geoStreet != null)
      return false;
    if (geoHouseNumber != null ? !geoHouseNumber.equals(that.geoHouseNumber) : that.geoHouseNumber != null)
      return false;
    if (geoPostalCode != null ? !geoPostalCode.equals(that.geoPostalCode) : that.geoPostalCode != null)
      return false;
    if (geoCity != null ? !geoCity.equals(that.geoCity) : that.geoCity != null)
      return false;
    if (geoCountry != null ? !geoCountry.equals(that.geoCountry) : that.geoCountry != null)
      return false;
    if (navigationEta != null ? !navigationEta.equals(that.navigationEta) : that.navigationEta != null)
      return false;
    if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null)
      return false;
    // status is an enum, so an identity comparison is enough and also handles null on either side.
    return status == that.status;

  }

  /**
   * Folds exactly the fields used by equals into a chain with multiplier 31, so equal objects
   * always get equal hashes; each double is reduced to an int by XORing the high and low 32 bits
   * of its bit pattern.
   */
  @Override
  public int hashCode() {
    int result;
    long temp;
    result = (dataFailure ? 1 : 0);
    result = 31 * result + updateInterval;
    temp = Double.doubleToLongBits(longitude);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(latitude);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + (positionAvailable ? 1 : 0);
    result = 31 * result + (assetName != null ? assetName.hashCode() : 0);
    result = 31 * result + (navigationDestinationName != null ? navigationDestinationName.hashCode() : 0);
    result = 31 * result + (geoStreet != null ? geoStreet.hashCode() : 0);
    result = 31 * result + (geoHouseNumber != null ? geoHouseNumber.hashCode() : 0);
    result = 31 * result + (geoPostalCode != null ? geoPostalCode.hashCode() : 0);
    result = 31 * result + (geoCity != null ? geoCity.hashCode() : 0);
    result = 31 * result + (geoCountry != null ? geoCountry.hashCode() : 0);
    result = 31 * result + (navigationEta != null ? navigationEta.hashCode() : 0);
    result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
    result = 31 * result + (status != null ? status.hashCode() : 0);
    temp = Double.doubleToLongBits(direction);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }
}
