/*
 * Builds a Weather snapshot for a device Location from two HTTP lookups through the shared
 * EMobileHttpClient. getCurrentWeather parses the XML weather feed from getStream into a DOM and
 * copies fields from the first current_conditions element by child position. It then adds a city
 * label from the reverse-geocoding JSON that getCity returns. Parser and I/O failures during the
 * weather fetch end in an IOException, while missing JSON or DOM entries throw out to the caller.
 */
package com.calvivik.view.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.bean.Weather;
import com.calvivik.view.http.EMobileHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LocationUtils {

	
	
	LocationManager locationManager;
	LocationListener llistener;
	

	// 经纬度以百万分之一度为单位传给天气接口
	private  static final InputStream getStream(Location loc) throws Exception{

    	// For example, latitude 39.5 becomes 39500000; the int cast truncates toward zero.
    	int lat = (int) (loc.getLatitude() * 1000000);
        int lon = (int) (loc.getLongitude() * 1000000);

        StringBuilder query  =  new  StringBuilder("http://www.google.com/ig/api?hl=zh-cn&weather=");

        // The query ends as ",,,lat,lon", for example ",,,39500000,116250000".
        query.append(",,,");

        query.append(lat);

        query.append(",");

        query.append(lon);
	
		EMobileHttpClient client = EMobileApplication.mClient;

        InputStream is = client.postAndGetInputStream(query.toString());
        
        return is;
	}
	
	private static String getCity(Location l) throws Exception{
		EMobileHttpClient client = EMobileApplication.mClient;
		String url = "http://maps.google.com/maps/api/geocode/json?sensor=true&latlng="+ l.getLatitude()+","+l.getLongitude();
		JSONObject json = client.postAndGetJson(url);
		JSONArray result = json.getJSONArray("results");
		result = result.getJSONObject(0).getJSONArray("address_components");
		// Province and city are counted back from the end of address_components as the
		// fourth-from-last and third-from-last entries; with fewer than four components the index
		// is negative and the lookup throws.
		String province = ((JSONObject)result.get(result.length()-4)).getString("short_name");
		String city =  ((JSONObject)result.get(result.length()-3)).getString("short_name");
		return city +"-"+ province;
	}
	
	public static Weather  getCurrentWeather(Location loc) throws Exception{
		
		Document doc = null;
		InputStreamReader isr = null;
        try {
            DocumentBuilder builder;
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            isr = new InputStreamReader(getStream(loc),"UTF-8");
            doc = builder.parse(new InputSource(isr));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A null document means one of the caught failures occurred, so all of them surface here
        // as a single IOException.
        if (doc == null) {
            throw new IOException("Weather data could not be read");
        }
        
		Weather weather = new Weather();
		
		String condition;
		String wind_condition;
		String icon;
		String temp_c;
			
		NodeList nodeList = doc.getElementsByTagName("current_conditions").item(0).getChildNodes(); 
	
		// Each value is the first attribute of the child at a fixed index; wind_condition is
		// assigned three times, so only the child at index 5 reaches the result.
		condition = nodeList.item(0).getAttributes().item(0).getNodeValue();
		
		wind_condition =  nodeList.item(1).getAttributes().item(0).getNodeValue();
		temp_c = nodeList.item(2).getAttributes().item(0).getNodeValue();
		wind_condition =  nodeList.item(3).getAttributes().item(0).getNodeValue();
		icon = nodeList.item(4).getAttributes().item(0).getNodeValue();
		wind_condition =  nodeList.item(5).getAttributes().item(0).getNodeValue();
		
		weather.condition = condition;
		weather.temp_c = temp_c;
		weather.wind_condition = wind_condition;
		// The icon attribute is prefixed with the host, so it is treated as a site-relative path.
		weather.icon = "http://www.google.com"+icon;
		// The geocoding request runs only after the weather parse succeeds.
		weather.cityName = getCity(loc);

		return weather;
	}
	
}
