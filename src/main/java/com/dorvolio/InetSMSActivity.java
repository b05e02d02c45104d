/*
 * Lets the user set the account phone number and buy an SMS package through in-app billing.
 * InitHandlers wires the number watcher and the buy button, then PayMent starts the billing
 * service, registers mTransactionHandler with BillingHelper and, when InternetRequest is active,
 * downloads the tariff list. The tariff arrays are stored in the static paymnet intent, which the
 * buy button reads at click time. A handler message 0 sends the latest purchase to the server
 * through ThreadAndroidPay, which posts message 1 once the server has accepted it.
 */
package com.dorvolio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolio.lib.R;
import com.selsato.connection.InternetConnection;

import java.util.ArrayList;

import uplay.SMSCenter.Internet.InternetRequest;
import uplay.SMSCenter.Internet.xml_upaysms;
import uplay.SMSCenter.util.RandomStringUtils;

public class InetSMSActivity extends BaseActivity {
	private EditText phoneNum;
	private TextView tv2;
	private TextView tv3;
	private Button btnBye;
	/**
	 * Static so that the tariff download, which holds no reference to the activity, can refresh
	 * the counter.
	 */
	private static TextView tv1;
	/**
	 * Holds only the tariff arrays; until a download succeeds they are absent and the buy button
	 * reads null.
	 */
	private static Intent paymnet = new Intent();

	@Override
	public void InitViews() {
		InternetConnection.InitNoHello(context, "2");
        tv1 = (TextView) findViewById(R.id.textView1);
		tv2 = (TextView) findViewById(R.id.textView2);
		tv3 = (TextView) findViewById(R.id.textView3);
        if (pref.getString("pref_unum").length() > 0) {
            tv1.setText(String.format(getString(R.string.smsleftinet), InternetRequest.smsLeft));
        } else {
            tv1.setText(String.format(getString(R.string.smsleftinet), ""));
        }

		phoneNum = (EditText) findViewById(R.id.phoneNum);
		phoneNum.setText("+" + pref.getString("pref_unum"));

		btnBye = (Button) findViewById(R.id.btnBye);

		setLayoutFont(typeface, tv1, tv2, tv3, phoneNum, btnBye);
	}

	@Override
	public void InitHandlers() {

		phoneNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				phoneNum.setTextColor(Color.RED);
				// Each setText here fires this watcher again; the second pass sees text that
				// starts with '+' and changes nothing, so the recursion stops after one step.
				if (s.length() == 0) {
					phoneNum.setText("+");
				} else if (s.charAt(0) != '+') {
					// Removes the first '+' wherever it sits, if any, puts one at the front and
					// moves the cursor to the end.
					phoneNum.setText("+" + s.toString().replaceFirst("\\+", ""));
					phoneNum.setSelection(phoneNum.length());
				}
				// Accepts 12 to 14 characters including the '+', that is 11 to 13 digits:
				// "+12345678901" has length 12, turns black and saves "12345678901"; other lengths
				// stay red and are not saved.
				if ((s.length() > 1)&&(s.length()>=12)&&(s.length()<=14)){
					phoneNum.setTextColor(Color.BLACK);
					pref.setString("pref_unum", s.toString().replaceFirst("\\+", ""));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btnBye.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final String[] buyaccsess = paymnet
						.getStringArrayExtra("buyaccsess");
				final String[] product_id = paymnet
						.getStringArrayExtra("product_id");
				// Only the first tariff, index 0, is ever offered here.
				if(buyaccsess == null){
					Toast.makeText(context, getString(R.string.no_google_market),
							Toast.LENGTH_SHORT).show();
				}else if(buyaccsess[0] == null){
					Toast.makeText(context, getString(R.string.no_google_market),
							Toast.LENGTH_SHORT).show();
				}else{
					// "YES" buys the first product id, "NO" and "BUSY" show notices, and any other
					// value does nothing.
					if ("YES".equals(buyaccsess[0])) {
						if(BillingHelper.isBillingSupported()==true){
							String sku = product_id[0];
							BillingHelper.requestPurchase(context, sku);
						}else{
							Toast.makeText(context, getString(R.string.no_google_market),
									Toast.LENGTH_SHORT).show();
						}
					}
					if ("NO".equals(buyaccsess[0])) {
						Dialogs.YesDialog(context, getString(R.string.attention),
								getString(R.string.pay_limit_5), null,-1);
					}
					if ("BUSY".equals(buyaccsess[0])) {
						Dialogs.YesDialog(context, getString(R.string.attention),
								getString(R.string.pay_later), null,-1);
					}
				}
			}
		});
		PayMent(context);
	}
	
    protected Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", getPackageName());
        return request;
    }

	public int getLayout() {
		return R.layout.inetsms;
	}

	public Handler mTransactionHandler = new Handler() {
		public void handleMessage(final Message msg) {
			// Any what other than 0, including the 1 sent by ThreadAndroidPay, shows the success
			// toast.
			switch (msg.what) {

			case 0:
					if(BillingHelper.latestPurchase.isPurchased()==true){
					String orderId = BillingHelper.latestPurchase.orderId;
					String productId = BillingHelper.latestPurchase.productId;					
					// The fixed test order id is replaced with a random 10-digit number before it
					// is sent.
					if(orderId.equals("transactionId.android.test.purchased")){
						orderId = RandomStringUtils.randomNumeric(10);
					}
					new ThreadAndroidPay(mTransactionHandler).execute(orderId,productId);
				}else{
					Toast.makeText(context, getString(R.string.no_google_market),
							Toast.LENGTH_SHORT).show();
				}					
				break;
			default:
				try{
					Toast.makeText(context, getString(R.string.pay_succsess), Toast.LENGTH_SHORT).show();
				}catch(Exception e){}
				break;
			}
		}
	};

	private void PayMent(Context context) {
		startService(new Intent(context, BillingService.class));
		// The handler is built in a field initializer on the main thread, so its messages are
		// handled there.
		BillingHelper.setCompletedHandler(mTransactionHandler);
		if (InternetRequest.active) {
			new DownloadTarifAndroid(context, mTransactionHandler);
		}
	}

	/**
	 * Static nested class, so it keeps a reference only to the handler and not to the activity.
	 */
	private static class ThreadAndroidPay extends AsyncTask<String, Integer, Boolean> {
		private Handler handler;

		ThreadAndroidPay(Handler handler) {
			this.handler = handler;
		}

		@Override
        protected Boolean doInBackground(final String... params) {
			boolean b = false;

			final ArrayList<String> data = new ArrayList<String>();
			data.add(params[0]);
			data.add(params[1]);
			// retry until the server accepts the payment
			while (b!=true) {
					b = InternetConnection.AndroidPay(data);
			}
			if (b==true){
				try{
					handler.sendEmptyMessage(1);
				} catch (Exception e){}
			}
			return b;
		}

	}

	/**
	 * The constructor itself starts a ProgressThread that calls doInBackground, so creating the
	 * object starts the download.
	 */
	private static class DownloadTarifAndroid {
		private Context context;	
		xml_upaysms tarif_list;
		private Handler handler;
		int count = 0;

		DownloadTarifAndroid(Context context, Handler mHandler) {
			this.context = context;
            this.handler = mHandler;
			ProgressThread pth = new ProgressThread(this.context, this.handler, context.getString(R.string.data_loading));
            pth.init(new ProgressThreadMainProc() {
                @Override
                public boolean work() {
                    doInBackground("");
                    return false;
                }
            });
            pth.start();
		}

        protected Boolean doInBackground(final String... show) {
            Boolean res;
            try {
                // InternetRequest is initialised only when it has no device id yet; the token is
                // refreshed on every download.
                if ("".equals(InternetRequest.deviceId)) {
                    InternetRequest.Init(context);
                }
                InternetRequest.SetToken(context);
                tarif_list = new xml_upaysms("?operation=tarifandroid&deviceid=" + InternetRequest.deviceId);

                // Parsing and UI updates are posted to the handler so that toasts and tv1 are
                // touched on the main thread, whatever thread runs doInBackground.
                Runnable r = new Runnable() {
                    public void run() {
                        if (tarif_list.getValue("status").equals("OK")) {
                            // Server keys are numbered from 1 and arrays from 0: with Count 2,
                            // description_1 and price_1 become items[0] = "description (price)",
                            // and buyaccess_2 and productID_2 fill index 1.
                            count = Integer.parseInt(tarif_list.getValue("Count"));
                            String[] items = new String[count];
                            String[] buyaccsess = new String[count];
                            String[] product_id = new String[count];
                            for (int i = 0; i < count; i++) {
                                items[i] = tarif_list.getValue("description_" + Integer.toString(i + 1))
                                        + " (" + tarif_list.getValue("price_" + Integer.toString(i + 1)) + ")";
                                buyaccsess[i] = tarif_list.getValue("buyaccess_" + Integer.toString(i + 1));
                                product_id[i] = tarif_list.getValue("productID_" + Integer.toString(i + 1));
                            }
                            paymnet.putExtra("items", items);
                            paymnet.putExtra("buyaccsess", buyaccsess);
                            paymnet.putExtra("product_id", product_id);
                        } else if ((tarif_list.getValue("info").equals("Bad Auth")) |
                                (tarif_list.getValue("info").equals("Accaunt INACTIVE"))) {
                            Toast.makeText(context, context.getString(R.string.register), Toast.LENGTH_SHORT).show();
                        } else if (tarif_list.getValue("info").equals("Accaunt BLOCKED")) {
                            Toast.makeText(context, context.getString(R.string.error_acc_blocked), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.error_try_later), Toast.LENGTH_SHORT).show();
                        }
                        // Runs for every outcome, refreshing the counter from
                        // InternetRequest.smsLeft.
                        tv1.setText(String.format(context.getString(R.string.smsleftinet), InternetRequest.smsLeft));
                    }
                };
                handler.post(r);
                res=true;
            } catch (final Exception ignored) {res=false;}
            return res;
        }
	}
}
