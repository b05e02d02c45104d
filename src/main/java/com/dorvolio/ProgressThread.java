/*
 * Runs a ProgressThreadMainProc's work on this background thread. When the message is not blank,
 * the work is wrapped in a spinner dialog that is created and dismissed by runnables posted to the
 * given handler, which should belong to the UI thread. Call init before start, or no work runs;
 * work's result is ignored.
 */
package com.dorvolio;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class ProgressThread extends Thread {

	private ProgressThreadMainProc mainProc = null;
	private ProgressDialog process_dialog;
	private Handler handler;
	private String message;
	private Context context;

	public ProgressThread(Context context, Handler handler, String message) {
		super();
		this.handler = handler;
		this.message = message;
		this.context = context;
	}

	public void init(ProgressThreadMainProc mainProc) {
		this.mainProc = mainProc;
	}

	private void DialogInit() {
		Runnable r = new Runnable() {

			public void run() {
				try {
					process_dialog = new ProgressDialog(context);
					process_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					process_dialog.setMessage(message);
					process_dialog.setCancelable(true);
					process_dialog.show();
				} catch (Exception e) {
				}
			}
		};
		handler.post(r);
	}

	private void DialogFinish() {
		Runnable r = new Runnable() {

			public void run() {
				try {
					// Throws, and the exception is ignored, when the dialog was never created.
					process_dialog.dismiss();
				} catch (Exception e) {
				}
			}
		};
		try {
			handler.post(r);
		} catch (Exception e) {
		}
	}

	public void run() {
		if (message.trim().length() > 0)
			DialogInit();
		if (mainProc != null)
			mainProc.work();
		if (message.trim().length() > 0)
			DialogFinish();
	}
}
