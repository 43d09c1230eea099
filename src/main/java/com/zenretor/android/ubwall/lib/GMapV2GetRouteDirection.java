package com.zenretor.android.ubwall.lib;

import com.zenretor.android.ubwall.data.Configuration;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Asks the directions web service for the route through a list of points and reads its XML
 * answer: <DirectionsResponse><route><leg><step> with start_location, polyline and end_location,
 * and one distance (in metres) per leg.
 */
public class GMapV2GetRouteDirection {
	
	private String directionsURL = Configuration.getServerURL("https://maps.googleapis.com/maps/api/directions/xml?");
	
	/**
	 * Requests the route from start to end through the waypoints, in order.
	 * 
	 * @param mode
	 *            The travel mode, e.g. "driving"
	 * @return The parsed answer, or null when the request or the parse fails
	 */
	public Document getDocument(LatLng start, LatLng end, ArrayList<LatLng> wayPoints, String mode){
		StringBuilder url = new StringBuilder(directionsURL);
		url.append("origin=" + start.latitude + "," + start.longitude);
		url.append("&destination=" + end.latitude + "," + end.longitude);
		if(wayPoints != null && wayPoints.size() > 0){
			url.append("&waypoints=");
			for(int i = 0; i < wayPoints.size(); i++){
				if(i > 0)
					url.append("|");
				url.append(wayPoints.get(i).latitude + "," + wayPoints.get(i).longitude);
			}
		}
		url.append("&sensor=false&units=metric&mode=" + mode);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			try {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				return builder.parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if(connection != null)
				connection.disconnect();
		}
	}
	
	/**
	 * The route as points: for every step, its start, the points of its encoded polyline and its
	 * end.
	 */
	public ArrayList<LatLng> getDirection(Document doc){
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		NodeList steps = doc.getElementsByTagName("step");
		for(int i = 0; i < steps.getLength(); i++){
			Element step = (Element) steps.item(i);
			Element startLocation = getChild(step, "start_location");
			if(startLocation != null)
				points.add(getLatLng(startLocation));
			Element polyline = getChild(step, "polyline");
			if(polyline != null && getChild(polyline, "points") != null)
				points.addAll(decodePoly(getChild(polyline, "points").getTextContent()));
			Element endLocation = getChild(step, "end_location");
			if(endLocation != null)
				points.add(getLatLng(endLocation));
		}
		return points;
	}
	
	/**
	 * The route length in kilometres with one decimal, followed by the unit label, e.g.
	 * "12.3 Km".
	 */
	public String getDistanceValue(Document doc, String unit){
		return String.format(Locale.getDefault(), "%.1f %s", getDistanceMetres(doc) / 1000.0, unit);
	}
	
	/**
	 * The route length in miles with one decimal, followed by the unit label, e.g. "7.6 Miles".
	 */
	public String getDistanceValueMiles(Document doc, String unit){
		return String.format(Locale.getDefault(), "%.1f %s", getDistanceMetres(doc) / 1609.344, unit);
	}
	
	/**
	 * Sums the distance of every leg (there is one leg more than there are waypoints).
	 */
	private long getDistanceMetres(Document doc){
		long metres = 0;
		NodeList legs = doc.getElementsByTagName("leg");
		for(int i = 0; i < legs.getLength(); i++){
			Element distance = getChild((Element) legs.item(i), "distance");
			if(distance != null && getChild(distance, "value") != null)
				metres += Long.parseLong(getChild(distance, "value").getTextContent().trim());
		}
		return metres;
	}
	
	/**
	 * Reads a location element's lat and lng children.
	 */
	private LatLng getLatLng(Element location){
		double lat = Double.parseDouble(getChild(location, "lat").getTextContent().trim());
		double lng = Double.parseDouble(getChild(location, "lng").getTextContent().trim());
		return new LatLng(lat, lng);
	}
	
	/**
	 * The first direct child element with the given name, or null.
	 */
	private Element getChild(Element parent, String name){
		for(Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()){
			if(n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName()))
				return (Element) n;
		}
		return null;
	}
	
	/**
	 * Decodes an encoded polyline: each coordinate is a difference from the previous one, in
	 * units of 1e-5 degrees, written in 5-bit chunks offset by 63.
	 */
	private ArrayList<LatLng> decodePoly(String encoded){
		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;
		while(index < len){
			int b, shift = 0, result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while(b >= 0x20);
			lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while(b >= 0x20);
			lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}
}
