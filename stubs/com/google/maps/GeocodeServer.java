// A stand-in for Google's geocoding server (maps/api/geocode/json): it can't be had here. It runs on this machine and
// answers a reverse-geocoding request (latlng=LAT,LON) with the nearest place of the table it is given, as the
// "locality" address component of Google's JSON answer.
// Start: java -cp target/classes com.google.maps.GeocodeServer PORT NAME LAT LON [NAME LAT LON ...]
package com.google.maps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class GeocodeServer {
	private final HttpServer server;

	/**
	 * @param places name to {latitude, longitude}
	 */
	public GeocodeServer(int port, final Map<String, double[]> places) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/maps/api/geocode/json", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String nearest = null;
				for (String param : exchange.getRequestURI().getQuery().split("&")) {
					if (param.startsWith("latlng=")) {
						String[] latLng = param.substring("latlng=".length()).split(",");
						nearest = nearest(places, Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
					}
				}
				String json = nearest == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
						: "{\"results\":[{\"address_components\":[{\"long_name\":\"" + nearest + "\",\"short_name\":\"" + nearest
						+ "\",\"types\":[\"locality\",\"political\"]}]}],\"status\":\"OK\"}";
				byte[] body = json.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	private static String nearest(Map<String, double[]> places, double latitude, double longitude) {
		String nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (Map.Entry<String, double[]> place : places.entrySet()) {
			double dLat = place.getValue()[0] - latitude;
			double dLon = (place.getValue()[1] - longitude) * Math.cos(Math.toRadians(latitude));
			double distance = dLat * dLat + dLon * dLon;
			if (distance < nearestDistance) {
				nearest = place.getKey().replace("\\", "\\\\").replace("\"", "\\\"");
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	/**
	 * The base URL to set as the app's geocoding server.
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Map<String, double[]> places = new LinkedHashMap<>();
		for (int i = 1; i + 2 < args.length; i += 3) {
			places.put(args[i], new double[]{Double.parseDouble(args[i + 1]), Double.parseDouble(args[i + 2])});
		}
		System.out.println("Geocoding stand-in at " + new GeocodeServer(Integer.parseInt(args[0]), places).getBaseUrl());
	}
}
