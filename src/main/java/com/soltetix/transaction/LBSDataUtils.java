package com.soltetix.transaction;

// SKELETON: to be written by the locator issue.
public class LBSDataUtils {

	public enum LbsDataProvider {
		GOOGLE, YANDEX
	}

	public static LbsInfo getLBSData(String[] mcc, String[] mnc, String[] lac, String[] cid,
			LbsDataProvider provider) {
		return LbsInfo.parseByteData("");
	}
}
