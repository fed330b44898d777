/*
 * Turns the POI JSON from a REST response or the cache into PoiData. A string is parsed into a
 * JSONObject and handed to the object parser, which reads the "list" array and maps each entry's
 * GEOFENCE object to a NavDest holding address fields and one coordinate pair. Parse errors are
 * logged and yield null.
 */
package com.solmetor.lib.proxy.common.poimgr;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.NavDest;
import eu.ralvara.common.model.PoiData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoiDataHelper {

	private static final String TAG = "PoiDataHelper";

	/**
	 * Returns null for an empty string or any parse failure.
	 */
	public static PoiData getPoiDataFromJsonString(String json, Long lastUpdate, Long timestamp){
		if (! StringUtils.isEmpty(json)){
			try {
				JSONObject poiObj = new JSONObject(json);
				return getPoiDataFromJsonObj(poiObj, lastUpdate, timestamp);
			} catch (Exception e) {
				Trace.e(TAG, "Unexpected exception parsing poi data from jsonstring", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * A null object or one without "list" still yields PoiData with a null list; an exception
	 * anywhere, such as a list entry that is not an object, discards everything and returns null.
	 */
	public static PoiData getPoiDataFromJsonObj(JSONObject poiObj, Long lastUpdate, Long timestamp){
		PoiData poiData = null;
		try {
			ArrayList<NavDest> poiList = null;
			if (poiObj != null){
				JSONArray poiArr = null;
				if (poiObj.has("list"))
					poiArr = poiObj.getJSONArray("list");

				if (poiArr != null){
					poiList = new ArrayList<NavDest>();
					for (int i=0; i<poiArr.length(); i++){
						JSONObject tObj = poiArr.getJSONObject(i);
						JSONObject geofence = null;
						// Entries without a GEOFENCE object are skipped, not added empty.
						if (tObj != null && tObj.has("GEOFENCE"))
							geofence = tObj.getJSONObject("GEOFENCE");
						if (geofence != null){
							String name = (geofence.has("NAME") ? geofence.getString("NAME") : null);
							String contact = geofence.has("CONTACT") ? geofence.getString("CONTACT") : null;
							String country = geofence.has("COUNTRY") ? geofence.getString("COUNTRY") : null;
							String zip = geofence.has("ZIP") ? geofence.getString("ZIP") : null;
							String city = geofence.has("CITY") ? geofence.getString("CITY") : null;
							String street = geofence.has("STREET") ? geofence.getString("STREET") : null;
							String latitudeStr = null, longitudeStr = null;

							String type = geofence.has("TYPE") ? geofence.getString("TYPE") : null;

							// A polygon has no center field, so its first vertex stands in for the
							// point; an empty vertex array leaves no coordinates.
							if ("POLYGON".equals(type)){ // *** read first geo point as center
								JSONArray coords = null;
								if (geofence.has("POLYGON_VERTICES"))
									coords = geofence.getJSONArray("POLYGON_VERTICES");
								JSONObject coord = null;
								if (coords != null && coords.length() > 0)
									coord = coords.getJSONObject(0);
								if (coord != null){
									if (coord.has("LATITUDE"))
										latitudeStr = coord.getString("LATITUDE");
									if (coord.has("LONGITUDE"))
										longitudeStr = coord.getString("LONGITUDE");
								}
							}
							else{ // *** default: read center of geofence
								if (geofence.has("LATITUDE"))
									latitudeStr = geofence.getString("LATITUDE");
								if (geofence.has("LONGITUDE"))
									longitudeStr = geofence.getString("LONGITUDE");
							}

							Double latitude = null;
							Double longitude = null;
							// Coordinates are all or nothing: "48.1" with a missing or unparseable
							// longitude leaves both null.
							if (latitudeStr != null && longitudeStr != null){
								try{
									latitude = Double.parseDouble(latitudeStr);
									longitude = Double.parseDouble(longitudeStr);
								}catch(Exception e){
									// *** invalid coordinates: use none at all
									latitude = null;
									longitude = null;
								}
							}

							NavDest poi = new NavDest(null, name, street, zip, city, country, latitude, longitude, contact);
							poiList.add(poi);
						}
					}
				}
			}
			// Reached only when no exception was thrown, so poiData stays null on failure.
			poiData = new PoiData();
			poiData.setPoiData(poiList, lastUpdate, timestamp);

		} catch (Exception e) {
			Trace.e(TAG, "Unexpected exception parsing poi data from jsonobj", e);
		}
		return poiData;
	}
}
