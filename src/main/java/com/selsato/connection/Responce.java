/*
 * Pairs a result code with optional extra values, such as the blocked-hours count from
 * getResponseCode.
 */
package com.selsato.connection;

public class Responce {
	public Consts.ResponseCode responseCode;
	public String[] data;
}
