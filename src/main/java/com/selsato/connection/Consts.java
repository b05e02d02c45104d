/*
 * Result codes the client reports, looked up from an integer by position.
 */
package com.selsato.connection;

public class Consts {

	public static enum ResponseCode {
	
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_ERROR,
		RESULT_DEVICE_BLOCKED_TIME_ERROR;
		
		/**
		 * For example 1 gives RESULT_USER_CANCELED, while -1 or 5 fall back to RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int Value) {
			ResponseCode[] map = ResponseCode.values();
			return  ((Value >= 0) && (Value < map.length))? 
					map[Value] : RESULT_ERROR;
		};
	
		
	}
}
