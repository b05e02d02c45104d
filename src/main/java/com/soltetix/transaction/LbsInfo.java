/*
 * Parses a location reply of three colon-separated parts into latitude, longitude and precision
 * strings. An empty reply, or any other number of parts, sets isError.
 */
package com.soltetix.transaction;

public class LbsInfo {
	/*
	 * ответ сервера имеет вид "55,55,55,55:33,33,33,33:55,55,55,55"
	 * в виде строк
	 * */
	public String lbsAltitude;
	public String lbsPrecision;
	public String lbsLongtitude;
	public String lbsLatitude;
	public String lbsType;
	public String errorMessage;
	public boolean isError;

	/**
	 * разбор результата ответ сервера
	 */
	public static LbsInfo parseByteData(String responseMessage)
	{
		LbsInfo locationParsed = new LbsInfo();
        if (responseMessage.length() == 0) {
            locationParsed.isError = true;
            return locationParsed;
        } else {
        	// For the sample in the field comment, the three parts become "55,55,55,55",
        	// "33,33,33,33" and "55,55,55,55". split drops trailing empty parts, so "a:b:" gives
        	// two parts and is flagged as an error.
        	String[] dataPart = responseMessage.split("\\:");
        	if (dataPart.length != 3) {
                locationParsed.isError = true;
                return locationParsed;
        	} else {
				locationParsed.lbsLatitude = dataPart[0];
				locationParsed.lbsLongtitude = dataPart[1];
				locationParsed.lbsPrecision = dataPart[2];
        	}
        }
		return locationParsed;
	}
}
