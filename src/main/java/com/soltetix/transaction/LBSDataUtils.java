package com.soltetix.transaction;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the cell-tower locator for the position of one or several base stations (MCC, MNC, LAC,
 * CID in decimal). Several stations in one call give one position that covers them. The answer
 * is "lat:lon:precision", with empty coordinates when no station is known; a failed request gives
 * isError.
 */
public class LBSDataUtils {
	// The locator's address: a setting pointing at this machine.
	private static final String LOCATOR_ADDRESS = "http://127.0.0.1:18180/lbs";
	private static final int TIMEOUT = 15000;

	public enum LbsDataProvider {
		GOOGLE, YANDEX
	}

	public static LbsInfo getLBSData(String[] mcc, String[] mnc, String[] lac, String[] cid,
			LbsDataProvider provider) {
		HttpURLConnection conn = null;
		try {
			StringBuilder url = new StringBuilder(System.getProperty("locator.address", LOCATOR_ADDRESS));
			url.append("?provider=").append(provider.name());
			url.append("&mcc=").append(Join(mcc));
			url.append("&mnc=").append(Join(mnc));
			url.append("&lac=").append(Join(lac));
			url.append("&cid=").append(Join(cid));

			conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return LbsInfo.parseByteData("");

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return LbsInfo.parseByteData(out.toString("UTF-8").trim());
		} catch (Exception e) {
			return LbsInfo.parseByteData("");
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String Join(String[] values) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				s.append(",");
			s.append(values[i] == null ? "" : values[i].trim());
		}
		return URLEncoder.encode(s.toString(), "UTF-8");
	}
}
