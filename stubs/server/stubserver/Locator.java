package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN LOCATOR: the cell-tower locator that LBSDataUtils asks, replaced by a small cell table
 * (stubs/server/data/cells.csv, read from the working directory). Request: ?provider=GOOGLE|YANDEX&mcc=..&mnc=..&lac=..&cid=..,
 * each a comma list of decimal values, one entry per cell. Answer: "lat:lon:precision" (metres)
 * for the cells the provider's data set knows; several cells give one circle covering them all;
 * no known cell gives "::0" (no position). A malformed request gets HTTP 400.
 */
class Locator implements HttpHandler {
	private static final double EARTH_RADIUS = 6378137.0;

	private static class Cell {
		String key, sources;
		double lat, lon, precision;
	}

	private final List<Cell> cells = new ArrayList<Cell>();

	Locator() throws IOException {
		File file = new File("stubs/server/data/cells.csv");
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] f = line.split(",");
				Cell c = new Cell();
				c.key = Key(f[0], f[1], f[2], f[3]);
				c.lat = Double.parseDouble(f[4]);
				c.lon = Double.parseDouble(f[5]);
				c.precision = Double.parseDouble(f[6]);
				c.sources = " " + f[7].trim().toUpperCase(Locale.US) + " ";
				cells.add(c);
			}
		} finally {
			in.close();
		}
	}

	private static String Key(String mcc, String mnc, String lac, String cid) {
		return Long.parseLong(mcc.trim()) + "/" + Long.parseLong(mnc.trim()) + "/"
				+ Long.parseLong(lac.trim()) + "/" + Long.parseLong(cid.trim());
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = StubServer.query(exchange);
		List<Cell> found = new ArrayList<Cell>();
		try {
			String provider = q.get("provider") == null ? "" : q.get("provider").trim().toUpperCase(Locale.US);
			String[] mcc = q.get("mcc").split(","), mnc = q.get("mnc").split(","),
					lac = q.get("lac").split(","), cid = q.get("cid").split(",");
			if (mnc.length != mcc.length || lac.length != mcc.length || cid.length != mcc.length)
				throw new IllegalArgumentException("cell lists differ in length");
			for (int i = 0; i < mcc.length; i++) {
				String key = Key(mcc[i], mnc[i], lac[i], cid[i]);
				for (Cell c : cells)
					if (c.key.equals(key) && (provider.length() == 0 || c.sources.contains(" " + provider + " ")))
						found.add(c);
			}
		} catch (RuntimeException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		StubServer.reply(exchange, Position(found));
	}

	/** One circle around the cells' centres' mean that holds every cell's own circle. */
	static String Position(List<Cell> found) {
		if (found.isEmpty())
			return "::0";
		double lat = 0, lon = 0;
		for (Cell c : found) {
			lat += c.lat;
			lon += c.lon;
		}
		lat /= found.size();
		lon /= found.size();
		double radius = 0;
		for (Cell c : found)
			radius = Math.max(radius, Distance(lat, lon, c.lat, c.lon) + c.precision);
		return String.format(Locale.US, "%.6f:%.6f:%d", lat, lon, Math.round(radius));
	}

	/** Great-circle distance in metres. */
	static double Distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
