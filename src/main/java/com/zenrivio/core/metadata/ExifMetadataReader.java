/*
 * Reads the file size, the EXIF date and, when GPS tags exist, a street address for an image path
 * into the inherited map. readMetadata turns the four GPS tags into signed decimal degrees with
 * parseCoordinate and passes them to getPhysicalAddress. That method builds a geocoding query from
 * NetworkUrlMgr, fetches it through fetchUrl and takes the first result's formatted address.
 * Network and parse failures are logged, and the address is simply left out.
 */
package com.zenrivio.core.metadata;

import android.content.Context;
import android.media.ExifInterface;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.SizeUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExifMetadataReader extends MetadataReader {
	public static final String TAG = ExifMetadataReader.class.getSimpleName();
	
	public ExifMetadataReader(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Returns the body only for HTTP 200; other statuses and any exception give null. The
	 * connection manager is shut down in finally, so every call releases its client.
	 */
	private String fetchUrl(String url) {
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		try {
			HttpResponse response = httpclient.execute(httpget);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			ExceptionLogger.logException(TAG, e);
		} catch (IOException e) {
			ExceptionLogger.logException(TAG, e);
		} catch (Exception e) {
			ExceptionLogger.logException(TAG, e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	public String getPhysicalAddress(double latitude, double longitude) {
		String place = null;

		// A coordinate of exactly 0 on either axis skips the lookup and returns null.
		if ((latitude != 0) && (longitude != 0)) {
			String uri = NetworkUrlMgr.GOOGLE_LOCATION_GET_URL.getUrl() + "latlng=" + latitude + ","
					+ longitude + "&sensor=false";

			String json = null;
			try {
				json = fetchUrl(uri);
				// A null body from fetchUrl or an empty "results" array throws here and is logged
				// at info level, so place stays null.
				JSONObject jobj = new JSONObject(json);
				if (jobj != null) {
					JSONArray jary = (JSONArray) jobj.get("results");
					place = ((JSONObject) jary.get(0)).get("formatted_address")
							.toString();
				}
			} catch (Exception e) {
				LogRouter.info(TAG,
						"ExifTagRetriever: getPhysicalAddress: exception: "
								+ e.toString());
			}
		}

		return place;
	}
	
	@Override
	public Map<String, String> readMetadata(String path) {
		File file = new File(path);
		// The size is stored before EXIF parsing, so it is present even when the EXIF read fails.
		// A missing file reports length 0.
		metadataMap.put("SIZE", SizeUtils.formatSize(file.length()));
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			metadataMap.put("DateTime", exifInterface.getAttribute(ExifInterface.TAG_DATETIME));
			
			String latitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String latitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			String longitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			String longitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			
			if ((latitude !=null) && (latitudeRef !=null) && (longitude != null) && (longitudeRef != null)) {
				// Any reference other than "N" or "E" negates the value: ref "S" with 33.5 gives
				// -33.5.
				double latitudeCoordinate = latitudeRef.equals("N") ? parseCoordinate(latitude) : 0 - parseCoordinate(latitude);
				double longitudeCoordinate = longitudeRef.equals("E") ? parseCoordinate(longitude) : 0 - parseCoordinate(longitude);
				String address = getPhysicalAddress(latitudeCoordinate, longitudeCoordinate);
				if ((address != null) && (address.length() > 0)) {
					metadataMap.put("GEOLOCATION", address);
				}
			}		
		} catch (IOException e) {
			ExceptionLogger.logException(TAG, e);
		} catch (RuntimeException e) {
			ExceptionLogger.logException(TAG, e);
		}
		LogRouter.info(TAG, "tagMap>>>>" + metadataMap);
		return metadataMap;
	}
	
	/**
	 * Expects three comma-separated rationals for degrees, minutes and seconds. Example:
	 * "40/1,26/1,4620/100" gives 40 + 26/60 + 46.2/3600 = 40.44617, and the float cast trims the
	 * result to about seven significant digits. Fewer than three parts or a missing '/' throws a
	 * runtime exception, which readMetadata catches.
	 */
	public double parseCoordinate(String strCoordinate){

		String[] tmp = strCoordinate.split(",", 3);
		String[] tmp2 = tmp[0].split("/", 2);
		Double deg = Double.valueOf(tmp2[0]) / Double.valueOf(tmp2[1]);

		tmp2 = tmp[1].split("/", 2);
		Double min = Double.valueOf(tmp2[0]) / Double.valueOf(tmp2[1]);

		tmp2 = tmp[2].split("/", 2);
		Double sec = Double.valueOf(tmp2[0]) / Double.valueOf(tmp2[1]);

		return Float.valueOf((float) (deg + min/60 + sec/3600)).floatValue();
	}
}
