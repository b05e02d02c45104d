/*
 * Shows a location on a map page inside a WebView, built from coordinates passed in the launching
 * Intent. InitViews reads the extras and lets MapUtils build a URL, either from cell-based data or
 * from a single GPS point. It then inflates the map stub, loads the URL and shows a progress
 * dialog until loading finishes. Public static original_* fields and name hold state shared beyond
 * one instance, and ClearValues resets them when the user leaves with Done.
 */
package com.soltetix.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.soltetix.transaction.LBSDataUtils;
import com.soltetix.transaction.MapUtils;
import com.dorvolio.BaseActivitySimple;
import com.dorvolio.lib.R;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;

@SuppressWarnings("deprecation")
public class MapViewActivity extends BaseActivitySimple {

	/**
	 * Intent extra keys; senders must use these constants, because InitViews reads exactly these
	 * strings, including the "longtitude" spelling.
	 */
	public final static String NAME = "name";
	public final static String DATA_MAP_TYPE = "data_map_type";
	public final static String MAP_TYPE = "map_type";
	public final static String PRECISION = "precision";
	public final static String LATITUDE = "latitude";
	public final static String LONGITUDE = "longtitude";

	/**
	 * Static state that outlives each instance; ClearValues sets it back to null, -1, YANDEX and
	 * an empty name.
	 */
	public static int original_map_type_num;
	public static String[] original_MCC;
	public static String[] original_MNC;
	public static String[] original_LAC;
	public static String[] original_CID;
	public static String original_lat = null;
	public static String original_lon = null;
	public static int original_map_type;
	public static LBSDataUtils.LbsDataProvider original_provider;
	public static String name="";
	

	private Button done;
	private Button locators;
	
	private MapController mMapController;
	private OverlayManager mOverlayManager;
	private MapView ya_map;
	
	List<Double> d_lat= new ArrayList<Double>();
	List<Double> d_lon= new ArrayList<Double>();
	List<Float> d_per= new ArrayList<Float>();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// requestWindowFeature has to run before setContentView, so this order must be kept.
		boolean customTitleSupported = requestWindowFeature( Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.command_device);
		if (customTitleSupported) {
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
			Typeface font = null;
			// A missing or unreadable font is ignored; font stays null and setTypeface then falls
			// back to the default typeface in bold.
			try {
				font = Typeface.createFromAsset(getAssets(),
				"fonts/arial.ttf");
			} catch (Exception e) {
			}
			TextView ttl = (TextView) this.getWindow().findViewById(
				R.id.title);
			ttl.setTypeface(font, Typeface.BOLD);
			ttl.setText(getTitle());
		}

		// The base class onCreate runs only after the content view and custom title are in place.
		super.onCreate(savedInstanceState);

	}
	
	public static void ClearValues()
	{
        	original_MCC = null;
            original_MNC=null;
            original_LAC=null;
            original_CID = null;
            original_lat = null;
            original_lon = null;
            original_map_type = -1; 
            original_provider=LBSDataUtils.LbsDataProvider.YANDEX;
            original_map_type_num=-1; 
            name = "";
	}

	@Override
	public void InitViews() {
		
		// Both types default to 0 when the extra is absent, so a bare Intent takes the LBS branch
		// below.
		int map_type = getIntent().getIntExtra(MAP_TYPE,0);
		int data_map_type = getIntent().getIntExtra(DATA_MAP_TYPE,0);
		
		String[] lat = getIntent().getStringArrayExtra(LATITUDE);
		String[] lon = getIntent().getStringArrayExtra(LONGITUDE);	
		String[] per = getIntent().getStringArrayExtra(PRECISION);
		// Overwrites the static name, which ClearValues later resets to "".
		name = getIntent().getStringExtra(NAME);
		
		
		String url;

		
		// For example, data_map_type 0 passes all of the lat/lon/precision arrays, while 1 uses
		// only lat[0] and lon[0] plus name, so those arrays must have at least one element.
		if (data_map_type==0)
			url = MapUtils.BuildLBSAddress(map_type, lat, lon, per);
		else
			url = MapUtils.BuildGPSAddress(map_type, lat[0], lon[0],name);
		
		final ProgressDialog pd = new ProgressDialog(context);
		
	    // The stub is inflated before the WebView lookup; findViewById only finds views already in
	    // the hierarchy.
	    ViewStub mapstub = (ViewStub)findViewById(R.id.map_stub);
	    mapstub.setLayoutResource(R.layout.gl_map_view);
	    mapstub.inflate();
	    
		WebView wb = (WebView) findViewById(R.id.webView1);
		wb.getSettings().setJavaScriptEnabled(true);
		wb.getSettings().setBuiltInZoomControls(true);
		wb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.show();

		// Progress runs from 0 to 100; the dialog mirrors it and closes itself at 100, so no other
		// code dismisses it.
		wb.setWebChromeClient(new WebChromeClient() {
			  public void onProgressChanged(WebView view, int progress) {
				    // The progress dialog is dismissed when we reach 100%
				    pd.setProgress(progress );
				    if (progress == 100) {
					    pd.dismiss();
					    }
				  }
				});
		
		wb.loadUrl(url);
		Log.i("", url);
		
		done = (Button) findViewById(R.id.done); // button done
		done.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Leaving with Done clears the static map state and the shared pass flag before
				// finishing.
				ClearValues();
				PassActivity.isCheckPass=false;
				finish();
			}
		});

		locators = (Button) findViewById(R.id.locators); // button locators
		locators.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Opens LocatorsActivity and closes this screen, so Back does not return to the
				// map.
				Intent intent = new Intent(context, LocatorsActivity.class);
				startActivity(intent);
				PassActivity.isCheckPass=false;
				finish();
			}
		});
		
	}

	@Override
	public void InitHandlers() {

	}

	@Override
	public int getLayout() {
		return R.layout.map_view;
	}
	

}
