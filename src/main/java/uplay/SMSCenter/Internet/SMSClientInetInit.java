/*
 * Refreshes the push token through InternetRequest.SetToken on a ProgressThread when constructed.
 * isCheckServer is set around the call, so building another instance while one is running starts
 * nothing.
 */
package uplay.SMSCenter.Internet;

import android.content.Context;
import android.os.Handler;

import com.dorvolio.ProgressThread;
import com.dorvolio.ProgressThreadMainProc;

public class SMSClientInetInit {
	private Context context;
	SMSClientInetInit(Context context,Handler handler){
		this.context = context;
		if (!InternetRequest.isCheckServer){
			ProgressThread pth=new ProgressThread(context, handler, "");
			pth.init(new ProgressThreadMainProc() {
				@Override
				public boolean work() {
					doInBackground("");
					return false;
				}
			});
			pth.start();	
		}
	}

	protected String doInBackground(String... params) {
		InternetRequest.isCheckServer = true;
		InternetRequest.SetToken(context);
		InternetRequest.isCheckServer = false;
		return null;
	}
}
