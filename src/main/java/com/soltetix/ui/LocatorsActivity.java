/*
 * Lets the user find a point on a map either from up to four cell base stations (MCC, MNC, LAC and
 * CID rows) or from typed latitude and longitude, then opens MapViewActivity. InitViews finds the
 * widgets and refills them from the static original_* fields that BuildGPSMap and BuildLBSMap
 * store on MapViewActivity. AnalyzeFields then enables the show button and the round-type choice
 * from what is filled in. On show, the GPS branch turns "degrees minutes" text into decimal
 * degrees and starts the map at once. The LBS branch turns hex LAC and CID into decimal and hands
 * the rows to LBSWorkThread, which queries providers off the main thread, reports through a
 * main-thread handler and starts the map itself on success.
 */
package com.soltetix.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.soltetix.transaction.LBSDataUtils;
import com.soltetix.transaction.LBSDataUtils.LbsDataProvider;
import com.soltetix.transaction.LbsInfo;
import com.dorvolio.BaseActivitySimple;
import com.dorvolio.lib.R;

import java.util.ArrayList;
import java.util.List;

public class LocatorsActivity extends BaseActivitySimple {
	private Button cancel, show;
	private EditText lat, lon;
	private View	lbs_locator, gps_locator;
	private RadioGroup r_group, r_map_type, lbs_map_type, data_type_group, round_type;
	
	/**
	 * map_type is sent to MapViewActivity: 0 when the Google radio is checked, 1 for Yandex, and
	 * it keeps its last value if neither is checked. data_type is DATA_LBS or DATA_GPS and picks
	 * the branch of the show handler.
	 */
	private int map_type = 1,
				data_type = 0;
	public static final int DATA_LBS = 0,
						 	DATA_GPS = 1;
	/**
	 * The show handler reads the provider and round type from the radios before building an LBS
	 * map. Round type 0 queries each station alone and 1 queries all stations in one call, as
	 * GetLBS shows.
	 */
	private LBSDataUtils.LbsDataProvider lbs_data_type = LBSDataUtils.LbsDataProvider.GOOGLE;
	private int lbs_round_type = 0;
	/**
	 * InitViews fills the four lists in row order, so index i in each list names the same
	 * base-station row. RowFilled and the show handler rely on this alignment.
	 */
	private List<EditText> mcc = new ArrayList<EditText>();
	private List<EditText> mnc = new ArrayList<EditText>();
	private List<EditText> lac = new ArrayList<EditText>();
	private List<EditText> cid = new ArrayList<EditText>();
	//для передачи в активность по прорисовке карты
	private String name = "";
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before setContentView, since Android refuses features
		// requested once content is set.
		boolean customTitleSupported = requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
		setContentView(R.layout.command_device);
		if (customTitleSupported ) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			Typeface typeface = null;
			try {
				typeface = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
			}
			catch (Exception e) {} 				
			TextView title = (TextView) getWindow().findViewById(R.id.title);
			// If the font asset failed to load, typeface is still null and the default face is
			// used bold.
			title.setTypeface(typeface, Typeface.BOLD);
			title.setText(getTitle());
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * The same watcher is shared by every row field and by lat and lon, so any keystroke re-checks
	 * what may be enabled.
	 */
	private TextWatcher common_text_watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			AnalyzeFields();
		}
						
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
						
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	@Override
	public void InitViews() {
		cancel = (Button) findViewById(R.id.cancel);
		show = (Button) findViewById(R.id.show);
		
		lat = (EditText) findViewById(R.id.lat);
		lon = (EditText) findViewById(R.id.lon);
						
		r_map_type = (RadioGroup) findViewById(R.id.map_type);
		r_group = (RadioGroup) findViewById(R.id.radioGroup2);
		
		lbs_locator = findViewById(R.id.view_lbs_locator);
		// The GPS panel starts hidden to match the default DATA_LBS mode. The restore below or the
		// r_group listener may swap it.
		gps_locator = findViewById(R.id.view_gps_locator); gps_locator.setVisibility(View.GONE);
		
		lbs_map_type = (RadioGroup) findViewById(R.id.lbs_map_type);
		data_type_group = (RadioGroup) findViewById(R.id.dataGroup);
		data_type_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {					
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				AnalyzeFields();
			}
		});
		round_type = (RadioGroup) findViewById(R.id.round_type);
		
		mcc.add((EditText)findViewById(R.id.mcc1));
		mcc.add((EditText)findViewById(R.id.mcc2));
		mcc.add((EditText)findViewById(R.id.mcc3));
		mcc.add((EditText)findViewById(R.id.mcc4));					
		mnc.add((EditText)findViewById(R.id.mnc1));
		mnc.add((EditText)findViewById(R.id.mnc2));
		mnc.add((EditText)findViewById(R.id.mnc3));
		mnc.add((EditText)findViewById(R.id.mnc4));					
		lac.add((EditText)findViewById(R.id.lac1));
		lac.add((EditText)findViewById(R.id.lac2));
		lac.add((EditText)findViewById(R.id.lac3));
		lac.add((EditText)findViewById(R.id.lac4));					
		cid.add((EditText)findViewById(R.id.cid1));
		cid.add((EditText)findViewById(R.id.cid2));
		cid.add((EditText)findViewById(R.id.cid3));
		cid.add((EditText)findViewById(R.id.cid4));
		
		for (int i=0;i<mcc.size();i++) {
			mcc.get(i).addTextChangedListener(common_text_watcher);
			mnc.get(i).addTextChangedListener(common_text_watcher);
			lac.get(i).addTextChangedListener(common_text_watcher);
			cid.get(i).addTextChangedListener(common_text_watcher);	
		}
		lat.addTextChangedListener(common_text_watcher);
		lon.addTextChangedListener(common_text_watcher);
					
		// A GPS origin takes priority. When MapViewActivity still holds coordinates from
		// BuildGPSMap, the form reopens in GPS mode with them.
		if (MapViewActivity.original_lat != null) {
			name = MapViewActivity.name;
			//карта создана иза координат
			lat.setText(MapViewActivity.original_lat);
			lon.setText(MapViewActivity.original_lon);
			r_group.check(R.id.radio1);
			data_type = DATA_GPS;
			lbs_locator.setVisibility(View.GONE);
			gps_locator.setVisibility(View.VISIBLE);
			if (MapViewActivity.original_map_type == 0)
				r_map_type.check(R.id.map_google);
			else
				r_map_type.check(R.id.map_yandex);							
		} else if (MapViewActivity.original_MCC != null) {
			//карта сделана из БС
			Integer tmp = 0;
			// LAC and CID are stored in decimal, so they are shown again in upper-case hex, the
			// form the user types. For example, a stored "12345" appears as "3039", and the show
			// handler parses it back in base 16.
			for (int i=0;i<MapViewActivity.original_MCC.length;i++) {
				mcc.get(i).setText(MapViewActivity.original_MCC[i]);
				mnc.get(i).setText(MapViewActivity.original_MNC[i]);

				tmp = Integer.parseInt(MapViewActivity.original_LAC[i]);
				lac.get(i).setText(Integer.toHexString(tmp).toUpperCase());
				tmp = Integer.parseInt(MapViewActivity.original_CID[i]);
				cid.get(i).setText(Integer.toHexString(tmp).toUpperCase());
			}
			if (MapViewActivity.original_map_type_num == 0)
				round_type.check(R.id.by_one);
			else
				round_type.check(R.id.by_sum);
						
			if (MapViewActivity.original_map_type == 0)
				lbs_map_type.check(R.id.map_google);
			else
				lbs_map_type.check(R.id.map_yandex);
						
			// Any provider other than GOOGLE checks the Yandex radio.
			switch (MapViewActivity.original_provider) {
			case GOOGLE:	data_type_group.check(R.id.dataGL);		break;
			default:		data_type_group.check(R.id.dataYA);
			}
		}
					
		//спрячем клаву
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mcc.get(0).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
		//анализ текущего состояния
		AnalyzeFields();
	}
		
	
	/**
	 * Counts usable input: in LBS mode each complete row counts once, and in GPS mode a non-empty
	 * lat and lon pair counts once. Show is enabled only for a count above zero. By-sum is offered
	 * only with two or more complete rows and a provider other than dataGL. Otherwise the group is
	 * disabled and forced back to by_one, so a by_sum choice that can no longer be seen never
	 * reaches the show handler.
	 */
	private void AnalyzeFields() {
		int field_count = 0;
		
		if (r_group.getCheckedRadioButtonId() == R.id.radio0) {
			for (int i=0;i<mcc.size();i++) {
				if (RowFilled(i)) {
					field_count++;
				}
			}
			
			if (field_count <= 1) {
				round_type.setEnabled(false);
				((RadioButton) findViewById(R.id.by_one)).setEnabled(false);
				((RadioButton) findViewById(R.id.by_sum)).setEnabled(false);
				round_type.check(R.id.by_one);
			} else {
				if (data_type_group.getCheckedRadioButtonId() == R.id.dataGL) {
					round_type.setEnabled(false);
					((RadioButton) findViewById(R.id.by_one)).setEnabled(false);
					((RadioButton) findViewById(R.id.by_sum)).setEnabled(false);
					round_type.check(R.id.by_one);
				} else {
					round_type.setEnabled(true);
					((RadioButton) findViewById(R.id.by_one)).setEnabled(true);
					((RadioButton) findViewById(R.id.by_sum)).setEnabled(true);
				}
			}
 		} else				
 		if (r_group.getCheckedRadioButtonId() == R.id.radio1) {
			if (lat.getText().toString().length() != 0 && lon.getText().toString().length() != 0) {
				field_count++;
			}							
		}
		if (field_count == 0) {
			show.setEnabled(false);
		} else {
			show.setEnabled(true);
		}					
	}
	
	/**
	 * A row counts as complete only when all four fields hold non-blank text after trimming.
	 * Partly filled rows, such as MCC and MNC without a CID, are ignored by both the counter and
	 * the show handler.
	 */
	private boolean RowFilled(int i) {
		return mcc.get(i).getText().toString().trim().length() != 0 && 
			mnc.get(i).getText().toString().trim().length() != 0 &&
			lac.get(i).getText().toString().trim().length() != 0 &&
			cid.get(i).getText().toString().trim().length() != 0;
	}
	
	/**
	 * Stores the coordinates and map type on MapViewActivity so a later LocatorsActivity can
	 * reopen them. It then starts the map with one-element latitude and longitude arrays and
	 * data_map_type 1.
	 */
	public static void BuildGPSMap(Context context, int map_type, String latitude, String longitude, String name) {
		MapViewActivity.ClearValues();
		
		MapViewActivity.original_lat = latitude;
		MapViewActivity.original_lon = longitude;
		MapViewActivity.original_map_type = map_type;
		
		Intent intent = new Intent(context, MapViewActivity.class);
		intent.putExtra("map_type", map_type);
		intent.putExtra("data_map_type", 1);
		intent.putExtra("latitude", new String[] {latitude});
		intent.putExtra("longtitude", new String[] {longitude});
		intent.putExtra("name", name);
		context.startActivity(intent);
		PassActivity.isCheckPass = false;
	}
	
	/**
	 * Records the station arrays, provider, map type and round type on MapViewActivity for a later
	 * restore. It then shows an indeterminate progress dialog that the user cannot cancel and
	 * leaves the lookups to LBSWorkThread, so they do not run on the calling thread. The worker
	 * dismisses the dialog when it is done.
	 */
	public static void BuildLBSMap(Context context, int map_type, LbsDataProvider lbs_data_type
					, int lbs_round_type, String[] mcc, String[] mnc, String[] lac, String[] cid
					, boolean isFinish, boolean useOtherProviders) {
		MapViewActivity.ClearValues();
		
		MapViewActivity.original_MCC = mcc;
		MapViewActivity.original_MNC = mnc;
		MapViewActivity.original_LAC = lac;
		MapViewActivity.original_CID = cid;
		MapViewActivity.original_provider = lbs_data_type;
		MapViewActivity.original_map_type = map_type;
		MapViewActivity.original_map_type_num = lbs_round_type;
		
		ProgressDialog pd = ProgressDialog.show(
				context,
				"", 
				context.getString(R.string.data_loading), 
				true,
				false);
		
		LBSWorkThread work = 
				new LBSWorkThread(context, pd, lbs_data_type, lbs_round_type, mcc, mnc, lac, cid, 
						map_type, isFinish, useOtherProviders);
		work.start();
	}
	
	/**
	 * These are scratch lists for the show handler and are cleared on each click. They collect
	 * only complete rows, with LAC and CID already in decimal.
	 */
	List<String> _mcc = new ArrayList<String>();
	List<String> _mnc = new ArrayList<String>();
	List<String> _lac = new ArrayList<String>();
	List<String> _cid = new ArrayList<String>();
	
	@Override
	public void InitHandlers() {
		show.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				String E, N;
				
				// data_type, not the radio itself, decides the branch. The r_group listener and
				// the restore in InitViews keep it in step.
				switch (data_type) {
				case DATA_LBS: 
					//LBS
					//карта
					if (lbs_map_type.getCheckedRadioButtonId() == R.id.map_google) {
						map_type = 0;
					} else
					if (lbs_map_type.getCheckedRadioButtonId() == R.id.map_yandex) {
						map_type = 1;
					}					
					//провайдер данных
					if (data_type_group.getCheckedRadioButtonId() == R.id.dataGL)
							lbs_data_type = LbsDataProvider.GOOGLE;
					else							
						if (data_type_group.getCheckedRadioButtonId() == R.id.dataYA)
							lbs_data_type = LbsDataProvider.YANDEX;
					//тип рисования
					if (round_type.getCheckedRadioButtonId() == R.id.by_one)
						lbs_round_type = 0;
					else
					if (round_type.getCheckedRadioButtonId() == R.id.by_sum)
						lbs_round_type = 1;
					
					//заполним
					_mcc.clear();
					_mnc.clear();
					_lac.clear();
					_cid.clear();
	
					// Only complete rows are taken, as AnalyzeFields counts them, so the four arrays
					// line up by station.
					for (EditText edit : mcc) {
						// indexOf finds each field's row number, which works because every list
						// holds distinct EditText objects. MCC and MNC are passed on untrimmed,
						// while LAC and CID below are trimmed.
						if (RowFilled(mcc.indexOf(edit))) {
							_mcc.add(edit.getText().toString());
						}
					}
					for (EditText edit : mnc) {
						if (RowFilled(mnc.indexOf(edit))) {
							_mnc.add(edit.getText().toString());
						}
					}
					// LAC and CID are read as hex and passed on in decimal, so "1A2B" becomes
					// "6699". One bad value stops the whole build with a toast, so no partial
					// station list is sent.
					try {
						for (EditText edit : lac) {
							if (RowFilled(lac.indexOf(edit))) {
								String s = edit.getText().toString().trim();
								Integer i = Integer.parseInt(s, 16);
								_lac.add(String.valueOf(i));
							}
						}
						for (EditText edit : cid) {
							if (RowFilled(cid.indexOf(edit))) {
								String s = edit.getText().toString().trim();
								Integer i = Integer.parseInt(s, 16);
								_cid.add(String.valueOf(i));
							}
						}
					}
					catch (NumberFormatException e) {
						Toast.makeText(context, getString(R.string.error_lbs), Toast.LENGTH_SHORT).show();
						return;
					}
					// isFinish true lets the worker close this screen once the map starts.
					// useOtherProviders false limits the lookup to the chosen provider.
					BuildLBSMap(context, map_type, lbs_data_type, lbs_round_type, _mcc.toArray(new String[_mcc.size()]), 
							_mnc.toArray(new String[_mnc.size()]), _lac.toArray(new String[_lac.size()]), 
							_cid.toArray(new String[_cid.size()]), true, false);
					break;
					
				case DATA_GPS:		
					//GPS
					//карта
					if (r_map_type.getCheckedRadioButtonId() == R.id.map_google) {
						map_type = 0;
					} else
					if (r_map_type.getCheckedRadioButtonId() == R.id.map_yandex) {
						map_type = 1;
					}
					
					E = lon.getText().toString();
					N = lat.getText().toString();
					// Only digits, commas, spaces and dots survive, so any other character, a
					// minus sign included, is dropped. Runs of spaces then collapse to one and the
					// ends are trimmed, leaving a single space between degrees and minutes.
					E = E.replaceAll("[^0-9,\\ ,\\.]", "");
					N = N.replaceAll("[^0-9,\\ ,\\.]", "");
					N = N.replaceAll("[\\ ]+", " ").trim();
					E = E.replaceAll("[\\ ]+", " ").trim();
										
					//вроде что-то ввели
					if (E.length() == 0 || N.length() == 0) {
						Toast.makeText(context, getString(R.string.error_lbs_parse), Toast.LENGTH_SHORT).show();
						return;
					}
					
					// A space right before a dot, as in "37 .5", means the minutes have no integer
					// digits, which the split below cannot handle, so it is refused.
					if (E.contains(" .") || N.contains(" .")) {
						Toast.makeText(context, getString(R.string.error_lbs_parse), Toast.LENGTH_SHORT).show();
						return;						
					}
					try {
						//обработаем пробел
						if (E.contains(" ")) {
							String drob = E.replaceAll("([0-9]+ )", "");
							String cel = E.replaceAll("( [0-9,.]+)", "");
							
							double n = Double.parseDouble(drob);
							n *= 10000;
							n = n * 5.0 / 3;
							String s = String.valueOf((int)n);
							String zeros = "";
							for(int i=s.length();i<6;i++)
								zeros += "0";
							E = cel+"."+zeros+s;
						}
						
						// Latitude gets the same conversion: "55 45" gives 450000 * 5 / 3 =
						// 750000, so N becomes "55.750000".
						if (N.contains(" ")) {
							String drob = N.replaceAll("([0-9]+ )", "");
							String cel = N.replaceAll("( [0-9,.]+)", "");
							
							double n = Double.parseDouble(drob);
							n *= 10000;
							n = n * 5.0 / 3;
							String s = String.valueOf((int)n);
							String zeros = "";
							for(int i=s.length();i<6;i++)
								zeros += "0";
							N = cel+"."+zeros+s;
						}	
					}
					catch (Exception e) {
						Toast.makeText(context, getString(R.string.error_lbs_parse), Toast.LENGTH_SHORT).show();
						return;
					}					
				
					// The GPS map starts directly and this screen closes. name comes from the
					// restored MapViewActivity state, or else stays empty.
					LocatorsActivity.BuildGPSMap(context, map_type, N, E, name);
					LocatorsActivity.this.finish();
				}
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Clears the same flag that the map builders clear before leaving this screen.
				PassActivity.isCheckPass = false;
				((Activity) context).finish();
			}
		});
		
		// Switching the source swaps the visible panel and sets data_type. It then re-runs
		// AnalyzeFields so show reflects the fields now in view.
		r_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {					
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio0) {
					data_type = DATA_LBS;
					LocatorsActivity.this.lbs_locator.setVisibility(View.VISIBLE);
					LocatorsActivity.this.gps_locator.setVisibility(View.GONE);
				}  else {
					data_type = DATA_GPS;
					LocatorsActivity.this.lbs_locator.setVisibility(View.GONE);
					LocatorsActivity.this.gps_locator.setVisibility(View.VISIBLE);
				}		
				AnalyzeFields();
			}
		});					
	}

	@Override
	public int getLayout() {
		return R.layout.locators;
	}
	
	/**
	 * Runs the base-station lookups off the main thread. Results reach the user through handler,
	 * which is tied to the main looper, so dialog and toast calls happen on the UI thread.
	 */
	private static class LBSWorkThread extends Thread {
		/**
		 * These are the result codes of GetLBS. LBS_OK means at least one point was found,
		 * LBS_ERROR means the combined query reported an error, and LBS_ERROR_NOT_FOUND means no
		 * latitude came back.
		 */
		private static final int LBS_OK = 0;
		private static final int LBS_ERROR = 1;
		private static final int LBS_ERROR_NOT_FOUND = 2;
		
		private Context context; private ProgressDialog pd;
		private int lbs_round_type, map_type;
		private LBSDataUtils.LbsDataProvider lbs_data_type;		
		private String[] mcc, mnc, lac, cid;
		private boolean isFinish;
		private boolean useOtherProviders;
		
		/**
		 * Any message only dismisses the progress dialog. Exceptions from dismiss are swallowed so
		 * they cannot end the app.
		 */
		private Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage (Message msg) {
				try{
					pd.dismiss();
				}
				catch (Exception e) {
					
				}
			}
		};
		
		public LBSWorkThread(Context context, ProgressDialog pd
				, LBSDataUtils.LbsDataProvider lbs_data_type
				, int lbs_round_type
				, String[] mcc, String[] mnc, String[] lac, String[] cid
				, int map_type, boolean isFinish, boolean useOtherProviders){
			this.context = context;
			this.pd = pd;
			this.lbs_round_type = lbs_round_type;
			this.lbs_data_type = lbs_data_type;
			this.mcc = mcc;
			this.mnc = mnc;
			this.lac = lac;
			this.cid = cid;
			this.map_type = map_type;
			this.isFinish = isFinish;
			this.useOtherProviders =useOtherProviders;
		}
		
		/**
		 * Fills lat, lon and per in parallel, one entry per located point, and adds the indices of
		 * failed stations to error_list. Round type 0 sends one query per station, and a station
		 * fails when the provider flags an error or returns no latitude. Round type 1 sends every
		 * station in one query, yields at most one point and never adds per-station errors. The
		 * provider parameter, not the field, is used for the queries. LBS_ERROR_NOT_FOUND is
		 * returned only while lat is empty, so a retry with another provider starts from empty
		 * lists.
		 */
		private int GetLBS(LbsDataProvider lbs_data_type, 
				List<String> lat, List<String> lon, List<String> per, List<Integer> error_list) {
			switch (lbs_round_type) {
			case 0:
				//один x один
				for (int i=0;i<mcc.length;i++) {
					LbsInfo lbs = LBSDataUtils.getLBSData(
							new String[] {mcc[i]}, 
							new String[] {mnc[i]}, 
							new String[] {lac[i]}, 
							new String[] {cid[i]}, 
							lbs_data_type);
					if (lbs.isError) {
						error_list.add(i);
					} else {					
						if (lbs.lbsLatitude != null && lbs.lbsLatitude.length() != 0) {
							lat.add(lbs.lbsLatitude);
							lon.add(lbs.lbsLongtitude);
							per.add(lbs.lbsPrecision);
						} else {							
							error_list.add(i);
						}							
					}
				}
				if (lat.size() == 0) 
					return LBS_ERROR_NOT_FOUND;
				break;
			case 1:
				//суммарно
				LbsInfo lbs = LBSDataUtils.getLBSData(
						mcc, 
						mnc, 
						lac, 
						cid,
						lbs_data_type);
				if (lbs.lbsLatitude != null && lbs.lbsLatitude.length() != 0) {
					lat.add(lbs.lbsLatitude);
					lon.add(lbs.lbsLongtitude);
					per.add(lbs.lbsPrecision);
				}
				// An error from the combined query wins even when a point was added, so run then
				// reports LBS_ERROR and shows no map.
				if (lbs.isError) 
					return LBS_ERROR;
				if (lat.size() == 0) 
					return LBS_ERROR_NOT_FOUND;
			}
			return lat.size() == 0 ? LBS_ERROR_NOT_FOUND : LBS_OK;
		}
		
		@Override
		public void run() {
			// prepare gives this thread a Looper, but run never starts the loop.
			Looper.prepare();
			List<String> lat = new ArrayList<String>(),
						 lon = new ArrayList<String>(),
						 per = new ArrayList<String>();
			List<Integer> error_list = new ArrayList<Integer>();
			int result = LBS_ERROR;
			LbsDataProvider last_provider = null;
			
			// The chosen provider is tried first, then the rest in enum order, but only when
			// useOtherProviders is set. The loop stops at the first result other than
			// LBS_ERROR_NOT_FOUND. error_list is cleared on each attempt, so it and last_provider
			// describe the final attempt only.
			List<LbsDataProvider> l_lbs = new ArrayList<LbsDataProvider>();
			l_lbs.add(lbs_data_type);
			if (useOtherProviders) {
				for (LbsDataProvider entity : LbsDataProvider.values())
					if (entity != lbs_data_type)
						l_lbs.add(entity);
			}
			
			for (LbsDataProvider entity : l_lbs) {
				last_provider = entity;
				error_list.clear();
				result = GetLBS(entity, lat, lon, per, error_list);
				if (result != LBS_ERROR_NOT_FOUND)
					break;
			}			
			
			// If every station failed, the result is forced to not-found; for example, three
			// stations with error_list [0, 1, 2].
			if (error_list.size() == mcc.length) {
				result = LBS_ERROR_NOT_FOUND;
			}
			
			// Partial failures are still reported with the provider name and the 1-based station
			// numbers joined by commas. For example, error_list [0, 2] lists stations 1 and 3.
			if (error_list.size() != 0) {
				String provider = "";
				switch (last_provider) {
				case GOOGLE:
					provider = "Google";
					break;
				case YANDEX:
					provider = "Yandex";
					break;
				}
				final String f_provider = provider;
				
				String tmp = "";
				for (int i=0; i<error_list.size(); i++) {
					tmp += context.getString(R.string.base_station)+String.valueOf(error_list.get(i)+1);
					if (i < error_list.size() - 1)
						tmp += ",";
				}
				final String f_tmp = tmp;
				
				handler.post(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(
								context, 
								String.format(context.getString(R.string.base_station_data),
										f_provider, f_tmp),
								Toast.LENGTH_SHORT).show();
					}
				});				
			}		
			
			// Each failure sends the dismiss message before posting its toast, so both run on the
			// main thread in that order.
			switch (result) {
			case LBS_ERROR:
				handler.sendEmptyMessage(0);			
				handler.post(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(
								context, 
								context.getString(R.string.error_try_later),
								Toast.LENGTH_SHORT).show();
					}
				});	
				break;
			case LBS_ERROR_NOT_FOUND:
				handler.sendEmptyMessage(0);
				
				handler.post(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(
								context, 
								context.getString(R.string.error_lbs),
								Toast.LENGTH_SHORT).show();
					}
				});			
				break;
			// On success the map activity is started from this thread with parallel latitude,
			// longitude and precision arrays and data_map_type 0. The dialog is then dismissed,
			// and the caller is finished only when isFinish is set.
			default:
				Intent intent = new Intent(context, MapViewActivity.class);
				intent.putExtra("map_type", map_type);
				intent.putExtra("data_map_type", 0);
				intent.putExtra("latitude", lat.toArray(new String[lat.size()]));
				intent.putExtra("longtitude", lon.toArray(new String[lon.size()]));
				intent.putExtra("precision", per.toArray(new String[per.size()]));
				context.startActivity(intent);
				
				PassActivity.isCheckPass = false;
				handler.sendEmptyMessage(0);
				if (isFinish)
					((Activity) context).finish();
				break;
			}			
		}
		
	}

}
