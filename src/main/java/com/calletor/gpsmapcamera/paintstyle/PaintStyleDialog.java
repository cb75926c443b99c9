/*
 * Shows a dialog that edits the drawing settings held on the activity's settings object. It has a
 * nine-row list that picks a style index with per-style check options, date/time toggles, two
 * transparency seek bars, and five colour swatches that open a colour picker. Every handler writes
 * straight into activity.settings, and most then invalidate activity.focusView.overlay so the
 * preview redraws. attach must run before show(). The shared colorIndex field, set by whichever
 * swatch was clicked last, tells the picker callback which setting to update.
 */
package com.calletor.gpsmapcamera.paintstyle;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.MainActivity;
import com.calletor.gpsmapcamera.util.ButtonUtils;

public class PaintStyleDialog {
	
	/**
	 * Must run before show(), which reads activity, and before the adapter is built, since its
	 * constructor reads context. Both fields end up holding the same object.
	 */
	public void attach(MainActivity view) {
		this.activity = view;
		this.context = view;
	}
	
	/**
	 * Caches one row's child views so a recycled row skips the findViewById lookups; getView
	 * stores it as the row view's tag. checkBox0, checkBox1 and checkBox2 map to the settings
	 * flags ending in 0, 1 and 2 for the row's position.
	 */
	private class ItemHolder {
		LinearLayout rootLayout;
		TextView nameText;
		CheckBox checkBox0;
		CheckBox checkBox1;
		CheckBox checkBox2;
	}
	
	/**
	 * A new Dialog is created on every show() call and replaces this reference.
	 */
	Dialog dialog = null;
	/**
	 * Rebuilt on each show(), which also refills funcNames through the constructor.
	 */
	PaintStyleAdapter adapter = null;
	/**
	 * Row labels indexed by list position 0 to 8; the adapter constructor fills them before any
	 * getView call reads them.
	 */
	String[] funcNames;
	
	/**
	 * Serves a fixed set of nine rows with no backing item list; each row reads and writes the
	 * outer activity's settings directly.
	 */
	private class PaintStyleAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		
		public PaintStyleAdapter() {
			super();
			// Needs context to be non-null, so attach must have run before show() builds this
			// adapter.
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The size of 9 must match getCount and the position branches in getView.
			funcNames = new String[9];
			funcNames[0] = context.getString(R.string.PaintStyle_Msg_Func0);
			funcNames[1] = context.getString(R.string.PaintStyle_Msg_Func1);
			funcNames[2] = context.getString(R.string.PaintStyle_Msg_Func2);
			funcNames[3] = context.getString(R.string.PaintStyle_Msg_Func3);
			funcNames[4] = context.getString(R.string.PaintStyle_Msg_Func4);
			funcNames[5] = context.getString(R.string.PaintStyle_Msg_Func5);
			funcNames[6] = context.getString(R.string.PaintStyle_Msg_Func6);
			funcNames[7] = context.getString(R.string.PaintStyle_Msg_Func7);
			funcNames[8] = context.getString(R.string.PaintStyle_Msg_Func8);
		}

		@Override
		public int getCount() {
			// Fixed row count; raising it without extending funcNames would make getView index
			// past the end of the array.
			return 9;
		}

		@Override
		public Object getItem(int position) {
			// The position itself stands in for the item, because all row data lives in funcNames
			// and the settings flags.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * setBackground needs API 16; the sdkVersion checks below route older devices to
		 * setBackgroundDrawable.
		 */
		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			final ItemHolder holder;
			// A null convertView means a fresh row to inflate and tag; otherwise a recycled row
			// whose holder is already in its tag.
			if (convertView == null) {
				// Inflated with a null parent, so the list sizes the row itself when it attaches
				// it.
				view = this.inflater.inflate(R.layout.paint_style_lv_item, null);
				holder = new ItemHolder();
				holder.rootLayout = (LinearLayout)view.findViewById(R.id.ll_root);
				holder.nameText = (TextView)view.findViewById(R.id.paint_style_item_name);
				holder.checkBox0 = (CheckBox)view.findViewById(R.id.cb_idx_0);
				holder.checkBox1 = (CheckBox)view.findViewById(R.id.cb_idx_1);
				holder.checkBox2 = (CheckBox)view.findViewById(R.id.cb_idx_2);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ItemHolder)view.getTag();
			}
			
			holder.nameText.setText(funcNames[position]);
			
			// Highlights only the currently chosen style. For example, with paintStyleIndex 3, row
			// 3 gets the select drawable and rows 0–2 and 4–8 get the not-select one. Both
			// branches set a background because a recycled row may still carry an earlier
			// highlight.
			if (position == activity.settings.paintStyleIndex) {
				if (activity.sdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					holder.rootLayout.setBackground(context.getResources().getDrawable(R.drawable.ll_paint_style_item_select));
				} else {
					holder.rootLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ll_paint_style_item_select));
				}
			} else {
				if (activity.sdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					holder.rootLayout.setBackground(context.getResources().getDrawable(R.drawable.ll_paint_style_item_not_select));
				} else {
					holder.rootLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ll_paint_style_item_not_select));
				}
			}
			
			// Every branch sets the visibility, enabled state and checked state of each box it
			// uses, because a recycled row may come from a position with a different box count.
			// Rows 0–2 show three boxes, rows 3, 4, 5 and 8 show two, and rows 6 and 7 show one.
			if (position == 0) {
				holder.checkBox0.setVisibility(View.VISIBLE);
				holder.checkBox0.setEnabled(true);
				holder.checkBox1.setVisibility(View.VISIBLE);
				holder.checkBox1.setEnabled(true);
				holder.checkBox2.setVisibility(View.VISIBLE);
				holder.checkBox2.setEnabled(true);
				if (activity.settings.paintOption00) {
					holder.checkBox0.setChecked(true);
				} else {
					holder.checkBox0.setChecked(false);
				}
				if (activity.settings.paintOption01) {
					holder.checkBox1.setChecked(true);
				} else {
					holder.checkBox1.setChecked(false);
				}
				if (activity.settings.paintOption02) {
					holder.checkBox2.setChecked(true);
				} else {
					holder.checkBox2.setChecked(false);
				}
			} else if (position == 1) {
				holder.checkBox0.setVisibility(View.VISIBLE);
				holder.checkBox0.setEnabled(true);
				holder.checkBox1.setVisibility(View.VISIBLE);
				holder.checkBox1.setEnabled(true);
				holder.checkBox2.setVisibility(View.VISIBLE);
				holder.checkBox2.setEnabled(true);
				if (activity.settings.paintOption10) {
					holder.checkBox0.setChecked(true);
				} else {
					holder.checkBox0.setChecked(false);
				}
				if (activity.settings.paintOption11) {
					holder.checkBox1.setChecked(true);
				} else {
					holder.checkBox1.setChecked(false);
				}
				if (activity.settings.paintOption12) {
					holder.checkBox2.setChecked(true);
				} else {
					holder.checkBox2.setChecked(false);
				}
			} else if (position == 2) {
				holder.checkBox0.setVisibility(View.VISIBLE);
				holder.checkBox0.setEnabled(true);
				holder.checkBox1.setVisibility(View.VISIBLE);
				holder.checkBox1.setEnabled(true);
				holder.checkBox2.setVisibility(View.VISIBLE);
				holder.checkBox2.setEnabled(true);
				if (activity.settings.paintOption20) {
					holder.checkBox0.setChecked(true);
				} else {
					holder.checkBox0.setChecked(false);
				}
				if (activity.settings.paintOption21) {
					holder.checkBox1.setChecked(true);
				} else {
					holder.checkBox1.setChecked(false);
				}
				if (activity.settings.paintOption22) {
					holder.checkBox2.setChecked(true);
				} else {
					holder.checkBox2.setChecked(false);
				}
			} else if (position == 3) {
				holder.checkBox0.setVisibility(View.VISIBLE);
				holder.checkBox0.setEnabled(true);
				holder.checkBox1.setVisibility(View.VISIBLE);
				holder.checkBox1.setEnabled(true);
				// GONE rather than INVISIBLE, so the hidden third box takes no room in the row.
				holder.checkBox2.setVisibility(View.GONE);
				holder.checkBox2.setEnabled(false);
				if (activity.settings.paintOption30) {
					holder.checkBox0.setChecked(true);
				} else {
					holder.checkBox0.setChecked(false);
				}
				if (activity.settings.paintOption31) {
					holder.checkBox1.setChecked(true);
				} else {
					holder.checkBox1.setChecked(false);
				}
			} else if (position == 4) {
				holder.checkBox0.setVisibility(View.VISIBLE);
				holder.checkBox0.setEnabled(true);
				holder.checkBox1.setVisibility(View.VISIBLE);
				holder.checkBox1.setEnabled(true);
				holder.checkBox2.setVisibility(View.GONE);
				holder.checkBox2.setEnabled(false);
				if (activity.settings.paintOption40) {
					holder.checkBox0.setChecked(true);
				} else {
					holder.checkBox0.setChecked(false);
				}
				if (activity.settings.paintOption41) {
					holder.checkBox1.setChecked(true);
				} else {
					holder.checkBox1.setChecked(false);
				}
			} else if (position == 5) {
				holder.checkBox0.setVisibility(View.VISIBLE);
				holder.checkBox0.setEnabled(true);
				holder.checkBox1.setVisibility(View.VISIBLE);
				holder.checkBox1.setEnabled(true);
				holder.checkBox2.setVisibility(View.GONE);
				holder.checkBox2.setEnabled(false);
				if (activity.settings.paintOption50) {
					holder.checkBox0.setChecked(true);
				} else {
					holder.checkBox0.setChecked(false);
				}
				if (activity.settings.paintOption51) {
					holder.checkBox1.setChecked(true);
				} else {
					holder.checkBox1.setChecked(false);
				}
			} else if (position == 6) {
				holder.checkBox0.setVisibility(View.VISIBLE);
				holder.checkBox0.setEnabled(true);
				// Row 6 uses only the first box, so the second and third are removed from layout
				// and disabled.
				holder.checkBox1.setVisibility(View.GONE);
				holder.checkBox1.setEnabled(false);
				holder.checkBox2.setVisibility(View.GONE);
				holder.checkBox2.setEnabled(false);
				if (activity.settings.paintOption60) {
					holder.checkBox0.setChecked(true);
				} else {
					holder.checkBox0.setChecked(false);
				}
			} else if (position == 7) {
				holder.checkBox0.setVisibility(View.VISIBLE);
				holder.checkBox0.setEnabled(true);
				holder.checkBox1.setVisibility(View.GONE);
				holder.checkBox1.setEnabled(false);
				holder.checkBox2.setVisibility(View.GONE);
				holder.checkBox2.setEnabled(false);
				if (activity.settings.paintOption70) {
					holder.checkBox0.setChecked(true);
				} else {
					holder.checkBox0.setChecked(false);
				}
			} else if (position == 8) {
				holder.checkBox0.setVisibility(View.VISIBLE);
				holder.checkBox0.setEnabled(true);
				holder.checkBox1.setVisibility(View.VISIBLE);
				holder.checkBox1.setEnabled(true);
				holder.checkBox2.setVisibility(View.GONE);
				holder.checkBox2.setEnabled(false);
				if (activity.settings.paintOption80) {
					holder.checkBox0.setChecked(true);
				} else {
					holder.checkBox0.setChecked(false);
				}
				if (activity.settings.paintOption81) {
					holder.checkBox1.setChecked(true);
				} else {
					holder.checkBox1.setChecked(false);
				}
			}
			
			// Listeners are set again on every getView so that the captured final position matches
			// the row the view now shows. Each setOnClickListener call replaces the listener from
			// the row's previous position.
			holder.rootLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Selects this row's style. notifyDataSetChanged then redraws every row's
					// highlight, and invalidate redraws the preview overlay.
					getOwner().activity.settings.paintStyleIndex = position;
					notifyDataSetChanged();
					activity.focusView.overlay.invalidate();
				}
				
			});
			
			// The row position picks which flag to write. For example, clicking the first box on
			// row 4 stores its state in paintOption40. isChecked is read after the click has
			// already toggled the box.
			holder.checkBox0.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (position == 0) {
						activity.settings.paintOption00 = holder.checkBox0.isChecked();
					} else if (position == 1) {
						activity.settings.paintOption10 = holder.checkBox0.isChecked();
					} else if (position == 2) {
						activity.settings.paintOption20 = holder.checkBox0.isChecked();
					} else if (position == 3) {
						activity.settings.paintOption30 = holder.checkBox0.isChecked();
					} else if (position == 4) {
						activity.settings.paintOption40 = holder.checkBox0.isChecked();
					} else if (position == 5) {
						activity.settings.paintOption50 = holder.checkBox0.isChecked();
					} else if (position == 6) {
						activity.settings.paintOption60 = holder.checkBox0.isChecked();
					} else if (position == 7) {
						activity.settings.paintOption70 = holder.checkBox0.isChecked();
					} else if (position == 8) {
						activity.settings.paintOption80 = holder.checkBox0.isChecked();
					}
					notifyDataSetChanged();
					activity.focusView.overlay.invalidate();
				}
				
			});
			
			// Rows 6 and 7 have no branch because their second box is hidden and disabled.
			holder.checkBox1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (position == 0) {
						activity.settings.paintOption01 = holder.checkBox1.isChecked();
					} else if (position == 1) {
						activity.settings.paintOption11 = holder.checkBox1.isChecked();
					} else if (position == 2) {
						activity.settings.paintOption21 = holder.checkBox1.isChecked();
					} else if (position == 3) {
						activity.settings.paintOption31 = holder.checkBox1.isChecked();
					} else if (position == 4) {
						activity.settings.paintOption41 = holder.checkBox1.isChecked();
					} else if (position == 5) {
						activity.settings.paintOption51 = holder.checkBox1.isChecked();
					} else if (position == 8) {
						activity.settings.paintOption81 = holder.checkBox1.isChecked();
					}
					notifyDataSetChanged();
					activity.focusView.overlay.invalidate();
				}
				
			});
			
			// Only rows 0–2 show a third box, so only those positions map to a flag.
			holder.checkBox2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (position == 0) {
						activity.settings.paintOption02 = holder.checkBox2.isChecked();
					} else if (position == 1) {
						activity.settings.paintOption12 = holder.checkBox2.isChecked();
					} else if (position == 2) {
						activity.settings.paintOption22 = holder.checkBox2.isChecked();
					}
					notifyDataSetChanged();
					activity.focusView.overlay.invalidate();
				}
				
			});
			
			return view;
		}

		/**
		 * Gives the click listener the enclosing dialog object; its activity field is the same one
		 * that activity resolves to elsewhere in the adapter.
		 */
		final PaintStyleDialog getOwner() {
			return PaintStyleDialog.this;
		}
		
	}

	/**
	 * Set by attach; show() uses it as the dialog's owner and as the settings holder, and the
	 * adapter reads it for the selection and option flags.
	 */
	MainActivity activity;
	/**
	 * Set by attach to the same object as activity; the adapter uses it for the inflater, strings
	 * and drawables.
	 */
	Context context;
	/**
	 * Records which swatch opened the picker: 0 background, 1 address, 2 lat/lng, 3 weather, 4
	 * date/time. A swatch click writes it before pickColor runs, and the picker callback reads it
	 * when a colour arrives.
	 */
	int colorIndex = 0;
	/**
	 * The five swatch rectangles are looked up in show(); the pickColor callback repaints them so
	 * the dialog reflects a newly chosen colour.
	 */
	LinearLayout bgColorRect = null;
	LinearLayout addrColorRect = null;
	LinearLayout latlngColorRect = null;
	LinearLayout weatherColorRect = null;
	LinearLayout datetimeColorRect = null;

	public void show() {
		dialog = new Dialog(activity);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.paint_style_dialog);
		dialog.setCancelable(true);
		
		// Sets the window gravity to the top-left corner.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		dialog.getWindow().setAttributes(lp);
		
		final Button tab0Button = (Button)dialog.findViewById(R.id.btn_tab0);
		final Button tab1Button = (Button)dialog.findViewById(R.id.btn_tab1);
		
		final LinearLayout content0 = (LinearLayout)dialog.findViewById(R.id.ll_content0);
		final LinearLayout content1 = (LinearLayout)dialog.findViewById(R.id.ll_content1);
		
		final CheckBox addTimeCheckBox = (CheckBox)dialog.findViewById(R.id.cb_add_date_time);
		final CheckBox addWeekCheckBox = (CheckBox)dialog.findViewById(R.id.cb_week);
		final CheckBox hour24CheckBox = (CheckBox)dialog.findViewById(R.id.cb_hour_24);
		
		final ListView funcListView = (ListView)dialog.findViewById(R.id.paint_style_lv);
		
		final SeekBar sbBackground = (SeekBar)dialog.findViewById(R.id.sb_tp_bg);
		final SeekBar sbForeground = (SeekBar)dialog.findViewById(R.id.sb_tp_fg);
		
		final LinearLayout llColorBg = (LinearLayout)dialog.findViewById(R.id.ll_color_bg);
		final LinearLayout llColorAddr = (LinearLayout)dialog.findViewById(R.id.ll_color_addr);
		final LinearLayout llColorLatlng = (LinearLayout)dialog.findViewById(R.id.ll_color_latlng);
		final LinearLayout llColorWeather = (LinearLayout)dialog.findViewById(R.id.ll_color_weather);
		final LinearLayout llColorDatetime = (LinearLayout)dialog.findViewById(R.id.ll_color_datetime);
		
		bgColorRect = (LinearLayout)dialog.findViewById(R.id.rect_color_bg);
		addrColorRect = (LinearLayout)dialog.findViewById(R.id.rect_color_addr);
		latlngColorRect = (LinearLayout)dialog.findViewById(R.id.rect_color_latlng);
		weatherColorRect = (LinearLayout)dialog.findViewById(R.id.rect_color_weather);
		datetimeColorRect = (LinearLayout)dialog.findViewById(R.id.rect_color_datetime);
		
		// Built before setAdapter; its constructor fills funcNames, which getView reads.
		adapter = new PaintStyleAdapter();
		funcListView.setAdapter(adapter);
		
		// Initial states are applied before any listener is attached, so these setChecked calls do
		// not write back to settings or trigger an overlay redraw.
		if (activity.settings.addDatetime) {
			addTimeCheckBox.setChecked(true);
			addWeekCheckBox.setVisibility(View.VISIBLE);
			hour24CheckBox.setVisibility(View.VISIBLE);
		} else {
			addTimeCheckBox.setChecked(false);
			addWeekCheckBox.setVisibility(View.GONE);
			hour24CheckBox.setVisibility(View.GONE);
		}
		
		// Restores the week and 24-hour boxes even when they start hidden, so they show the right
		// state once date/time is enabled.
		if (activity.settings.showWeek) {
			addWeekCheckBox.setChecked(true);
		} else {
			addWeekCheckBox.setChecked(false);
		}
		
		if (activity.settings.showHour24) {
			hour24CheckBox.setChecked(true);
		} else {
			hour24CheckBox.setChecked(false);
		}
		
		// The seek bars are seeded from the stored values before their listeners exist, so setting
		// the progress here does not feed back into settings.
		sbBackground.setProgress(activity.settings.bgTransparency);
		sbForeground.setProgress(activity.settings.fgTransparency);
		
		// Scrolls the list so the row for the stored style index is in view.
		funcListView.setSelection(activity.settings.paintStyleIndex);
		
		bgColorRect.setBackgroundColor(activity.settings.bgColor);
		addrColorRect.setBackgroundColor(activity.settings.addressColor);
		latlngColorRect.setBackgroundColor(activity.settings.latLngColor);
		weatherColorRect.setBackgroundColor(activity.settings.weatherColor);
		datetimeColorRect.setBackgroundColor(activity.settings.dateTimeColor);
		
		// Switches tabs on ACTION_DOWN by swapping the two button backgrounds and the two content
		// panes. INVISIBLE keeps the hidden pane's space. Returning false leaves the touch
		// unconsumed, so the button's own press handling still runs.
		tab0Button.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ButtonUtils.setBackground(tab0Button, activity.getResources().getDrawable(R.drawable.btn_tab_press));
					ButtonUtils.setBackground(tab1Button, activity.getResources().getDrawable(R.drawable.btn_tab_normal));
					content0.setVisibility(View.VISIBLE);
					content1.setVisibility(View.INVISIBLE);
				}
				return false;
			}
			
		});
		
		// Mirror of the first tab's handler, with the two backgrounds and panes swapped.
		tab1Button.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ButtonUtils.setBackground(tab0Button, activity.getResources().getDrawable(R.drawable.btn_tab_normal));
					ButtonUtils.setBackground(tab1Button, activity.getResources().getDrawable(R.drawable.btn_tab_press));
					content0.setVisibility(View.INVISIBLE);
					content1.setVisibility(View.VISIBLE);
				}
				return false;
			}
			
		});
		
		// Stores the date/time flag and shows or hides the week and 24-hour boxes, which only
		// apply while date/time is added.
		addTimeCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == true) {
					activity.settings.addDatetime = true;
					addWeekCheckBox.setVisibility(View.VISIBLE);
					hour24CheckBox.setVisibility(View.VISIBLE);
				} else {
					activity.settings.addDatetime = false;
					addWeekCheckBox.setVisibility(View.GONE);
					hour24CheckBox.setVisibility(View.GONE);
				}
				activity.focusView.overlay.invalidate();
			}
			
		});
		
		addWeekCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == true) {
					activity.settings.showWeek = true;
				} else {
					activity.settings.showWeek = false;
				}
				activity.focusView.overlay.invalidate();
			}
			
		});
		
		hour24CheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == true) {
					activity.settings.showHour24 = true;
				} else {
					activity.settings.showHour24 = false;
				}
				activity.focusView.overlay.invalidate();
			}
			
		});
		
		// Stores every progress change, whether from the user or from code, as the background
		// transparency; this handler does not invalidate the overlay.
		sbBackground.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				activity.settings.bgTransparency = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
		});
		
		// Same as the background bar, but stores the foreground transparency.
		sbForeground.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				activity.settings.fgTransparency = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
		});
		
		// Each swatch records its index in colorIndex and opens the picker starting from that
		// setting's current colour.
		llColorBg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				colorIndex = 0;
				pickColor(activity.settings.bgColor);
			}
			
		});
		
		llColorAddr.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				colorIndex = 1;
				pickColor(activity.settings.addressColor);
			}
			
		});
		
		llColorLatlng.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				colorIndex = 2;
				pickColor(activity.settings.latLngColor);
			}
			
		});
		
		llColorWeather.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				colorIndex = 3;
				pickColor(activity.settings.weatherColor);
			}
			
		});
		
		llColorDatetime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				colorIndex = 4;
				pickColor(activity.settings.dateTimeColor);
			}
			
		});
		
		dialog.show();
	}
	
	/**
	 * param is the starting colour passed to the picker. The callback decides what to update from
	 * colorIndex when the colour arrives, not from a value captured here.
	 */
	private void pickColor(int param) {
		ColorPickerDialog colorPickerDialog = new ColorPickerDialog(activity, param, new ColorPickerDialog.ColorPickerListener() {

			@Override
			public void onColorChanged(int color) {
				// Updates both the on-screen swatch and the stored setting for the slot that
				// opened the picker. For example, with colorIndex 2, latlngColorRect and
				// latLngColor both take the new colour.
				if (colorIndex == 0) {
					bgColorRect.setBackgroundColor(color);
					activity.settings.bgColor = color;
				} else if (colorIndex == 1) {
					addrColorRect.setBackgroundColor(color);
					activity.settings.addressColor = color;
				} else if (colorIndex == 2) {
					latlngColorRect.setBackgroundColor(color);
					activity.settings.latLngColor = color;
				} else if (colorIndex == 3) {
					weatherColorRect.setBackgroundColor(color);
					activity.settings.weatherColor = color;
				} else if (colorIndex == 4) {
					datetimeColorRect.setBackgroundColor(color);
					activity.settings.dateTimeColor = color;
				}
			}
			
		});
		// Opens the picker over the paint style dialog; colours reach settings only through
		// onColorChanged.
		colorPickerDialog.show();
	}
	
}
