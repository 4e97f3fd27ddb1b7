/*
 * Stand-in for the weather providers' servers (Accuweather, Kweather, Weatherbug), which can't be
 * reached from here. A small HTTP server on a loopback port: the JVM's http.proxyHost and
 * http.proxyPort point the app's requests at it, so the providers' URLs stay as written. It
 * answers each provider's request from the coordinates in it, out of the table of stations below:
 * the nearest stations within MAX_DISTANCE_KM, their distance, height and pressure, in the
 * provider's own units and tags.
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
	static final double MAX_DISTANCE_KM = 50;
	static final double HPA_PER_INCH = 25.4 * 1.3332237;

	/** A station: id, latitude, longitude, height (m) and sea-level pressure (hPa). */
	record Station(int id, double lat, double lon, double height, double seaLevel) {
		double pressureAtStation() {
			return seaLevel * Math.pow(1 - height / 44330, 5.255);
		}
	}

	static final Station[] STATIONS = {
		new Station(108, 37.5714, 126.9658, 85.8, 1016.0),	// Seoul
		new Station(119, 37.2723, 126.9853, 34.1, 1015.4),	// Suwon
		new Station(159, 35.1047, 129.0320, 69.6, 1014.2),	// Busan
		new Station(47662, 35.6917, 139.7500, 25.0, 1012.8),	// Tokyo
		new Station(3772, 51.4787, -0.4490, 25.0, 1009.6),	// London Heathrow
		new Station(94728, 40.7789, -73.9692, 40.0, 1018.3),	// New York Central Park
	};

	private final HttpServer server;

	public WeatherServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		String body;
		switch (exchange.getRequestURI().getPath()) {
		case "/widget/samsungmobile/weather-data.asp":
			body = accuweather(nearest(q.get("latitude"), q.get("longitude")));
			break;
		case "/getXML_lonlat.php":
			body = kweather(nearest(q.get("lat"), q.get("lon")));
			break;
		case "/getLiveWeatherRSS.aspx":
			body = weatherbug(nearest(q.get("lat"), q.get("long")));
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** Stations within MAX_DISTANCE_KM of the point, nearest first, each with its distance. */
	static List<Map.Entry<Station, Double>> nearest(String lat, String lon) {
		double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
		List<Map.Entry<Station, Double>> found = new ArrayList<>();
		for (Station s : STATIONS) {
			double d = distanceKm(la, lo, s.lat, s.lon);
			if (d <= MAX_DISTANCE_KM) {
				found.add(Map.entry(s, d));
			}
		}
		found.sort(Comparator.comparing(Map.Entry::getValue));
		return found;
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Sea-level pressure of the nearest station in inches (metric=0); an empty database when none is near. */
	static String accuweather(List<Map.Entry<Station, Double>> near) {
		if (near.isEmpty()) {
			return "<adc_database></adc_database>";
		}
		Station s = near.get(0).getKey();
		return String.format(Locale.ROOT, "<adc_database><units><pres>IN</pres></units>"
				+ "<local><lat>%.4f</lat><lon>%.4f</lon></local>"
				+ "<currentconditions><pressure>%.2f</pressure></currentconditions></adc_database>",
				s.lat, s.lon, s.seaLevel / HPA_PER_INCH);
	}

	/** Every station near the point, with its distance (km), height (m) and pressure at that height (hPa). */
	static String kweather(List<Map.Entry<Station, Double>> near) {
		StringBuilder sb = new StringBuilder("<root><result>1</result><srch_cnt>").append(near.size()).append("</srch_cnt>");
		for (Map.Entry<Station, Double> e : near) {
			Station s = e.getKey();
			sb.append(String.format(Locale.ROOT, "<srch_pt><area_id>%d</area_id><distance>%.2f</distance>"
					+ "<pa>%.1f</pa><height>%.1f</height><lon>%.4f</lon><lat>%.4f</lat></srch_pt>",
					s.id, e.getValue(), s.pressureAtStation(), s.height, s.lon, s.lat));
		}
		return sb.append("</root>").toString();
	}

	/** Sea-level pressure of the nearest station in hPa (UnitType=1); no observation when none is near. */
	static String weatherbug(List<Map.Entry<Station, Double>> near) {
		if (near.isEmpty()) {
			return "<aws:weather xmlns:aws=\"http://www.aws.com/aws\"></aws:weather>";
		}
		Station s = near.get(0).getKey();
		return String.format(Locale.ROOT, "<aws:weather xmlns:aws=\"http://www.aws.com/aws\"><aws:ob>"
				+ "<aws:latitude>%.4f</aws:latitude><aws:longitude>%.4f</aws:longitude>"
				+ "<aws:pressure units=\"mb\">%.1f</aws:pressure></aws:ob></aws:weather>",
				s.lat, s.lon, s.seaLevel);
	}
}
