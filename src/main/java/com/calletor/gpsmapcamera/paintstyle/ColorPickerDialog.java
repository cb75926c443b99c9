/*
 * Builds its layout in code in onCreate: a preview swatch, four 0..255 bars for alpha, red, green
 * and blue, and Cancel and OK buttons. Every bar change rebuilds color from all four bars and
 * repaints the swatch, so after onCreate color matches what is shown and OK passes exactly that
 * value.
 */
package com.calletor.gpsmapcamera.paintstyle;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks an ARGB colour with one bar per channel, starting from the given colour. OK reports the
 * colour through the listener; Back or Cancel report nothing.
 */
public class ColorPickerDialog extends Dialog {

	public interface ColorPickerListener {
		void onColorChanged(int color);
	}

	private static final String[] CHANNELS = {"A", "R", "G", "B"};

	private final ColorPickerListener listener;
	private final SeekBar[] bars = new SeekBar[4];
	private View preview;
	/**
	 * Holds the constructor's colour until onCreate, then the colour built from the bars.
	 */
	private int color;

	public ColorPickerDialog(Context context, int initialColor, ColorPickerListener listener) {
		super(context);
		this.color = initialColor;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as the window accepts feature requests only before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = getContext();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(24, 24, 24, 24);

		preview = new View(context);
		root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));

		// The order matches CHANNELS and the Color.argb arguments in updateColor.
		int[] values = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
		for (int i = 0; i < 4; i++) {
			LinearLayout row = new LinearLayout(context);
			TextView label = new TextView(context);
			label.setText(CHANNELS[i]);
			row.addView(label, new LinearLayout.LayoutParams(48, LinearLayout.LayoutParams.WRAP_CONTENT));
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			// The progress is set before the listener is attached, so no callback fires while
			// later bars are still null.
			bars[i].setProgress(values[i]);
			bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					updateColor();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			row.addView(bars[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			root.addView(row);
		}

		LinearLayout buttons = new LinearLayout(context);
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without calling the listener; the slider changes are discarded.
				dismiss();
			}
		});
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onColorChanged(color);
				dismiss();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
		// Runs once all bars exist, so the swatch shows the starting colour.
		updateColor();
	}

	private void updateColor() {
		// Alpha 128 with red 255 and green and blue 0 gives 0x80FF0000, a half-transparent red.
		color = Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
		preview.setBackgroundColor(color);
	}
}
