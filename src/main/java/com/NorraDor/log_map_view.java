/*
 * Shows one stored log on a Google map: the box around its GPS track and one marker each where
 * every logged value reached its highest and its lowest. onCreate sets up the custom title bar and
 * the map. onResume then waits one second before work_out_GPS_from_log reads the log's rows
 * through globalVars.sql_h. That method grows the box and keeps max/min labels per value column,
 * then turns them into MarkerOptions pairs in maxs_minsCoord. It moves the camera and adds the
 * markers that fall in the visible region. A status-bar notification is posted when the user
 * leaves and cancelled on resume.
 */
package com.NorraDor;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class log_map_view extends FragmentActivity {
	
	/**
	 * update_GUI acts on MSG_POST_LONG_TOAST only; any other code, this one included, reaches its
	 * empty default branch.
	 */
	public static final int
	MSG_INVALIDATE_MAP = 1,
	MSG_POST_LONG_TOAST = 2;
	
	private static final int
	REQ_PULL_DOWN_MENU = 3;
	
	
	public static final int TICKS_4_READ_COORDS = 3;
	
	
	/**
	 * log_map_view_got_focus is true on resume (unless working_pull_down_menu is set) and false on
	 * pause, and notify_statusBar posts only while it is true. isCustomTitleSupported holds the
	 * result of requestWindowFeature and picks how myTitleBarSetText shows text.
	 */
	boolean log_map_view_got_focus = true,				
	working_pull_down_menu = false,		
	working_mail_coords = false,		
	isCustomTitleSupported = false		
	;

	
	private static Constants _misConstants=Constants.getSingletonObject(); 
	private static Locale curLocal = null;
	private globalVars _misGlobals=globalVars.getSingletonObject();
	
	/**
	 * Helper used here for message boxes, text replacement, number parsing, placemark templates,
	 * PID names and units, and drawable-to-bitmap conversion.
	 */
	obd_module toolies=new obd_module(this);									
	/**
	 * Bound to the main looper, so update_GUI can be called from any thread and its toasts still
	 * run on the UI thread.
	 */
	Handler guiHandler=new Handler(Looper.getMainLooper());
	
	
	/**
	 * Static and set only in initialize_me, so check_activities needs onCreate to have run first.
	 */
	static Context mycontext;
	
	
	private ImageView pullDownMenuButton;
	private ImageView img_4_title_bar;
	private TextView title_bar_text;

	
	
	/**
	 * Every map call in the class goes through this object, taken in onCreate from the fragment
	 * with id mv.
	 */
	private GoogleMap mapView;
	private List<GroundOverlay> mapOverlays;
	/**
	 * Camera target and truncated zoom, recorded just before the markers are added.
	 */
	LatLng prevGeoCenter;
	int prevZoom;
	
	
	private Drawable drawable_initiator;
	private Drawable drawable_generic;
	
	private Button overlayButton, accessButton;
	private LatLng my_localgp;
	private LatLng my_localgp_prev = null;
	private int latE6, lonE6;
	/**
	 * Holds the Marker objects that were actually placed on the map, as opposed to the options in
	 * maxs_minsCoord.
	 */
	private ArrayList<Marker> mapMarkers = new ArrayList<Marker>();
	
	LocationListener mlocListener;
	
	/**
	 * map_is_touched is true from ACTION_DOWN until ACTION_UP. map_can_update is false while
	 * initialize_me runs and while the activity is paused.
	 */
	private boolean 	
	        map_is_touched=false,
			map_can_update=true,
			myLocAcquired=false;
	private int noLockCnt = 0;
    
	

	/**
	 * Every returned result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
		return;
	}
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must be called before setContentView. Its return value records
		// whether the custom title is available.
		isCustomTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		Toast.makeText(getApplicationContext(), "Working GPS data ...wait", Toast.LENGTH_LONG)
		.show();
		
		setContentView(R.layout.log_map_view);
		
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mv);
		// getMap hands back the map synchronously, so the later calls can use mapView at once.
		mapView = fm.getMap();
		
			
		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		// Makes the window match its parent in both width and height.
		getWindow().setLayout(params.FILL_PARENT, params.FILL_PARENT);

		// Must follow setContentView, because it installs the title layout and assigns
		// pullDownMenuButton, which the next lines use.
		customTitleBar_init("GPS data for Log");
		myTitleBarSetText("GPS data for Log");
		
		Bitmap tempy = BitmapFactory.decodeResource(getResources(),
				R.drawable.back_ico);
		pullDownMenuButton.setImageBitmap(tempy);
		// Finishes on ACTION_DOWN only. Returning true for every action consumes the whole
		// gesture, so one press closes the activity once.
		pullDownMenuButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() != MotionEvent.ACTION_DOWN) return true;
				   
				log_map_view.this.finish();
				return true;
			}
		});
		
		
		setTitle("GPS data for Log");
		curLocal = Locale.getDefault();
		// The map is not meant to update while initialize_me sets the map type and zoom. The log
		// itself is loaded later, from onResume.
		map_can_update = false;
		initialize_me();		
		map_can_update = true;				
		
	}
	
		
	
	
		@Override
		public void onStart() {
		    super.onStart();		    
		}

		
	
	
	/**
	 * Returns false with a message box when the log has no data rows or no log row, and false
	 * silently when no row carries GPS. Otherwise it moves the camera, adds markers and returns
	 * true. The id is pasted into the SQL condition as text.
	 */
	public boolean work_out_GPS_from_log(String this_log_id)
	{

		boolean has_GPS_data = false;
		int no_of_items = 0;
		
		double last_lon = Double.NaN, last_lat=Double.NaN;
		
		int i;
		
		Vector <Object>data_rows=new Vector <Object>();
		// Each row is a String[]: index 1 holds the comma-separated OBD items, index 3 a GMT time,
		// and index 4 the GPS field. Rows come in line_number order.
		data_rows=globalVars.sql_h.pull_data_log_rows(
				"log_id="+this_log_id+" ORDER by line_number");

		if(data_rows.size()==0){
			toolies.myMsgBox("No  data to process", "Ok");
			return false;
		}
		
		Object curElt=data_rows.elementAt(0);
		String[] ss=(String[])curElt;

		Vector <Object>log_rows=new Vector <Object>();
		double[] maxs = null, mins = null;
		String[] maxsLbls = null, minsLbls = null;
		// The log row's index 4 is a GMT date. It becomes a file name with spaces turned to
		// underscores, colons to dashes and ".kml" appended. Index 2 gives the trimmed log type.
		log_rows=globalVars.sql_h.pull_logs_rows(
				"log_id="+this_log_id);        
			
		if(log_rows.size()==0){
			toolies.myMsgBox("No  data to process", "Ok");
			return false;
		}
		curElt=log_rows.elementAt(0);
		String[] cur_elt_array1=(String[])curElt;
		
		String fname_kml ="",  log_type="";
		
		for(i=0;i<log_rows.size();i++){

			fname_kml=toolies.gmt_date_str_2_local_date_str(cur_elt_array1[4]);
			fname_kml=toolies.myReplace(fname_kml, " ", "_");
			fname_kml=toolies.myReplace(fname_kml, ":", "-");
			fname_kml=fname_kml+".kml";
			log_type = cur_elt_array1[2];
			log_type = log_type.trim();
				
		}

		LatLng NE_Point = null, SW_Point = null;
		
		int dummy=0;
		Vector<LatLng>  geoPointsV = new Vector<LatLng>();	
		
		double cur_lon; 
		double cur_lat;
		// Stays true until the first row with GPS, which sizes the per-column arrays and seeds the
		// labels.
		boolean do_the_header = true;
		String this_liny = "";
		
		
		// Collects each position that differs from the one before it, in row order.
		List<LatLng> pointsPath = new ArrayList<LatLng>();
		
		for( i=0;i<data_rows.size();i++){
		// Any exception in one row is logged and the loop goes on with the next row.
		try {
			curElt=data_rows.elementAt(i);
			String[] cur_elt_array=(String[])curElt;
			
			String line=cur_elt_array[1];
			// Spaces are stripped before splitting, so "41 0C, 41 0D" yields two items.
			line = toolies.myReplace(line, " ", "");

			String [] theseItems;
			theseItems=line.split(",");
			
			// rows without a "lat|lon[|alt]" GPS field are skipped
			if(cur_elt_array[4].equals("") || cur_elt_array[4].indexOf("|") == -1)
			{
				
				continue;
			}			
			// Every GPS row is expected to have as many items as the first, since the arrays are
			// sized once from the first row and the final loops use the last row's count.
			no_of_items=theseItems.length;
			

			has_GPS_data = true;
			
			String cur_time = cur_elt_array[3];
			cur_time = toolies.gmt_date_str_2_local_date_str(cur_time);
			
			// split takes a regular expression, where a bare "|" would mean alternation, so it is
			// escaped.
			String [] gpsItems = cur_elt_array[4].split("\\|");							
			
			 cur_lat = toolies.myParseDouble(gpsItems[0]);
			 cur_lon = toolies.myParseDouble(gpsItems[1]);
			 // Stays NaN when the field has only lat and lon, and then shows as "NaN" inside the
			 // labels.
			 double cur_alt = Double.NaN;
			if(gpsItems.length>2)
				 cur_alt = toolies.myParseDouble(gpsItems[2]);		
												
			my_localgp = new LatLng(cur_lat, cur_lon);
			if(do_the_header){
				maxs= new double[no_of_items];
				mins= new double[no_of_items];

				maxsLbls= new String[no_of_items];
				minsLbls= new String[no_of_items];

				
				// Characters 2 and 3 of an item form the PID key for units and name; for "41AB7F"
				// the key is "AB". Every item must be at least 4 characters long.
				String buffy =toolies.get_units(theseItems[0].substring(2, 4));
				maxs[0] = toolies.get_OBDVal(theseItems[0]); 
				mins[0] = toolies.get_OBDVal(theseItems[0]);
				
				this_liny = toolies.get_pid_name(theseItems[0].substring(2, 4),false) +
						" ("+buffy+")" ;
				
				// true asks for the max form of the template and false for the min form. The
				// ll_name, ll_val and ll_lat_lon placeholders are filled with the name, the first
				// value and "lat,lon,alt,time".
				String tmp = toolies.set_empty_GPS_placemark( true);
				tmp = toolies.myReplace(tmp, "ll_name", this_liny);
				tmp = toolies.myReplace(tmp, "ll_val", String.valueOf(maxs[0]));
				tmp = toolies.myReplace(tmp, "ll_lat_lon",cur_lat+","+cur_lon+","+cur_alt+","+cur_time);
				maxsLbls[0] = tmp;
				
				tmp = toolies.set_empty_GPS_placemark( false);
				tmp = toolies.myReplace(tmp, "ll_name", this_liny);
				tmp = toolies.myReplace(tmp, "ll_val", String.valueOf(mins[0]));
				tmp = toolies.myReplace(tmp, "ll_lat_lon",cur_lat+","+cur_lon+","+cur_alt+","+cur_time);
				minsLbls[0] = tmp;
							
				for(int j = 1; j<no_of_items; j++){	
					
					buffy = toolies.get_units(theseItems[j].substring(2, 4));
					String units = toolies.get_pid_name(theseItems[j].substring(2, 4),false) +
							" ("+buffy+")" ;  																										
					this_liny = this_liny+","+units ;
					
					maxs[j] = toolies.get_OBDVal(theseItems[j]); 
					mins[j] = toolies.get_OBDVal(theseItems[j]);		
					
					tmp = toolies.set_empty_GPS_placemark( true);
					tmp = toolies.myReplace(tmp, "ll_name", units);
					tmp = toolies.myReplace(tmp, "ll_val", String.valueOf(maxs[j]));

					tmp = toolies.myReplace(tmp, "ll_lat_lon",cur_lat+","+cur_lon+","+cur_alt+","+cur_time);
										
					maxsLbls[j] = tmp;
					
					tmp = toolies.set_empty_GPS_placemark( false);
					tmp = toolies.myReplace(tmp, "ll_name", units);
					tmp = toolies.myReplace(tmp, "ll_val", String.valueOf(mins[j]));
					tmp = toolies.myReplace(tmp, "ll_lat_lon",cur_lat+","+cur_lon+","+cur_alt+","+cur_time);
										
					minsLbls[j] = tmp;
				}
				
				// The first point seeds both box corners, the path and the last position. The
				// "moved" test below is then false for this same row, so its values are not
				// compared twice.
				do_the_header=false;
				dummy=dummy+1;
				NE_Point = my_localgp;
				SW_Point = my_localgp;
	            pointsPath.add(my_localgp);
	            last_lon = cur_lon;
	            last_lat= cur_lat;
			}																		
														

			// Only a row whose position differs from the previous GPS row updates the path, box
			// and extremes. A reading taken at an unchanged position is never compared, even if
			// its value would be a new extreme.
			if(cur_lon != last_lon || cur_lat != last_lat)
			{
				dummy=dummy+1;
				pointsPath.add(my_localgp);

				// grow the bounding box of the track
				if(my_localgp.latitude > NE_Point.latitude)
					NE_Point = new LatLng(my_localgp.latitude, NE_Point.longitude);
				// Example: with NE and SW both at (10,20), the point (12,18) moves NE to (12,20)
				// through latitude, and SW to (10,18) through longitude.
				if(my_localgp.longitude > NE_Point.longitude)
					NE_Point = new LatLng(NE_Point.latitude, my_localgp.longitude);
				if(my_localgp.latitude < SW_Point.latitude)
					SW_Point = new LatLng(my_localgp.latitude, SW_Point.longitude);
				if(my_localgp.longitude  < SW_Point.longitude)
					SW_Point = new LatLng(SW_Point.latitude, my_localgp.longitude);

				last_lon = cur_lon;
				last_lat = cur_lat;
				
				double cur_obdVal = toolies.get_OBDVal(theseItems[0]);				
				// The comparison is strict, so on a tie the label keeps the first place where the
				// extreme was reached.
				if(cur_obdVal > maxs[0]){
					maxs[0] = cur_obdVal;					
					String tmp = maxsLbls[0];
					// replaceFunnyToken refreshes the label's value and position through the XX
					// and ZZ markers. Those markers are stripped after the loop.
					tmp = toolies.replaceFunnyToken(tmp, "XX", String.valueOf(maxs[0]));
					tmp = toolies.replaceFunnyToken(tmp, "ZZ", cur_lat+","+cur_lon+","+cur_alt+","+cur_time);					
					maxsLbls[0]= tmp;
				}
				if(cur_obdVal < mins[0]){
					mins[0] = cur_obdVal;
					
					String tmp = minsLbls[0];
					tmp = toolies.replaceFunnyToken(tmp, "XX", String.valueOf(mins[0]));
					tmp = toolies.replaceFunnyToken(tmp, "ZZ", cur_lat+","+cur_lon+","+cur_alt+","+cur_time);					
					minsLbls[0]= tmp;											
				}
								
				for(int j = 1; j< no_of_items; j++){	
					cur_obdVal = toolies.get_OBDVal(theseItems[j]);					
					if(cur_obdVal > maxs[j]){
						maxs[j] = cur_obdVal;

						
						String tmp = maxsLbls[j];
						tmp = toolies.replaceFunnyToken(tmp, "XX", String.valueOf(maxs[j]));
						tmp = toolies.replaceFunnyToken(tmp, "ZZ", cur_lat+","+cur_lon+","+cur_alt+","+cur_time);
						maxsLbls[j]= tmp;
					}
					if(cur_obdVal < mins[j]){
						mins[j] = cur_obdVal;
						String tmp = minsLbls[j];
						tmp = toolies.replaceFunnyToken(tmp, "XX", String.valueOf(mins[j]));
						tmp = toolies.replaceFunnyToken(tmp, "ZZ", cur_lat+","+cur_lon+","+cur_alt+","+cur_time);
						minsLbls[j]= tmp;

					}
				}

			}

		}catch(Exception e){Log.e("work_out_GPS_from_log:Error:",e.getMessage());}
		}

		// No row had a "lat|lon" field. Unlike the empty-query cases above, no message box is
		// shown.
		if(has_GPS_data == false)
		{
			
			return false;
		}

				
		MarkerOptions cur_MarkerOption = null;
		
				
		for(int j = 0; j< no_of_items; j++){
			
			// The markers must be removed before the labels are split on "|" and "," below.
			maxsLbls[j] = toolies.myReplace(maxsLbls[j], "XX","") ;
			maxsLbls[j] = toolies.myReplace(maxsLbls[j], "ZZ","") ;
			minsLbls[j] = toolies.myReplace(minsLbls[j], "XX","") ;
			minsLbls[j] = toolies.myReplace(minsLbls[j], "ZZ","") ;
						
		}
		
		// labels are "title|lat,lon,value,time"
		for(i=0;i<no_of_items;i++)
		{
			// Each column appends its max option and then its min option. Index 2k is column k's
			// max and 2k+1 its min, which is the indexing setCurCarMarker relies on.
			String[] tokens = maxsLbls[i].split("\\|");
			String[] coords = tokens[1].split(",");
			my_localgp = new LatLng(toolies.myParseDouble(coords[0]), toolies.myParseDouble(coords[1]));
			cur_MarkerOption = new MarkerOptions().position(my_localgp)
					.title(tokens[0])
					.snippet(coords[2]+" @ "+coords[3]);
					maxs_minsCoord.add(cur_MarkerOption);
					
					
			tokens = minsLbls[i].split("\\|");
			coords = tokens[1].split(",");
			my_localgp = new LatLng(toolies.myParseDouble(coords[0]), toolies.myParseDouble(coords[1]));
			cur_MarkerOption = new MarkerOptions().position(my_localgp)
					.title(tokens[0])
					.snippet(coords[2]+" @ "+coords[3]);
					maxs_minsCoord.add(cur_MarkerOption);
					
		}
		
		
		// A single distinct point keeps the current zoom. Otherwise the camera first fits the box
		// with no padding, then reads the zoom that fit it, then recentres on the box midpoint at
		// that zoom. Example: SW (10,18) and NE (12,20) give 10-(10-12)/2 = 11 and 20-(20-18)/2 =
		// 19, so the centre is (11,19).
		float cur_zoom = mapView.getCameraPosition().zoom;
		if (NE_Point.equals(SW_Point)) {
			mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(NE_Point, cur_zoom));
		} else {

			LatLngBounds llb = new LatLngBounds.Builder().include(NE_Point).
					include(SW_Point).build();

			mapView.moveCamera(CameraUpdateFactory.newLatLngBounds(llb, 0));
			cur_zoom = mapView.getCameraPosition().zoom;
			mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(SW_Point.latitude - (SW_Point.latitude-NE_Point.latitude)/2,
					NE_Point.longitude - (NE_Point.longitude-SW_Point.longitude)/2), cur_zoom));
			// Zooms out one level from the zoom that fits the box, so the track fills half the view.
			mapView.animateCamera(CameraUpdateFactory.zoomTo(cur_zoom - 1.0f));

		}
		

				
		Marker thisMarker = null;
		
		
		
		
		int no_of_markers = 0; 
		no_of_markers = maxs_minsCoord.size();
							
		
		if(no_of_markers > 0){
			Rect rect = new Rect();
			Point curP = new Point();
			// The visible bounds are read once, after the camera moves above, and every marker is
			// tested against them.
			LatLngBounds bounds = mapView.getProjection().getVisibleRegion().latLngBounds;
			try{
				prevGeoCenter= mapView.getCameraPosition().target;
				prevZoom = (int) mapView.getCameraPosition().zoom;
				for(i=0;i<no_of_markers;i++){
					MarkerOptions item = (MarkerOptions) maxs_minsCoord.elementAt(i); 
					
					
					Projection projection = mapView.getProjection();
					LatLng gpoint = item.getPosition();
					curP = projection.toScreenLocation(gpoint);
					
					
					if(curP == null)continue;
					
					// only markers inside the visible region are added
					if(bounds.contains(gpoint)){
						
						// Titles containing "Max" get the max_mark icon and all others get
						// min_mark. Index i is both the vector position and the index
						// setCurCarMarker edits.
						if(item.getTitle().indexOf("Max") != -1)
							setCurCarMarker(i,1);
						else setCurCarMarker(i,0);						
						
						
						// The option carries the icon that setCurCarMarker just set.
						thisMarker = mapView.addMarker(item);
						mapMarkers.add(thisMarker);
						
					}

					
				}
			}catch(Exception e){Log.e("",e.getMessage());}
		}
		
		
		int no_of_points=0;
		no_of_points = pointsPath.size();
		
		return true;
	}
	
	
  
	/**
	 * Stores the application context and screen density, and loads both marker drawables:
	 * drawable_generic is max_mark and drawable_initiator is min_mark.
	 */
	private void initialize_me(){
						
		mycontext = getApplicationContext();
		
		globalVars.g_screen_density = this.getApplicationContext().getResources().getDisplayMetrics().density;
				
		drawable_generic = this.getResources().getDrawable(R.drawable.max_mark);
		drawable_initiator = this.getResources().getDrawable(R.drawable.min_mark);
		
		
		// MAP_TYPE_NONE is 0, so the OR leaves MAP_TYPE_HYBRID.
		mapView.setMapType(GoogleMap.MAP_TYPE_NONE | GoogleMap.MAP_TYPE_HYBRID);
		mapView.getUiSettings().setZoomControlsEnabled(true);				

		int maxZoom = 17;
		// 17-5 gives a starting zoom of 12.
		cur_zoom_level = maxZoom-5;
		mapView.animateCamera(CameraUpdateFactory.zoomTo(cur_zoom_level));
					
	}
	
	

	/**
	 * MarkerOptions in max/min pairs, built once per log. onResume reloads the log only while this
	 * is empty, so resuming again does not add a second set.
	 */
	private Vector maxs_minsCoord = new Vector();
	private Vector maxs_minsCoord_prev = new Vector();


	
	/**
	 * Returns the first option whose title matches and, when cur_snippet is not null, whose snippet
	 * matches too; returns null when none match.
	 */
	private MarkerOptions findItemIdx(String this_title, String cur_snippet){
		
		int itemIdx = -1;
		MarkerOptions theItem = null;
		MarkerOptions item = null;
		int no_of_items = maxs_minsCoord.size();
		if(no_of_items > 0){
			try{
				for(int i = 0; i <maxs_minsCoord.size();i++){
					item = (MarkerOptions) maxs_minsCoord.elementAt(i); 
					if(cur_snippet == null){
						if(item.getTitle().equals(this_title)){	
							itemIdx = i;
							break;		
						}													
					}
					else{
						if(item.getTitle().equals(this_title) &&
						   item.getSnippet().equals(cur_snippet)){	
							itemIdx = i;
							break;		
						}																	
						
					}
				}
			}catch(Exception e){Log.v("findItemIdx","error="+e.getMessage());}
			
		}
		// item still holds the match, because the loop breaks right after setting itemIdx.
		if(itemIdx != -1) theItem = item;
		return theItem;
	}
	

		
	

	
	/**
	 * Replaces the matching option with a new one; a null new_gp keeps the old position, a null
	 * new_snippet keeps cur_snippet, and with both null the list is left as is.
	 */
	private void setCurCoordItemVal(String this_title, String cur_snippet,
	                           LatLng new_gp, String new_snippet){
			
		MarkerOptions item = null;
		int no_of_items = maxs_minsCoord.size();
		try{
			if(no_of_items > 0){
				int this_idx = -1;
				int i = 0;
				for(i = 0; i <maxs_minsCoord.size();i++){
					item = (MarkerOptions) maxs_minsCoord.elementAt(i); 
					// A null cur_snippet never matches, since equals(null) is false. prevZoom is
					// refreshed whenever the list is non-empty, whether or not a match was found.
					if(item.getTitle().equals(this_title) &&
							   item.getSnippet().equals(cur_snippet)){	
						this_idx = i;
						break;	
					}	

				}
				prevZoom = (int) mapView.getCameraPosition().zoom;
								
			
				if(this_idx != -1){
					item = (MarkerOptions) maxs_minsCoord.elementAt(this_idx);
					MarkerOptions newPos = null;
					
					if(new_gp != null && new_snippet != null)
						newPos = new MarkerOptions().position(new_gp)
						.title(this_title)
						.snippet(new_snippet);
					else {
						
						if(new_gp != null)
							newPos = new MarkerOptions().position(new_gp)
							.title(this_title)
							.snippet(cur_snippet);
						else if(new_snippet != null)							
							 newPos = new MarkerOptions().position(
									item.getPosition())
							.title(this_title)
							.snippet(new_snippet);					
					}
					
										
					if(newPos != null)
						maxs_minsCoord.setElementAt(newPos, this_idx);
										
				}
			
			}
		}catch(Exception e){Log.v("setCurCoordItemVal","error="+e.getMessage());}
		
	}
	
	
	/**
	 * Writes into the static lat and lon fields, which are shared by every instance of the
	 * activity.
	 */
	public static void putLatLong(double latitude, double longitude) {
		lat = latitude;
		lon = longitude;
	}

	private static double lat;

	private static double lon;

	/**
	 * S switches to satellite view and consumes the key. T turns traffic on but leaves processed
	 * false, so the superclass still sees it. All other keys, Back included, go to the superclass.
	 */
	@SuppressWarnings("deprecation")
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_S) {
			mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			processed = true;

		} else if (keyCode == KeyEvent.KEYCODE_T) {
			mapView.setTrafficEnabled(true);
		}
		
		if (!processed)
			processed = super.onKeyDown(keyCode, e);
		return processed;
	}
	
	 
	/**
	 * cur_zoom_level is 12 after initialize_me and afterwards the truncated camera zoom at each
	 * touch-up. prev_zoom_level follows it.
	 */
	private int cur_zoom_level = -1;
	private int prev_zoom_level = -1;

	 
	
	public  synchronized void onResume(){
		super.onResume();	
		Log.e("HOLA","+ ON RESUME +");
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification that notify_statusBar posts under the same id.
		mNotificationManager.cancel(Constants.LL_NOTIFICATION_ID);
		
		
		map_can_update = true;
		
		// Created on the main thread, so the posted runnable runs there and can touch the map.
		Handler handler = new Handler();
		 
		// The log is read one second after a resume on the main thread, until its markers are
		// built; without a "log_id" extra nothing is found.
		handler.postDelayed(new Runnable() { 
		  public void run() { 
			  if (maxs_minsCoord.isEmpty()) work_out_GPS_from_log(getIntent().getStringExtra("log_id"));
		  } 
		}, 1000);
		// While the pull-down menu is working, the focus flag is left as it is.
		if(!working_pull_down_menu)
			log_map_view_got_focus = true;			
	}

	
	/**
	 * Called when the user leaves on purpose, for example by pressing Home. It runs before
	 * onPause, so the notification goes out while the focus flag is still true.
	 */
	@Override 
		public void onUserLeaveHint() { 
			super.onUserLeaveHint(); 
			notify_statusBar(); 
		} 
	

	public  synchronized void onPause(){
		super.onPause();
		
		Log.e("HOLA","+ ON RESUME +");
		// After this, notify_statusBar posts nothing until the next resume.
		log_map_view_got_focus = false;		
		map_can_update = false;
			}
		
	public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
       
    }
    
	
    public void onDestroy(){
    	super.onDestroy();
    	
    }
    
    /**
     * The drawable must be a BitmapDrawable. Scaling is unfiltered, so pixels are picked rather
     * than blended.
     */
    private Drawable resize(Drawable image, int new_w, int new_h) {
        Bitmap bitmapOrig = Bitmap.createScaledBitmap(((BitmapDrawable)image).getBitmap(), new_w, new_h, false);
 
        return new BitmapDrawable(bitmapOrig);
     }
 
    
  
    /**
     * Watches every touch before the views see it and always passes it on, so map gestures keep
     * working. On touch-up it reads the zoom that the gesture left behind.
     */
    public boolean dispatchTouchEvent (MotionEvent  event ){
    	if(event.getAction() == MotionEvent.ACTION_UP){ 
    		map_is_touched = false;
    		try{
    			cur_zoom_level = (int)mapView.getCameraPosition().zoom;
  			  
    			if(prev_zoom_level != cur_zoom_level){
    				prev_zoom_level = cur_zoom_level;
    			}
    		}catch(Exception e){Log.v("ERROR:"," n$$$$");}

    	}else if(event.getAction() == MotionEvent.ACTION_DOWN){
    		map_is_touched = true;
    	}
    	
    	return super.dispatchTouchEvent(event);
    }
    

     
    
    /**
     * Changes the icon of the option at idx in place. marker_idx 0 picks the min drawable and
     * anything else picks the max drawable, each scaled for the current zoom.
     */
    void setCurCarMarker(int idx, int marker_idx){
    	
    	MarkerOptions item = (MarkerOptions) maxs_minsCoord.elementAt(idx);
    	Drawable marker = null;
    	if(marker_idx == 0)
    		marker = scale_cur_marker(drawable_initiator);
    	else
    		marker = scale_cur_marker(drawable_generic);
                
        // Puts the drawable's origin at its bottom centre; a 90x90 image gets (-45,-90,45,0).
        marker.setBounds(0 - marker.getIntrinsicWidth()/2, 
        		0 - marker.getIntrinsicHeight(), 
        		marker.getIntrinsicWidth()/2, 
        		0);
    	
        Bitmap markerB = toolies.convertToBitmap(marker,
        		marker.getIntrinsicWidth(),
        		marker.getIntrinsicHeight());
               
        item.icon(BitmapDescriptorFactory.fromBitmap(markerB));
    	maxs_minsCoord.setElementAt(item, idx);
    	
            	
     }
    
     
    /**
     * Sizes by how far the zoom is below getMaxZoomLevel. With a maximum of 21, zoom 13 to 18
     * gives 45 dp, zoom 12 or lower gives 32 dp, and 19 or higher keeps the original size.
     */
    private Drawable scale_cur_marker(Drawable this_marker){ 
    	Drawable curDrawable = this_marker;
    	
    	int this_zoom_level = (int)mapView.getCameraPosition().zoom;
		
				 
		if (this_zoom_level < mapView.getMaxZoomLevel()-2 && this_zoom_level >= mapView.getMaxZoomLevel()-8) {		
			curDrawable = this.resize(curDrawable,
					toolies.dps_2_pixels(45), toolies.dps_2_pixels(45));
		}
		else if (this_zoom_level < mapView.getMaxZoomLevel()-8){
			curDrawable = this.resize(curDrawable,
					toolies.dps_2_pixels(32), toolies.dps_2_pixels(32));
		}
		else if (this_zoom_level < mapView.getMaxZoomLevel()-12){
			curDrawable = this.resize(curDrawable,
					toolies.dps_2_pixels(24), toolies.dps_2_pixels(24));				
		}		 
		
		
		
    	return curDrawable;   	 
     }
     
	/**
	 * setFeatureInt installs the title layout, and only after that can findViewById find the title
	 * text and the two images.
	 */
	public void customTitleBar_init(String this_title){

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.item_cust_title_4_gps_log);

		title_bar_text = (TextView)findViewById(R.id.title_text);
		title_bar_text.setText(this_title);

		img_4_title_bar = (ImageView)findViewById(R.id.top_right_img);
		pullDownMenuButton = (ImageView)findViewById(R.id.menu_img);
	}
	 
	 public void myTitleBarSetText(String this_title){
		// Without the custom title, the text goes to the plain window title.
		if(!isCustomTitleSupported){
			setTitle(this_title);
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			
								 
		
			// portrait: fixed title width of 36 chars
			if( (height) > (width) ){
				// Example: "GPS data for Log" has 16 characters and gets 20 spaces added. A title
				// longer than 36 characters is cut to its first 36.
				if(this_title.length()>36){
					this_title = this_title.substring(0, 36);
				} else if(this_title.length()<36){
					this_title = toolies.padRight(this_title, 36, ' ');							
				}					
				
			} else {			
				// Landscape keeps the full title and only adds a trailing space.
				this_title = this_title + " ";
			}			
			title_bar_text.setText(this_title);
		}
	 }
	 
	 
	 /**
	  * Posts a notification that reopens this activity in a new task. Request code 0 with
	  * FLAG_UPDATE_CURRENT reuses the same PendingIntent. Before API 11 the legacy constructor is
	  * used, with the auto-cancel and ongoing flags; later versions use Notification.Builder.
	  */
	 private void notify_statusBar(){
		if(log_map_view_got_focus){
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
			Intent notificationIntent = new Intent(this, log_map_view.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent notifyIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			 	
			String msg = "Logs Map View";							
						
			Notification notifyDetails;
			if (Build.VERSION.SDK_INT < 11){
		        notifyDetails = new Notification(
		        		R.drawable.ll_ico_nuevo,
		        		"NorraDor running", System.currentTimeMillis());
		        notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
		        
		        notifyDetails.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name)+" running", msg, notifyIntent);
				
			}else{
				
				
				  Notification.Builder builder = new Notification.Builder(this)
		          .setContentTitle("NorraDor running")  
		          .setContentText(msg)
		          .setSmallIcon(
		        		  R.drawable.ll_ico_nuevo_m)
		          .setContentIntent(notifyIntent);
				  notifyDetails = builder.build();
				
			}
			
			
			
			mNotificationManager.notify(Constants.LL_NOTIFICATION_ID, notifyDetails);
		}
	 }  
     
	 private void check_activities()
	    {
	    	
	    	// Walks every running task. For each task whose base activity is in this package, it
	    	// passes the id from getUidForName for the package name to killProcess.
	    	ActivityManager am = (ActivityManager) mycontext.getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningTaskInfo> services = am.getRunningTasks(Integer.MAX_VALUE);

	        for (ActivityManager.RunningTaskInfo task : services){
	            if (mycontext.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())){
	            	int pid;
	            	pid = android.os.Process.getUidForName(mycontext.getPackageName());
	            	android.os.Process.killProcess(pid);
	            }
	        }	   
	    }
	   						         
	           
	 
		public void update_GUI(int this_gui_idx, Object this_val)
		{
			 
		   // Copied into finals so the anonymous Runnable can read them. For MSG_POST_LONG_TOAST
		   // the value must be a String.
		   final int f_this_gui_idx = this_gui_idx;
		   final Object f_this_val = this_val;
		   
		   
		    guiHandler.post(new Runnable (){
		        public void run() {
		            switch (f_this_gui_idx){
		               
		            case MSG_POST_LONG_TOAST:
		            	Toast.makeText(getApplicationContext(),(String) f_this_val, Toast.LENGTH_LONG)
		        		.show();		            	
		            	break;
		            
		            
		            default:
		            	
		            	break;
		            }
		        }
		     });
		}


	 
	 /**
	  * Keeps the latitude and longitude of the last fix. Both read 0.0 until onLocationChanged has
	  * run once.
	  */
	 public class LocationManagerHelper implements LocationListener {
	 	private double latitude;
	 	private double longitude;

	 	public void onLocationChanged(Location loc) {
	 		latitude = loc.getLatitude();
	 		longitude = loc.getLongitude();
	 	}

	 	public double getLatitude() {
	 		return latitude;
	 	}

	 	public double getLongitude() {
	 		return longitude;
	 	}

	 	public void onProviderDisabled(String provider) {
	 	}

	 	public void onProviderEnabled(String provider) {
	 	}

	 	public void onStatusChanged(String provider, int status, Bundle extras) {
	 	}

	 }

	
	
}
