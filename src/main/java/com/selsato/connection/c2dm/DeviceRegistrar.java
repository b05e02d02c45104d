/*
 * Passes push-registration events on to InternetConnection.SetToken and defines the result status
 * codes and the intent-extra key. Registering sends the device registration ID as the token.
 * Unregistering sends the fixed UNREGISTER string instead, so its ID argument is never
 * transmitted.
 */
package com.selsato.connection.c2dm;

import android.content.Context;
import android.content.res.Configuration;

import com.selsato.connection.InternetConnection;

public class DeviceRegistrar {
  private static final String UNREGISTER = "unregister";
  private static final String TAG = "DeviceRegistrar";

  public static final String SENDER_ID = "sender@push.example";

  public static final int REGISTERED_STATUS = 1;
  public static final int AUTH_ERROR_STATUS = 2;
  public static final int UNREGISTERED_STATUS = 3;
  public static final int ERROR_STATUS = 4;

  public static final String STATUS_EXTRA = "Status";

  public static void registerWithServer(Context context, String deviceRegistrationID) {
	InternetConnection.SetToken(deviceRegistrationID, null, 0);
  }

  public static void unregisterWithServer(Context context, String deviceRegistrationID) {
	InternetConnection.SetToken(UNREGISTER, null, 0);
  }

  /**
   * True only when every bit of SCREENLAYOUT_SIZE_XLARGE is set in the current configuration's
   * screenLayout.
   */
  static boolean isTablet(Context context) {
	return 
	    (context.getResources().getConfiguration().screenLayout
	        & Configuration.SCREENLAYOUT_SIZE_XLARGE)
	        == Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }
}
