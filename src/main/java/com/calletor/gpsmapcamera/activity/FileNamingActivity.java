/*
 * Lets the user pick which of seven filename segments to include, their order and their options,
 * and shows a live preview of the resulting photo filename. Each segment is a section view,
 * inflated on first use, whose check boxes and edit fields mirror plain fields on the activity.
 * Listeners copy widget state into those fields and call updatePreview, which re-reads every
 * widget and rebuilds the name through formatSegment and buildFileName. The seven order fields set
 * both the vertical order of sections in contentLayout and the order of segments in the name, and
 * the change-order dialog rewrites them from a drag-and-drop list. Format settings are saved to
 * one preferences file in onPause and read back in onResume, while location and address values
 * come from two other preference files read once in onCreate.
 */
package com.calletor.gpsmapcamera.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.customcontrol.EditTextWithBackKeyInFileNamingActivity;
import com.calletor.gpsmapcamera.filter.FileNameFilter;
import com.calletor.gpsmapcamera.filter.RangeInputFilter;
import com.calletor.gpsmapcamera.util.GeoMath;
import com.calletor.gpsmapcamera.util.PrefsUtils;
import com.terlici.dragndroplist.DragNDropListView;
import com.terlici.dragndroplist.DragNDropSimpleAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

/**
 * Section views are created once and afterwards only detached and re-attached, so the widget
 * fields stay valid after the first rebuildSections and keep their listeners across pauses.
 */
public class FileNamingActivity extends Activity
{
	/**
	 * Built together with the activity, so the Handler binds to the looper of the thread that
	 * constructs the activity, normally the main thread, and its messages may therefore touch
	 * views.
	 */
	public final ActivityHandler activityHandler = new ActivityHandler(this);

	/**
	 * Forwards preview refresh requests to the activity while holding it only through a weak
	 * reference, so a queued message does not keep a finished activity from being collected.
	 */
	public static class ActivityHandler extends Handler
	{
		private WeakReference<FileNamingActivity> activityRef;

		private ActivityHandler(FileNamingActivity activity)
		{
			activityRef = new WeakReference<FileNamingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// get returns null once the activity has been collected; the message is then dropped
			// and never reaches the base handler.
			FileNamingActivity activity = activityRef.get();
			if (activity == null)
			{
				return;
			}
			else if (msg.what == 512)
			{
				// Only what code 512 triggers a refresh; any other code just passes on to the base
				// Handler.
				activity.refreshPreview();
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Public entry used by ActivityHandler; it rebuilds the preview from the current widget state,
	 * so it has to run on the thread that owns the views.
	 */
	public void refreshPreview()
	{
		updatePreview();
	}



	private void initViews()
	{

	}

	/**
	 * Segment ids in filename order: order0 goes first and order6 last. By default each of the
	 * seven ids appears once; formatSegment and addSection do nothing for any other string.
	 */
	String order0 = "custom1";
	String order1 = "cumulative";
	String order2 = "datetime";
	String order3 = "custom2";
	String order4 = "address";
	String order5 = "latlng";
	String order6 = "custom3";

	CheckBox custom1CheckBox;
	CheckBox custom2CheckBox;
	CheckBox custom3CheckBox;
	CheckBox cumulativeCheckBox;
	CheckBox datetimeCheckBox;
	CheckBox addressCheckBox;
	CheckBox latlngCheckBox;
	
	/**
	 * Mirror of each section's main check box; formatSegment returns an empty segment for any
	 * section whose flag is false. Only the date-time segment starts switched on.
	 */
	boolean custom1Checked = false;
	boolean	cumulativeChecked = false;	
	boolean datetimeChecked = true;	
	boolean custom2Checked = false;	
	boolean addressChecked = false;	
	boolean latlngChecked = false;	
	boolean custom3Checked = false;
	
	/**
	 * Null until addSection first inflates the section; after that the same view is reused and
	 * only removed from and re-added to contentLayout. The other section views follow the same
	 * rule.
	 */
	View custom1View = null;
	View custom1Content;
	EditTextWithBackKeyInFileNamingActivity custom1EditText;
	
	View custom2View = null;
	View custom2Content;
	EditTextWithBackKeyInFileNamingActivity custom2EditText;
	
	View custom3View = null;
	View custom3Content;
	EditTextWithBackKeyInFileNamingActivity custom3EditText;
	
	View cumulativeView = null;
	View cumulativeContent;
	EditTextWithBackKeyInFileNamingActivity cumulativeEditText;
	Button cumulativeButton;
	
	View datetimeView = null;
	View datetimeContent;
	CheckBox ymdCheckBox;
	boolean ymdChecked = true;	
	CheckBox weekCheckBox;
	boolean weekChecked = false;	
	CheckBox hourMinuteCheckBox;
	boolean hmsChecked = true;	
	CheckBox hour24CheckBox;
	boolean hour24Checked = false;		
	
	View addressView = null;
	View addressContent;
	
	CheckBox addressLine4CheckBox;
	CheckBox addressLine3CheckBox;
	CheckBox addressLine2CheckBox;
	CheckBox addressLine1CheckBox;	
	boolean addressLine4Checked = true;
	boolean addressLine3Checked = true;
	boolean addressLine2Checked = true;
	boolean addressLine1Checked = true;
	
	View latlngView = null;
	View latlngContent;
	/**
	 * Both coordinate forms default to on, so an enabled lat/lng segment holds both the decimal
	 * text and the degree-minute-second text.
	 */
	boolean decimalChecked = true;
	CheckBox decimalCheckBox;
	boolean dmsChecked = true;
	CheckBox dmsCheckBox;
	
	Button warningButton;
	Button changeOrderButton;
	
	LinearLayout contentLayout;
	
	Dialog changeOrderDialog = null;
	/**
	 * Both lists hold the same map instances, filled by addOrderItem in the current order.
	 * listItems feeds the drag-and-drop adapter, and orderedItems is rearranged in onItemDrop so
	 * the change button can read the new order by position.
	 */
	ArrayList<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> orderedItems = new ArrayList<Map<String, Object>>();
	
	/**
	 * Defaults for the text segments, kept until loadFormatPrefs replaces them. cumulativeText
	 * must parse as an integer, or formatSegment resets it to 1.
	 */
	String custom1Text = "[ExampleBrand]";
	String cumulativeText = "1";
	String custom2Text = "[Tourism]";
	String custom3Text = "[WithSomebody]";
	
	/**
	 * Location and address lines filled by loadPoiPrefs; formatSegment reads them while autoPoi is
	 * true.
	 */
	public double poiLatitude = 0.0;
	public double poiLongitude = 0.0;
	public String poiLine1 = "";
	public String poiLine2 = "";
	public String poiLine3 = "";
	public String poiLine4 = "";
	
	/**
	 * Chooses the source for the address and lat/lng segments: true selects the poi fields, false
	 * the ep fields. Missing ep lines default to a dash, not an empty string, so they are not
	 * swapped for a placeholder.
	 */
	public boolean autoPoi = true;
	public double epLatitude = 0.0;
	public double epLongitude = 0.0;
	public String epLine1 = "-";
	public String epLine2 = "-";
	public String epLine3 = "-";
	public String epLine4 = "-";
	
	public void loadPoiPrefs()
	{
		// Reads a separate preferences file. Missing keys give fixed fallback coordinates and
		// empty address lines, and formatSegment later shows those empty lines as lineN
		// placeholders.
		SharedPreferences poiPrefs = getSharedPreferences("JK.Fantasy_PoiMap_V1.2.2.ini", Activity.MODE_PRIVATE);
		poiLatitude = PrefsUtils.getDouble(poiPrefs, "poi_saved_map_latitude", 40.726767);
		poiLongitude = PrefsUtils.getDouble(poiPrefs, "poi_saved_map_longitude", -74.077549);
		poiLine1 = poiPrefs.getString("nm_line1"  , "");
		poiLine2 = poiPrefs.getString("nm_line2"  , "");
		poiLine3 = poiPrefs.getString("nm_line3"  , "");
		poiLine4 = poiPrefs.getString("nm_line4"  , "");
	}
	
	public void loadEpPrefs()
	{
		SharedPreferences epPrefs = getSharedPreferences("JK.Fantasy_GMC_EP_V1.2.2.ini", Activity.MODE_PRIVATE);
		// autoPoi defaults to true when unset, so the values from loadPoiPrefs are used unless
		// this file says otherwise.
		autoPoi = epPrefs.getBoolean("ep_autoPOI", true);
		epLatitude = PrefsUtils.getDouble(epPrefs, "ep_latitude", 40.726767);
		epLongitude = PrefsUtils.getDouble(epPrefs, "ep_longitude", -74.077549);
		epLine1 = epPrefs.getString("ep_line1"  , "-");
		epLine2 = epPrefs.getString("ep_line2"  , "-");
		epLine3 = epPrefs.getString("ep_line3"  , "-");
		epLine4 = epPrefs.getString("ep_line4"  , "-");
	}
	
	public void loadFormatPrefs()
	{
		// Keys and defaults match saveFormatPrefs and the field initializers, so with no saved
		// file the state equals a new activity: only date-time on, in the default order.
		SharedPreferences formatPrefs = getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", Activity.MODE_PRIVATE);
		order0 = formatPrefs.getString("ffn_order0", "custom1");
		order1 = formatPrefs.getString("ffn_order1", "cumulative");
		order2 = formatPrefs.getString("ffn_order2", "datetime");
		order3 = formatPrefs.getString("ffn_order3", "custom2");
		order4 = formatPrefs.getString("ffn_order4", "address");
		order5 = formatPrefs.getString("ffn_order5", "latlng");
		order6 = formatPrefs.getString("ffn_order6", "custom3");
		custom1Checked = formatPrefs.getBoolean("ffn_custom1_cb", false);
		cumulativeChecked = formatPrefs.getBoolean("ffn_cumulative_cb", false);	
		datetimeChecked = formatPrefs.getBoolean("ffn_datetime_cb", true);	
		custom2Checked = formatPrefs.getBoolean("ffn_custom2_cb", false);	
		addressChecked = formatPrefs.getBoolean("ffn_address_cb", false);
		latlngChecked = formatPrefs.getBoolean("ffn_latlng_cb", false);
		custom3Checked = formatPrefs.getBoolean("ffn_custom3_cb", false);
		ymdChecked = formatPrefs.getBoolean("ffn_datetime_ymd_cb", true);	
		weekChecked = formatPrefs.getBoolean("ffn_datetime_week_cb", false);
		hmsChecked = formatPrefs.getBoolean("ffn_datetime_hms_cb", true);	
		hour24Checked = formatPrefs.getBoolean("ffn_datetime_24_cb", false);
		addressLine4Checked = formatPrefs.getBoolean("ffn_address_line4_cb", true);	
		addressLine3Checked = formatPrefs.getBoolean("ffn_address_line3_cb", true);	
		addressLine2Checked = formatPrefs.getBoolean("ffn_address_line2_cb", true);	
		addressLine1Checked = formatPrefs.getBoolean("ffn_address_line1_cb", true);
		decimalChecked = formatPrefs.getBoolean("ffn_latlng_decimal_cb", true);	
		dmsChecked = formatPrefs.getBoolean("ffn_latlng_dms_cb", true);	
		custom1Text = formatPrefs.getString("ffn_custom1_et", "[ExampleBrand]");
		cumulativeText = formatPrefs.getString("ffn_cumulative_et", "1");
		custom2Text = formatPrefs.getString("ffn_custom2_et", "[Tourism]");
		custom3Text = formatPrefs.getString("ffn_custom3_et", "[WithSomebody]");
	}
	
	void clearSections()
	{
		// Removes every section view from the layout while the fields keep their references. A
		// view must have no parent before addSection can add it again, so this has to run before
		// rebuildSections whenever the sections are already attached.
		contentLayout.removeAllViews();
	}
	
	void focusPreview()
	{
		// Making the preview focusable in touch mode lets it take focus, so no section edit field
		// holds focus after the screen resumes.
		previewTextView.setFocusableInTouchMode(true);
		previewTextView.requestFocus();
	}
	
	void rebuildSections()
	{
		// Adding in order0 to order6 order makes the on-screen order match the filename order. The
		// first run inflates each section; later runs re-attach the stored views.
		addSection(order0);
		addSection(order1);
		addSection(order2);
		addSection(order3);
		addSection(order4);
		addSection(order5);
		addSection(order6);
	}
	
	void addOrderItem(String customName)
	{
		// Maps a segment id to its display label for the order dialog. An unrecognized id gets an
		// empty label and an empty _id.
		String item_str = "";
		String item_id = "custom1";
		
		if(customName.equals("custom1") == true)
		{
			item_str = getString(R.string.FFA_custom1);
			item_id = "custom1";
		}
		else if(customName.equals("custom2") == true)
		{
			item_str = getString(R.string.FFA_custom2);
			item_id = "custom2";
		}
		else if(customName.equals("custom3") == true)
		{
			item_str = getString(R.string.FFA_custom3);
			item_id = "custom3";
		}
		else if(customName.equals("cumulative") == true)
		{
			item_str = getString(R.string.FFA_cumulative_number);
			item_id = "cumulative";
		}
		else if(customName.equals("datetime") == true)
		{
			item_str = getString(R.string.FFA_datetime);
			item_id = "datetime";
		}
		else if(customName.equals("address") == true)
		{
			item_str = getString(R.string.FFA_address);
			item_id = "address";
		}
		else if(customName.equals("latlng") == true)
		{
			item_str = getString(R.string.FFA_latlng);
			item_id = "latlng";
		}
		else
		{
			item_id = "";
		}
		
        // One map instance goes into both lists, so a change made through either list shows in the
        // other.
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("name", item_str);
        item.put("_id", item_id);
        listItems.add(item);
        orderedItems.add(item);
	}
	
	String formatSegment(String name)
	{
		// Returns an empty string when the segment is switched off or the id is unknown;
		// buildFileName then leaves the segment out together with its separator.
		String ret_str = "";
		if(name.equals("custom1") == true)
		{
			if(custom1Checked)
			{
				ret_str = custom1Text;
			}
		}
		else if(name.equals("custom2") == true)
		{
			if(custom2Checked)
			{
				ret_str = custom2Text;
			}
		}
		else if(name.equals("custom3") == true)
		{
			if(custom3Checked)
			{
				ret_str = custom3Text;
			}
		}
		else if(name.equals("cumulative") == true)
		{
			if(cumulativeChecked)
			{
				// Fallback value for text that cannot be parsed; each catch block also resets the
				// stored text and the field to 1. %05d pads to at least five digits: 42 becomes
				// 00042, while 123456 stays 123456.
				ret_str = "00001";
				// 5자리로 씌우기.
				try
				{
					ret_str = String.format(Locale.US, "%05d", Integer.valueOf(cumulativeText));
				}
				catch (NullPointerException nullEx)
				{
					// Writing to cumulativeEditText here needs the cumulative section to be
					// inflated already.
					cumulativeText = "1";
					cumulativeEditText.setText("1");
				}
				catch (IllegalFormatException formatEx)
				{
					cumulativeText = "1";
					cumulativeEditText.setText("1");
				}
				catch (NumberFormatException numEx)
				{
					cumulativeText = "1";
					cumulativeEditText.setText("1");
				}
			}
		}
		else if(name.equals("datetime") == true)
		{
			if(datetimeChecked)
			{
				// One timestamp feeds both parts, so the date and the time come from the same
				// instant.
				long now = System.currentTimeMillis();
				CharSequence ymd = "";
				CharSequence timePart = "";
				if(weekChecked == true)
				{
					// With the weekday option on, the weekday name follows the eight date digits
					// in parentheses.
					ymd = DateFormat.format("yyyyMMdd(E)", now);
				}
				else
				{
					ymd = DateFormat.format("yyyyMMdd", now);
				}
				
				if(hour24Checked == true)
				{
					// kk gives a 24-hour hour; the other pattern gives a 12-hour hour followed by
					// the AM/PM marker in parentheses. The date and time parts are joined by one
					// underscore.
					timePart = DateFormat.format("kkmmss", now);
				}
				else
				{
					timePart = DateFormat.format("hhmmss(aa)", now);
				}
				
				ret_str = ymd.toString() + "_" + timePart.toString();
			}
		}
		else if(name.equals("address") == true)
		{
			if(addressChecked)
			{
				// autoPoi picks the poi lines; the else branch applies the same logic to the ep
				// lines.
				if(autoPoi)
				{
					// bAdded records whether a line has been written, so the double underscore
					// goes only between lines. Example: line4 A, blank line3, line2 unchecked,
					// line1 B gives A__line3__B.
					boolean bAdded = false;
					
					if(addressLine4Checked == true)
					{
						String tmp_str = poiLine4;
						// A blank or whitespace-only line is replaced by its placeholder name, so
						// a checked line always leaves a mark in the name.
						if(tmp_str.trim().length() == 0)
						{
							tmp_str = "line4";
						}
						ret_str = ret_str + tmp_str;
						bAdded = true;
					}
					
					if(addressLine3Checked == true)
					{
						String tmp_str = poiLine3;
						if(tmp_str.trim().length() == 0)
						{
							tmp_str = "line3";
						}
						
						if(bAdded == true)
						{
							ret_str = ret_str + "__";
						}
						else
						{
							bAdded = true;
						}
						ret_str = ret_str + tmp_str;
						
					}
					
					if(addressLine2Checked == true)
					{
						String tmp_str = poiLine2;
						if(tmp_str.trim().length() == 0)
						{
							tmp_str = "line2";
						}
						
						if(bAdded == true)
						{
							ret_str = ret_str + "__";
						}
						else
						{
							bAdded = true;
						}
						ret_str = ret_str + tmp_str;
					}
					
					if(addressLine1Checked == true)
					{
						String tmp_str = poiLine1;
						if(tmp_str.trim().length() == 0)
						{
							tmp_str = "line1";
						}
						
						if(bAdded == true)
						{
							ret_str = ret_str + "__";
						}
						else
						{
							bAdded = true;
						}
						ret_str = ret_str + tmp_str;
					}
				}
				else
				{
					// Same order, placeholders and separators as the poi branch, reading the ep
					// lines.
					boolean bAdded = false;
					
					if(addressLine4Checked == true)
					{
						String tmp_str = epLine4;
						if(tmp_str.trim().length() == 0)
						{
							tmp_str = "line4";
						}
						ret_str = ret_str + tmp_str;
						bAdded = true;
					}
					
					if(addressLine3Checked == true)
					{
						String tmp_str = epLine3;
						if(tmp_str.trim().length() == 0)
						{
							tmp_str = "line3";
						}
						
						if(bAdded == true)
						{
							ret_str = ret_str + "__";
						}
						else
						{
							bAdded = true;
						}
						ret_str = ret_str + tmp_str;
						
					}
					
					if(addressLine2Checked == true)
					{
						String tmp_str = epLine2;
						if(tmp_str.trim().length() == 0)
						{
							tmp_str = "line2";
						}
						
						if(bAdded == true)
						{
							ret_str = ret_str + "__";
						}
						else
						{
							bAdded = true;
						}
						ret_str = ret_str + tmp_str;
					}
					
					if(addressLine1Checked == true)
					{
						String tmp_str = epLine1;
						if(tmp_str.trim().length() == 0)
						{
							tmp_str = "line1";
						}
						
						if(bAdded == true)
						{
							ret_str = ret_str + "__";
						}
						else
						{
							bAdded = true;
						}
						ret_str = ret_str + tmp_str;
					}
				}
			}
		}
		else if(name.equals("latlng") == true)
		{
			if(latlngChecked)
			{
				// When both forms are on, a double underscore separates the decimal pair from the
				// degree-minute-second pair, giving decimal__dms; with both off the segment is
				// empty.
				if(autoPoi)
				{
					boolean bAdded = false;
					
					if(decimalChecked == true)
					{
						// The two rounded values are joined by a single underscore, and a negative
						// coordinate keeps its minus sign in the name.
						String tmp_str = String.valueOf(GeoMath.round(poiLatitude, 6)) + "_" + String.valueOf(GeoMath.round(poiLongitude, 6));
						
						if(bAdded == true)
						{
							ret_str = ret_str + "__";
						}
						else
						{
							bAdded = true;
						}
						ret_str = ret_str + tmp_str;
					}
					
					if(dmsChecked == true)
					{
						// Whatever GeoMath produces here still passes through the character
						// removal in buildFileName.
						String tmp_str = GeoMath.formatLatitude(poiLatitude) + "_" + GeoMath.formatLongitude(poiLongitude);
						
						if(bAdded == true)
						{
							ret_str = ret_str + "__";
						}
						else
						{
							bAdded = true;
						}
						ret_str = ret_str + tmp_str;
					}
				}
				else
				{
					// Same as the poi branch, using the ep coordinates.
					boolean bAdded = false;
					
					if(decimalChecked == true)
					{
						String tmp_str = String.valueOf(GeoMath.round(epLatitude, 6)) + "_" + String.valueOf(GeoMath.round(epLongitude, 6));
						
						if(bAdded == true)
						{
							ret_str = ret_str + "__";
						}
						else
						{
							bAdded = true;
						}
						ret_str = ret_str + tmp_str;
					}
					
					if(dmsChecked == true)
					{
						String tmp_str = GeoMath.formatLatitude(epLatitude) + "_" + GeoMath.formatLongitude(epLongitude);
						
						if(bAdded == true)
						{
							ret_str = ret_str + "__";
						}
						else
						{
							bAdded = true;
						}
						ret_str = ret_str + tmp_str;
					}
				}
			}
		}
		return ret_str;
	}
	
	String buildFileName()
	{
		// Each non-blank segment is appended with three underscores after it, so segments are
		// split by ___ and the name ends in ___ whenever any segment is present. Example: custom1
		// on with its default text and all else off gives [ExampleBrand]___; with nothing on the
		// result is empty.
		String ret_str = "";
		
		String item_val = "";
		
		item_val = formatSegment(order0);
		// trim means a segment of only spaces is dropped, but a kept segment is appended with its
		// own spaces intact.
		if(item_val.trim().length() > 0)
		{
			ret_str = ret_str + item_val;
			ret_str = ret_str + "___";
		}
		
		item_val = formatSegment(order1);
		if(item_val.trim().length() > 0)
		{
			ret_str = ret_str + item_val;
			ret_str = ret_str + "___";
		}
		
		item_val = formatSegment(order2);
		if(item_val.trim().length() > 0)
		{
			ret_str = ret_str + item_val;
			ret_str = ret_str + "___";
		}
		
		item_val = formatSegment(order3);
		if(item_val.trim().length() > 0)
		{
			ret_str = ret_str + item_val;
			ret_str = ret_str + "___";
		}
		
		item_val = formatSegment(order4);
		if(item_val.trim().length() > 0)
		{
			ret_str = ret_str + item_val;
			ret_str = ret_str + "___";
		}
		
		item_val = formatSegment(order5);
		if(item_val.trim().length() > 0)
		{
			ret_str = ret_str + item_val;
			ret_str = ret_str + "___";
		}
		
		item_val = formatSegment(order6);
		if(item_val.trim().length() > 0)
		{
			ret_str = ret_str + item_val;
			ret_str = ret_str + "___";
		}
		
		// 사용할수 없는 문자들을 치환해주기 위한것.
		ret_str = ret_str.replace("\\", "");
		ret_str = ret_str.replace("/", "");
		ret_str = ret_str.replace(":", "");
		ret_str = ret_str.replace("*", "");
		ret_str = ret_str.replace("?", "");
		ret_str = ret_str.replace("\"", "");
		ret_str = ret_str.replace("<", "");
		ret_str = ret_str.replace(">", "");
		ret_str = ret_str.replace("|", "");
		
		// The removals run on the whole assembled name, so forbidden characters from address
		// lines, GeoMath text or typed text never reach the result; they are the same nine
		// characters the warning dialog lists.
		return ret_str;
	}
	
	/**
	 * For an unknown id nothing is added. On first use each branch inflates its layout, attaches
	 * it, copies the fields into the widgets and then installs listeners; later calls only
	 * re-attach, leaving widget state and listeners as they were.
	 */
	void addSection(String name)
	{
		if(name.equals("custom1") == true)
		{
			if(custom1View == null)
			{
				// Inflated without a parent and added explicitly, so clearSections can remove the
				// view and this method can add it again later.
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				custom1View = inflater.inflate(R.layout.ffn_ll_custom1, null);
				
				contentLayout.addView(custom1View);
				
				custom1CheckBox = (CheckBox)custom1View.findViewById(R.id.ffn_custom1_cb);
				custom1Content = (LinearLayout)custom1View.findViewById(R.id.ffn_custom1_ll_content);
				custom1EditText = (EditTextWithBackKeyInFileNamingActivity)custom1View.findViewById(R.id.ffn_custom1_et);
				custom1EditText.setMainActivity(FileNamingActivity.this);
				// State is copied into the widgets before the listener is installed; if setChecked
				// fired a listener here, updatePreview would read check boxes of sections not yet
				// inflated.
				if(custom1Checked == true)
				{
					custom1CheckBox.setChecked(true);
					custom1Content.setVisibility(View.VISIBLE);
				}
				else
				{
					custom1CheckBox.setChecked(false);
					custom1Content.setVisibility(View.GONE);
				}
				// The text is set before the filter is installed, so the restored text is not
				// passed through FileNameFilter.
				custom1EditText.setText(custom1Text);
				
				custom1CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
					{
						// Unchecking hides the section's content and leaves only its check box
						// visible; updatePreview then reads the box again.
						if(isChecked == true)
						{
							custom1Checked = true;
							custom1Content.setVisibility(View.VISIBLE);
						}
						else
						{
							custom1Checked = false;
							custom1Content.setVisibility(View.GONE);
						}
						
						updatePreview();
					}
				});
				
				// Done, Search or Enter on the keyboard refreshes the preview; other edits are
				// picked up by the next updatePreview or by onPause.
				custom1EditText.setOnEditorActionListener(editorListener);
				
				//파일이름 규칙에 맞도록 필터를 씌워준다.
		        custom1EditText.setFilters(new InputFilter[] { new FileNameFilter() });
			}
			else
			{
				contentLayout.addView(custom1View);
			}
		}
		else if(name.equals("custom2") == true)
		{
			// Same steps as the custom1 branch, for the second custom text.
			if(custom2View == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				custom2View = inflater.inflate(R.layout.ffn_ll_custom2, null);
				
				contentLayout.addView(custom2View);
				
				custom2CheckBox = (CheckBox)custom2View.findViewById(R.id.ffn_custom2_cb);
				custom2Content = (LinearLayout)custom2View.findViewById(R.id.ffn_custom2_ll_content);
				custom2EditText = (EditTextWithBackKeyInFileNamingActivity)custom2View.findViewById(R.id.ffn_custom2_et);
				custom2EditText.setMainActivity(FileNamingActivity.this);
				if(custom2Checked == true)
				{
					custom2CheckBox.setChecked(true);
					custom2Content.setVisibility(View.VISIBLE);
				}
				else
				{
					custom2CheckBox.setChecked(false);
					custom2Content.setVisibility(View.GONE);
				}
				custom2EditText.setText(custom2Text);
				
				custom2CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
					{
						if(isChecked == true)
						{
							custom2Checked = true;
							custom2Content.setVisibility(View.VISIBLE);
						}
						else
						{
							custom2Checked = false;
							custom2Content.setVisibility(View.GONE);
						}
						
						updatePreview();
					}
				});
				
				custom2EditText.setOnEditorActionListener(editorListener);
				
				//파일이름 규칙에 맞도록 필터를 씌워준다.
		        custom2EditText.setFilters(new InputFilter[] { new FileNameFilter() });
			}
			else
			{
				contentLayout.addView(custom2View);
			}
		}
		else if(name.equals("custom3") == true)
		{
			// Same steps as the custom1 branch, for the third custom text.
			if(custom3View == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				custom3View = inflater.inflate(R.layout.ffn_ll_custom3, null);
				
				contentLayout.addView(custom3View);
				
				custom3CheckBox = (CheckBox)custom3View.findViewById(R.id.ffn_custom3_cb);
				custom3Content = (LinearLayout)custom3View.findViewById(R.id.ffn_custom3_ll_content);
				custom3EditText = (EditTextWithBackKeyInFileNamingActivity)custom3View.findViewById(R.id.ffn_custom3_et);
				custom3EditText.setMainActivity(FileNamingActivity.this);
				if(custom3Checked == true)
				{
					custom3CheckBox.setChecked(true);
					custom3Content.setVisibility(View.VISIBLE);
				}
				else
				{
					custom3CheckBox.setChecked(false);
					custom3Content.setVisibility(View.GONE);
				}
				custom3EditText.setText(custom3Text);
				
				custom3CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
					{
						if(isChecked == true)
						{
							custom3Checked = true;
							custom3Content.setVisibility(View.VISIBLE);
						}
						else
						{
							custom3Checked = false;
							custom3Content.setVisibility(View.GONE);
						}
						
						updatePreview();
					}
				});
				
				custom3EditText.setOnEditorActionListener(editorListener);
				
				//파일이름 규칙에 맞도록 필터를 씌워준다.
		        custom3EditText.setFilters(new InputFilter[] { new FileNameFilter() });
			}
			else
			{
				contentLayout.addView(custom3View);
			}
		}
		else if(name.equals("cumulative") == true)
		{
			if(cumulativeView == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cumulativeView = inflater.inflate(R.layout.ffn_ll_cumulative, null);
				
				contentLayout.addView(cumulativeView);
				
				cumulativeCheckBox = (CheckBox)cumulativeView.findViewById(R.id.ffn_cumulative_cb);
				cumulativeContent = (LinearLayout)cumulativeView.findViewById(R.id.ffn_cumulative_ll_content);
				cumulativeEditText = (EditTextWithBackKeyInFileNamingActivity)cumulativeView.findViewById(R.id.ffn_cumulative_et);
				cumulativeEditText.setMainActivity(FileNamingActivity.this);
				// Reset button next to the counter field.
				cumulativeButton = (Button)cumulativeView.findViewById(R.id.ffn_cumulative_btn);
				if(cumulativeChecked == true)
				{
					cumulativeCheckBox.setChecked(true);
					cumulativeContent.setVisibility(View.VISIBLE);
				}
				else
				{
					cumulativeCheckBox.setChecked(false);
					cumulativeContent.setVisibility(View.GONE);
				}
				cumulativeEditText.setText(cumulativeText);
				
				cumulativeCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
					{
						if(isChecked == true)
						{
							cumulativeChecked = true;
							cumulativeContent.setVisibility(View.VISIBLE);
						}
						else
						{
							cumulativeChecked = false;
							cumulativeContent.setVisibility(View.GONE);
						}
						
						updatePreview();
					}
				});
				
				// numberEditorListener handles Done, Search and Enter in the same way as
				// editorListener.
				cumulativeEditText.setOnEditorActionListener(numberEditorListener);
				
				//누적번호는 1-99999까지이다.
		        // The range filter is installed after setText, so the restored cumulativeText is
		        // not checked by it. formatSegment's fallback handles a value that does not parse.
		        cumulativeEditText.setFilters(new InputFilter[] { new RangeInputFilter("1", "99999") });
		        
		        // The reset button sets both the stored text and the field back to 1, then
		        // refreshes the preview.
		        cumulativeButton.setOnClickListener(new View.OnClickListener()
		        {
					@Override
					public void onClick(View v)
					{
						cumulativeText = "1";
						cumulativeEditText.setText(cumulativeText);
						
						updatePreview();
					}
				});
			}
			else
			{
				contentLayout.addView(cumulativeView);
			}
		}
		else if(name.equals("datetime") == true)
		{
			if(datetimeView == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				datetimeView = inflater.inflate(R.layout.ffn_ll_datetime, null);
				
				contentLayout.addView(datetimeView);
				
				datetimeCheckBox = (CheckBox)datetimeView.findViewById(R.id.ffn_datetime_cb);
				datetimeContent = (LinearLayout)datetimeView.findViewById(R.id.ffn_datetime_ll_content);
				ymdCheckBox = (CheckBox)datetimeView.findViewById(R.id.ffn_datetime_year_month_day_cb);
				weekCheckBox = (CheckBox)datetimeView.findViewById(R.id.ffn_datetime_week_cb);
				hourMinuteCheckBox = (CheckBox)datetimeView.findViewById(R.id.ffn_datetime_hour_minute_cb);
				hour24CheckBox = (CheckBox)datetimeView.findViewById(R.id.ffn_datetime_24_cb);
				
				if(datetimeChecked == true)
				{
					datetimeCheckBox.setChecked(true);
					datetimeContent.setVisibility(View.VISIBLE);
				}
				else
				{
					datetimeCheckBox.setChecked(false);
					datetimeContent.setVisibility(View.GONE);
				}
				
				if(ymdChecked == true)
				{
					ymdCheckBox.setChecked(true);
				}
				else
				{
					ymdCheckBox.setChecked(false);
				}
				
				if(weekChecked == true)
				{
					weekCheckBox.setChecked(true);
				}
				else
				{
					weekCheckBox.setChecked(false);
				}
				
				if(hmsChecked == true)
				{
					hourMinuteCheckBox.setChecked(true);
				}
				else
				{
					hourMinuteCheckBox.setChecked(false);
				}
				
				if(hour24Checked == true)
				{
					hour24CheckBox.setChecked(true);
				}
				else
				{
					hour24CheckBox.setChecked(false);
				}
				
				// The date-time check box and the year-month-day and hour-minute boxes are
				// disabled and get no listeners, so they keep their restored state; only the
				// weekday and 24-hour options can be changed.
				datetimeCheckBox.setEnabled(false);
				ymdCheckBox.setEnabled(false);
				hourMinuteCheckBox.setEnabled(false);
				
				// Option boxes only set their flag and refresh; they leave the content area's
				// visibility alone.
				weekCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
					{
						if(isChecked == true)
						{
							weekChecked = true;
						}
						else
						{
							weekChecked = false;
						}
						
						updatePreview();
					}
				});
				
				hour24CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
					{
						if(isChecked == true)
						{
							hour24Checked = true;
						}
						else
						{
							hour24Checked = false;
						}
						
						updatePreview();
					}
				});
			}
			else
			{
				contentLayout.addView(datetimeView);
			}
		}
		else if(name.equals("address") == true)
		{
			if(addressView == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				addressView = inflater.inflate(R.layout.ffn_ll_address, null);
				
				contentLayout.addView(addressView);
				
				addressCheckBox = (CheckBox)addressView.findViewById(R.id.ffn_address_cb);
				addressContent = (LinearLayout)addressView.findViewById(R.id.ffn_address_ll_content);
				addressLine4CheckBox = (CheckBox)addressView.findViewById(R.id.ffn_address_line4_cb);
				addressLine3CheckBox = (CheckBox)addressView.findViewById(R.id.ffn_address_line3_cb);
				addressLine2CheckBox = (CheckBox)addressView.findViewById(R.id.ffn_address_line2_cb);
				addressLine1CheckBox = (CheckBox)addressView.findViewById(R.id.ffn_address_line1_cb);
				
				if(addressChecked == true)
				{
					addressCheckBox.setChecked(true);
					addressContent.setVisibility(View.VISIBLE);
				}
				else
				{
					addressCheckBox.setChecked(false);
					addressContent.setVisibility(View.GONE);
				}
				
				if(addressLine4Checked == true)
				{
					addressLine4CheckBox.setChecked(true);
				}
				else
				{
					addressLine4CheckBox.setChecked(false);
				}
				
				if(addressLine3Checked == true)
				{
					addressLine3CheckBox.setChecked(true);
				}
				else
				{
					addressLine3CheckBox.setChecked(false);
				}
				
				if(addressLine2Checked == true)
				{
					addressLine2CheckBox.setChecked(true);
				}
				else
				{
					addressLine2CheckBox.setChecked(false);
				}
				
				if(addressLine1Checked == true)
				{
					addressLine1CheckBox.setChecked(true);
				}
				else
				{
					addressLine1CheckBox.setChecked(false);
				}
				
				addressCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
					{
						if(isChecked == true)
						{
							addressChecked = true;
							addressContent.setVisibility(View.VISIBLE);
						}
						else
						{
							addressChecked = false;
							addressContent.setVisibility(View.GONE);
						}
						
						updatePreview();
					}
				});
				
				addressLine1CheckBox.setEnabled(false);
				
				addressLine4CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
					{
						if(isChecked == true)
						{
							addressLine4Checked = true;
						}
						else
						{
							addressLine4Checked = false;
						}
						
						updatePreview();
					}
				});
				
				addressLine3CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
					{
						if(isChecked == true)
						{
							addressLine3Checked = true;
						}
						else
						{
							addressLine3Checked = false;
						}
						
						updatePreview();
					}
				});
				
				addressLine2CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
					{
						if(isChecked == true)
						{
							addressLine2Checked = true;
						}
						else
						{
							addressLine2Checked = false;
						}
						
						updatePreview();
					}
				});
			}
			else
			{
				contentLayout.addView(addressView);
			}
		}
		else if(name.equals("latlng") == true)
		{
			if(latlngView == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				latlngView = inflater.inflate(R.layout.ffn_ll_latlng, null);
				
				contentLayout.addView(latlngView);
				
				latlngCheckBox = (CheckBox)latlngView.findViewById(R.id.ffn_latlng_cb);
				latlngContent = (LinearLayout)latlngView.findViewById(R.id.ffn_latlng_ll_content);
				decimalCheckBox = (CheckBox)latlngView.findViewById(R.id.ffn_latlng_decimal_cb);
				dmsCheckBox = (CheckBox)latlngView.findViewById(R.id.ffn_latlng_dms_cb);
				
				// As in the other sections, state is restored before any listener is installed.
				if(latlngChecked == true)
				{
					latlngCheckBox.setChecked(true);
					latlngContent.setVisibility(View.VISIBLE);
				}
				else
				{
					latlngCheckBox.setChecked(false);
					latlngContent.setVisibility(View.GONE);
				}
				
				if(decimalChecked == true)
				{
					decimalCheckBox.setChecked(true);
				}
				else
				{
					decimalCheckBox.setChecked(false);
				}
				
				if(dmsChecked == true)
				{
					dmsCheckBox.setChecked(true);
				}
				else
				{
					dmsCheckBox.setChecked(false);
				}
				
				latlngCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
					{
						if(isChecked == true)
						{
							latlngChecked = true;
							latlngContent.setVisibility(View.VISIBLE);
						}
						else
						{
							latlngChecked = false;
							latlngContent.setVisibility(View.GONE);
						}
						
						updatePreview();
					}
				});
				
				// Both coordinate forms may be switched off; the lat/lng segment is then empty and
				// buildFileName leaves it out.
				decimalCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
					{
						if(isChecked == true)
						{
							decimalChecked = true;
						}
						else
						{
							decimalChecked = false;
						}
						
						updatePreview();
					}
				});
				
				dmsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
					{
						if(isChecked == true)
						{
							dmsChecked = true;
						}
						else
						{
							dmsChecked = false;
						}
						
						updatePreview();
					}
				});
			}
			else
			{
				contentLayout.addView(latlngView);
			}
		}
	}
	
	TextView previewTextView;
	
	/**
	 * Shared by the custom text fields. Done or Search, or an Enter key press, drops focus,
	 * refreshes the preview, hides the keyboard and returns true to consume the event. Any other
	 * action, Enter release included, returns false so default handling applies.
	 */
	TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE))
			{
				v.clearFocus();

				updatePreview();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(),0);

				return true;
			}
			else if((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
			{
				v.clearFocus();
				
				updatePreview();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				
				return true;
			}
			
			return false;
		}
		
	};
	
	/**
	 * Same steps as editorListener, attached to the cumulative number field.
	 */
	TextView.OnEditorActionListener numberEditorListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE))
			{
				v.clearFocus();

				updatePreview();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(),0);

				return true;
			}
			else if((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
			{
				v.clearFocus();
				
				updatePreview();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				
				return true;
			}
			
			return false;
		}
		
	};
	
	/**
	 * Copies every widget's state into the fields that formatSegment and saveFormatPrefs read. It
	 * dereferences the widgets of all seven sections, so it may run only after rebuildSections has
	 * inflated each of them.
	 */
	void syncFieldsFromViews()
	{
		custom1Checked = custom1CheckBox.isChecked();
		custom2Checked = custom2CheckBox.isChecked();
		custom3Checked = custom3CheckBox.isChecked();
		cumulativeChecked = cumulativeCheckBox.isChecked();
		datetimeChecked = datetimeCheckBox.isChecked();
		addressChecked = addressCheckBox.isChecked();
		latlngChecked = latlngCheckBox.isChecked();
		ymdChecked = ymdCheckBox.isChecked();
		weekChecked = weekCheckBox.isChecked();
		hmsChecked = hourMinuteCheckBox.isChecked();
		hour24Checked = hour24CheckBox.isChecked();
		addressLine4Checked = addressLine4CheckBox.isChecked();
		addressLine3Checked = addressLine3CheckBox.isChecked();
		addressLine2Checked = addressLine2CheckBox.isChecked();
		addressLine1Checked = addressLine1CheckBox.isChecked();
		decimalChecked = decimalCheckBox.isChecked();
		dmsChecked = dmsCheckBox.isChecked();
		custom1Text = custom1EditText.getText().toString();
		custom2Text = custom2EditText.getText().toString();
		custom3Text = custom3EditText.getText().toString();
		// Stored as typed; parsing and the fallback to 1 happen later in formatSegment.
		cumulativeText = cumulativeEditText.getText().toString();
	}
	
	void updatePreview()
	{
		// Syncing first makes the preview include text that was typed but not yet confirmed with
		// Enter.
		syncFieldsFromViews();
		
		// The preview adds [map].jpg after the built name; buildFileName itself returns the name
		// without it.
		previewTextView.setText(buildFileName() + "[map].jpg");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_naming);

		// The location sources are read once per creation; format settings are loaded in onResume
		// instead, so they are reloaded after every pause.
		loadEpPrefs();
		loadPoiPrefs();

		previewTextView = (TextView)findViewById(R.id.tv_filename_preview);
		warningButton = (Button)findViewById(R.id.btn_warning_message);
		changeOrderButton = (Button)findViewById(R.id.btn_change_order);
		contentLayout = (LinearLayout)findViewById(R.id.ll_content);
		
		warningButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new dialog is built on every tap.
				Dialog dlg = new Dialog(FileNamingActivity.this);
				dlg.setContentView(R.layout.warning_filename_naming_dialog);
				dlg.setTitle(getString(R.string.FFA_filename_naming_limitation_message_0));

				TextView tv_message = (TextView)dlg.findViewById(R.id.tv_message);

				String msg = "";
				msg += getString(R.string.FFA_filename_naming_limitation_message_1);
				msg += "\n";
				// The nine characters shown here are exactly those buildFileName removes.
				msg += "      \\ / : * ? \" < > |";
				msg += "\n\n";
				msg += getString(R.string.FFA_filename_naming_limitation_message_2);

				tv_message.setText(msg);
				
				dlg.setCancelable(true);
				dlg.show();
			}
		});
		
		changeOrderButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stored in a field so the change and cancel buttons can dismiss it.
				changeOrderDialog = new Dialog(FileNamingActivity.this);
				changeOrderDialog.setContentView(R.layout.ffn_change_order_dialog);
				changeOrderDialog.setCancelable(true);
				changeOrderDialog.setTitle(getString(R.string.FFA_dlg_title));
				((TextView)changeOrderDialog.findViewById(R.id.tv_message)).setText(getString(R.string.FFA_dlg_message));
				
				DragNDropListView lv_change_order = (DragNDropListView) changeOrderDialog.findViewById(R.id.lv_change_order);
				
				// Both lists are rebuilt from the current order fields on every opening, so a
				// reorder left over from a cancelled dialog is discarded.
				listItems.clear();
				orderedItems.clear();
				
				addOrderItem(order0);
				addOrderItem(order1);
				addOrderItem(order2);
				addOrderItem(order3);
				addOrderItem(order4);
				addOrderItem(order5);
				addOrderItem(order6);
				
				// The adapter binds each map's name entry to the list item layout, reading from
				// listItems.
				lv_change_order.setDragNDropAdapter(new DragNDropSimpleAdapter(FileNamingActivity.this,
						listItems,
						R.layout.ffn_lv_item,
						new String[] {"name"},
						new int[] {R.id.text},
						R.id.handler) );
				
				lv_change_order.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener()
				{

					@Override
					public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id)
					{
						// Moves the dragged map from startPosition to endPosition. Example:
						// custom1, cumulative, datetime with a drop from 0 to 2 gives cumulative,
						// datetime, custom1.
						orderedItems.add(endPosition, orderedItems.remove(startPosition));
					}

					@Override
					public void onItemDrag(DragNDropListView parent, View view, int position, long id)
					{
					}
				});
				
				Button btn_change = (Button)changeOrderDialog.findViewById(R.id.btn_change);
				Button btn_cancel = (Button)changeOrderDialog.findViewById(R.id.btn_cancel);
				
				btn_change.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Positions 0 to 6 of orderedItems become the new order, so the list needs
						// seven items, which the seven addOrderItem calls provide.
						order0 = (String)orderedItems.get(0).get("_id");
						order1 = (String)orderedItems.get(1).get("_id");
						order2 = (String)orderedItems.get(2).get("_id");
						order3 = (String)orderedItems.get(3).get("_id");
						order4 = (String)orderedItems.get(4).get("_id");
						order5 = (String)orderedItems.get(5).get("_id");
						order6 = (String)orderedItems.get(6).get("_id");
						// Saved at once; the sections are then detached and re-added in the new
						// order, and they keep their state because they are re-attached, not
						// recreated.
						saveFormatPrefs();
						clearSections();
						rebuildSections();
						
						// The preview is rebuilt from the current fields without re-reading the
						// widgets first.
						previewTextView.setText(buildFileName() + "[map].jpg");
						
						changeOrderDialog.dismiss();
					}
				});
				
				btn_cancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Cancel leaves the order fields unchanged.
						changeOrderDialog.dismiss();
					}
				});
				
				changeOrderDialog.show();
			}
		});

		initViews();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saves what the views show, typed text not yet confirmed included, before detaching. This
		// is paired with rebuildSections in onResume, so each view is attached once per resume.
		syncFieldsFromViews();
		saveFormatPrefs();
		clearSections();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reloads what onPause saved. On the first resume the fields are loaded before any section
		// exists, so addSection copies them into the new widgets; on later resumes the stored
		// views are only re-attached and keep their own state.
		loadFormatPrefs();
		rebuildSections();
		focusPreview();

		// Built straight from the loaded fields, which match the widgets because onPause synced
		// and saved them, or because addSection just copied them in.
		previewTextView.setText(buildFileName() + "[map].jpg");
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	
	public void saveFormatPrefs()
	{
		// Writes every format field under the keys loadFormatPrefs reads; commit completes the
		// write before it returns.
		SharedPreferences.Editor editor = getSharedPreferences("JK.Fantasy_forSaveFilenameFormat.ini", Activity.MODE_PRIVATE).edit();
		editor.putString("ffn_order0", order0);
		editor.putString("ffn_order1", order1);
		editor.putString("ffn_order2", order2);
		editor.putString("ffn_order3", order3);
		editor.putString("ffn_order4", order4);
		editor.putString("ffn_order5", order5);
		editor.putString("ffn_order6", order6);
		editor.putBoolean("ffn_custom1_cb", custom1Checked);
		editor.putBoolean("ffn_cumulative_cb", cumulativeChecked);
		editor.putBoolean("ffn_datetime_cb", datetimeChecked);
		editor.putBoolean("ffn_custom2_cb", custom2Checked);
		editor.putBoolean("ffn_address_cb", addressChecked);
		editor.putBoolean("ffn_latlng_cb", latlngChecked);
		editor.putBoolean("ffn_custom3_cb", custom3Checked);
		editor.putBoolean("ffn_datetime_ymd_cb", ymdChecked);
		editor.putBoolean("ffn_datetime_week_cb", weekChecked);
		editor.putBoolean("ffn_datetime_hms_cb", hmsChecked);
		editor.putBoolean("ffn_datetime_24_cb", hour24Checked);
		editor.putBoolean("ffn_address_line4_cb", addressLine4Checked);
		editor.putBoolean("ffn_address_line3_cb", addressLine3Checked);
		editor.putBoolean("ffn_address_line2_cb", addressLine2Checked);
		editor.putBoolean("ffn_address_line1_cb", addressLine1Checked);
		editor.putBoolean("ffn_latlng_decimal_cb", decimalChecked);
		editor.putBoolean("ffn_latlng_dms_cb", dmsChecked);
		editor.putString("ffn_custom1_et", custom1Text);
		editor.putString("ffn_cumulative_et", cumulativeText);
		editor.putString("ffn_custom2_et", custom2Text);
		editor.putString("ffn_custom3_et", custom3Text);
		editor.commit();
	}
}
