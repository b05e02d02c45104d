/*
 * Builds a GET request to the locator with the provider's name and four comma-joined lists of
 * station codes, matched by position. It fetches the answer with xml_upaysms.getStringFromURL and
 * parses it with LbsInfo.parseByteData. Any exception is turned into the parse of an empty answer.
 */
package com.soltetix.transaction;

import java.net.URLEncoder;

import uplay.SMSCenter.Internet.xml_upaysms;

/**
 * Asks the cell-tower locator for the position of one or several base stations (MCC, MNC, LAC,
 * CID in decimal). Several stations in one call give one position that covers them. The answer
 * is "lat:lon:precision", with empty coordinates when no station is known; a failed request gives
 * isError.
 */
public class LBSDataUtils {
	// The locator's address: a setting pointing at this machine.
	private static final String LOCATOR_ADDRESS = "http://127.0.0.1:18180/lbs";

	public enum LbsDataProvider {
		GOOGLE, YANDEX
	}

	public static LbsInfo getLBSData(String[] mcc, String[] mnc, String[] lac, String[] cid,
			LbsDataProvider provider) {
		try {
			// The system property locator.address, when set, replaces the built-in address.
			StringBuilder url = new StringBuilder(System.getProperty("locator.address", LOCATOR_ADDRESS));
			url.append("?provider=").append(provider.name());
			// Each list is joined and URL-encoded as one parameter. {"1", " 2"} becomes "1%2C2",
			// because the comma is encoded and values are trimmed.
			url.append("&mcc=").append(Join(mcc));
			url.append("&mnc=").append(Join(mnc));
			url.append("&lac=").append(Join(lac));
			url.append("&cid=").append(Join(cid));
			// A failed request or an answer other than 200 reads as "", which gives isError.
			return LbsInfo.parseByteData(xml_upaysms.getStringFromURL(url.toString()).trim());
		} catch (Exception e) {
			return LbsInfo.parseByteData("");
		}
	}

	private static String Join(String[] values) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				s.append(",");
			// A null value leaves an empty slot instead of being dropped, which keeps the four
			// lists aligned by position.
			s.append(values[i] == null ? "" : values[i].trim());
		}
		return URLEncoder.encode(s.toString(), "UTF-8");
	}
}
