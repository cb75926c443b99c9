/*
 * Builds an overlay strip (map thumbnail, address, coordinate table, temperature and date-time)
 * and draws it onto a larger canvas. renderOverlay creates an off-screen ARGB bitmap one third of
 * the canvas's shorter side tall and fills it with the background colour. It then picks draw
 * helpers from overlayInfo.layout and its show flags; each helper saves the strip canvas,
 * translates to its own region, lays text out in rows or a grid, and restores. Every text helper
 * sizes its text through fitText or fitTextScaled, which set the size on the shared fillPaint and
 * write into the shared Dimensions, whose padding the caller reads straight away to centre the
 * line. renderOverlay sets fillPaint's colour before each helper, then rotates and translates the
 * strip to an edge chosen by the EXIF orientation and draws it with strokePaint at the overlay
 * alpha.
 */
package com.calletor.gpsmapcamera.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.support.media.ExifInterface;
import android.text.format.DateFormat;

import com.calletor.gpsmapcamera.GpsMapCameraConstants;
import com.calletor.gpsmapcamera.map.Counter;
import com.calletor.gpsmapcamera.map.OverlayInfo;
import com.calletor.gpsmapcamera.map.PhotoRecord;

import java.util.Date;

/**
 * Only static helpers with no fields; all working state comes in through the canvases,
 * OverlayPaints, Dimensions and the record.
 */
public class OverlayRenderer {
    /**
     * Picks an integer text size for one line inside a width by height box and leaves it set on
     * paint. The first loop climbs sizes 4 to 199 until the font spacing overflows the height. The
     * second loop steps down until the measured text is narrower than width. Example: if spacing
     * first exceeds a 28 px height at size 30, the climb ends at 29; if the text is 300 px wide at
     * 29 and width is 250, it keeps stepping down until measureText drops below 250.
     */
    static void fitText(String text, Paint paint, float width, float height, Dimensions dimensions) {
        int left = 4;
        int right = 200;
        // largest size whose line spacing fits the height (8 if none does)
        int bestFitSize = 8;
        for (int i = left; i < right; i++) {
            paint.setTextSize(i);
            // Font spacing grows with size, so the first overflowing size ends the search and the
            // size before it is kept.
            if (paint.getFontSpacing() > height) {
                break;
            }
            bestFitSize = i;
        }
        // shrink until the text fits the width, stopping at 1
        for (int i = bestFitSize; i > 0; i--) {
            bestFitSize = i;
            paint.setTextSize(i);
            float textWidth = paint.measureText(text);
            // Strictly narrower than width; if no size passes, the loop ends at size 1 and the
            // text may still overflow.
            if (textWidth < width) {
                break;
            }
        }
        paint.setTextSize(bestFitSize);
        dimensions.width = bestFitSize;
        dimensions.height = (int) paint.getFontSpacing();
        // padding holds the measured width of the text, not a margin; callers compute (f_width -
        // padding) / 2 from it to centre the line horizontally.
        dimensions.padding = (int) paint.measureText(text);
    }

    /**
     * Draws one address line in a band above the coordinate table for layouts 2 and 5. The band is
     * 1/5 of the strip height when compact and 1/4 otherwise, which matches the offset
     * drawCoordinates uses for the table below it in those layouts. For any other layout value
     * r_width and r_height stay 0.
     */
    static void drawAddressSide(Canvas canvas, PhotoRecord record, final OverlayPaints overlayPaints,
                                final Dimensions dimensions, int layout, boolean compact) {
        canvas.save();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int r_width = 0;
        int r_height = 0;
        if (layout == 2) {
            // The map square takes the left height by height pixels, so text regions start at x =
            // height.
            canvas.translate(height, 0);
            // Layout 2 also keeps height / 2 free on the right for drawTemperature's column (rsize
            // = height / 2). Example: a 1200 x 300 strip gives r_width = 1200 - 300 - 150 = 750.
            r_width = width - height - height / 2;
            if (compact) {
                r_height = height * 1 / 5;
            } else {
                r_height = height * 1 / 4;
            }
        } else if (layout == 5) {
            canvas.translate(height, 0);
            r_width = width - height;
            if (compact) {
                r_height = height * 1 / 5;
            } else {
                r_height = height * 1 / 4;
            }
        }
        // Outer margins are 1/40 of the region on each side; the fit box below subtracts them
        // again, so text sits inside a double margin.
        int gap_left_right = r_width / 40;
        int gap_top_bottom = r_height / 40;
        int s_width = r_width - gap_left_right - gap_left_right;
        int s_height = r_height - gap_top_bottom - gap_top_bottom;
        // Text is drawn only when Counter.count equals GpsMapCameraConstants.SECONDARY_CODE and an
        // address is present; otherwise the band keeps the background colour.
        if (GpsMapCameraConstants.SECONDARY_CODE == Counter.count && record.address != null) {
            final Paint paint = overlayPaints.fillPaint;
            for (int t = 0; t < 1; t++) {
                String text = null;
                if (t == 0) {
                    text = record.address.getAddressLine(0);
                } else if (t == 1) {
                    text = AddressUtils.getLocalityName(record.address);
                } else if (t == 2) {
                    text = AddressUtils.getAdminAreaName(record.address);
                } else if (t == 3) {
                    text = record.address.getCountryName();
                }
                if (text != null) {
                    int f_width = s_width - gap_left_right - gap_left_right;
                    int f_height = s_height - gap_top_bottom - gap_top_bottom;
                    fitText(text, paint, f_width, f_height, dimensions);
                    int line_x = gap_left_right + (s_width * 0) + gap_left_right;
                    // Vertical centre of row t; with the single row this is the middle of
                    // s_height.
                    int line_y = gap_top_bottom + (s_height * t) + s_height / 2;
                    final float descent = paint.descent();
                    final float ascent = paint.ascent();
                    // Ascent is negative and descent positive, so subtracting their average puts
                    // the middle of the glyph box on line_y. Example: ascent -20 and descent 5
                    // give baseline = line_y + 7 after truncating 7.5.
                    int baseline = (int) (line_y - (descent + ascent) / 2);
                    // Half the unused width of the fit box, added to line_x so the line is centred
                    // horizontally.
                    int key_width = (f_width - dimensions.padding) / 2;
                    line_x += key_width;
                    canvas.drawText(text, line_x, baseline, paint);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Draws a 3 x 3 table with grid lines. Column 0 holds a blank header with Latitude and
     * Longitude labels, column 1 holds the decimal values under Decimal, and column 2 holds
     * GeoMath's DMS strings under DMS. Layouts 1, 4 and 7 use the full height, or the top 4/5 when
     * compact. Layouts 2 and 5 use the area below the drawAddressSide band, and layout 8 uses the
     * right half. Each cell is fitted separately, so font sizes can differ between cells.
     */
    static void drawCoordinates(Canvas canvas, PhotoRecord record, final OverlayPaints overlayPaints,
                                final Dimensions dimensions, int layout, boolean compact) {
        canvas.save();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int r_width = 0;
        int r_height = 0;
        if (layout == 1) {
            canvas.translate(height, 0);
            r_width = width - height - height / 2;
            if (compact) {
                // Compact leaves the bottom fifth free for drawDateTime, which always draws in the
                // band from height * 4 / 5 down.
                r_height = height * 4 / 5;
            } else {
                r_height = height;
            }
        } else if (layout == 2) {
            if (compact) {
                // Starts under the 1/5 address band and takes 3/5, so address band, table and date
                // band add up to the full height; the non-compact branch uses 1/4 + 3/4 with no
                // date band.
                canvas.translate(height, height * 1 / 5);
                r_width = width - height - height / 2;
                r_height = height * 3 / 5;
            } else {
                canvas.translate(height, height * 1 / 4);
                r_width = width - height - height / 2;
                r_height = height * 3 / 4;
            }
        } else if (layout == 4) {
            canvas.translate(height, 0);
            r_width = width - height;
            if (compact) {
                r_height = height * 4 / 5;
            } else {
                r_height = height;
            }
        } else if (layout == 5) {
            if (compact) {
                canvas.translate(height, height * 1 / 5);
                r_width = width - height;
                r_height = height * 3 / 5;
            } else {
                canvas.translate(height, height * 1 / 4);
                r_width = width - height;
                r_height = height * 3 / 4;
            }
        } else if (layout == 7) {
            // Layout 7 has no map square, so the table starts at the left edge and spans the full
            // width.
            canvas.translate(0, 0);
            if (compact) {
                r_height = height * 4 / 5;
            } else {
                r_height = height;
            }
            r_width = width;
        } else if (layout == 8) {
            // Layout 8 puts the table in the right half; drawAddress fills the left half for the
            // same layout.
            r_width = width / 2;
            canvas.translate(r_width, 0);
            if (compact) {
                r_height = height * 4 / 5;
            } else {
                r_height = height;
            }
        }
        int gap_left_right = r_width / 40;
        int gap_top_bottom = r_height / 40;
        // Padding inside each cell is 1/120 of the region width, narrower than the 1/40 outer
        // margin.
        int r_width_gap = r_width / 120;
        int s_width = r_width - gap_left_right - gap_left_right;
        int s_height = r_height - gap_top_bottom - gap_top_bottom;
        // Each cell is a third of the inner area, using integer division. Example: s_width 700
        // gives d_width 233.
        int d_width = s_width / 3;
        int d_height = s_height / 3;
        if (GpsMapCameraConstants.SECONDARY_CODE == Counter.count) {
            Location location = record.location;
            if (location != null) {
                final Paint paint = overlayPaints.fillPaint;
                final double latitude = location.getLatitude();
                final double longitude = record.location.getLongitude();
                // 3x3 grid
                for (int i = 0; i <= 3; i++) {
                    // Four vertical lines (i = 0 to 3) bound the three columns; they use
                    // fillPaint, so they share the text colour.
                    float x = gap_left_right + (d_width * i);
                    float y1 = gap_top_bottom;
                    float y2 = gap_top_bottom + s_height;
                    canvas.drawLine(x, y1, x, y2, paint);
                }
                for (int i = 0; i <= 3; i++) {
                    float x1 = gap_left_right;
                    float x2 = gap_left_right + s_width;
                    float y = gap_top_bottom + (d_height * i);
                    canvas.drawLine(x1, y, x2, y, paint);
                }
                // Label column; the t = 0 cell stays empty because no text is assigned.
                for (int t = 0; t < 3; t++) {
                    String text = null;
                    if (t == 0) {
                    } else if (t == 1) {
                        text = " Latitude ";
                    } else if (t == 2) {
                        text = " Longitude ";
                    }
                    if (text != null) {
                        // The cell's fit box removes the cell padding on both sides and the
                        // region's vertical margin above and below.
                        int f_width = d_width - r_width_gap - r_width_gap;
                        int f_height = d_height - gap_top_bottom - gap_top_bottom;
                        fitText(text, paint, f_width, f_height, dimensions);
                        int line_x = gap_left_right + (d_width * 0) + r_width_gap;
                        int line_y = gap_top_bottom + (d_height * t) + d_height / 2;
                        final float descent = paint.descent();
                        final float ascent = paint.ascent();
                        int baseline = (int) (line_y - (descent + ascent) / 2);
                        int key_width = (f_width - dimensions.padding) / 2;
                        line_x += key_width;
                        canvas.drawText(text, line_x, baseline, paint);
                    }
                }
                for (int t = 0; t < 3; t++) {
                    String text = null;
                    if (t == 0) {
                        text = " Decimal ";
                    } else if (t == 1) {
                        // The latitude is rounded to 6 decimal places by GeoMath; the padding
                        // spaces count in measureText, so they slightly lower the fitted size.
                        text = " " + String.valueOf(GeoMath.round(latitude, 6)) + " ";
                    } else if (t == 2) {
                        text = " " + String.valueOf(GeoMath.round(longitude, 6)) + " ";
                    }
                    if (text != null) {
                        int f_width = d_width - r_width_gap - r_width_gap;
                        int f_height = d_height - gap_top_bottom - gap_top_bottom;
                        fitText(text, paint, f_width, f_height, dimensions);
                        // Column 1 starts one cell width in; the vertical centre per row follows
                        // the same rule as column 0.
                        int line_x = gap_left_right + (d_width * 1) + r_width_gap;
                        int line_y = gap_top_bottom + (d_height * t) + d_height / 2;
                        final float descent = paint.descent();
                        final float ascent = paint.ascent();
                        int baseline = (int) (line_y - (descent + ascent) / 2);
                        int key_width = (f_width - dimensions.padding) / 2;
                        line_x += key_width;
                        canvas.drawText(text, line_x, baseline, paint);
                    }
                }
                for (int t = 0; t < 3; t++) {
                    String text = null;
                    if (t == 0) {
                        // The extra spaces widen the measured header, which gives it a smaller
                        // fitted size than an unpadded word.
                        text = "   DMS   ";
                    } else if (t == 1) {
                        text = " " + GeoMath.formatLatitude(latitude) + " ";
                    } else if (t == 2) {
                        text = " " + GeoMath.formatLongitude(longitude) + " ";
                    }
                    if (text != null) {
                        int f_width = d_width - r_width_gap - r_width_gap;
                        int f_height = d_height - gap_top_bottom - gap_top_bottom;
                        fitText(text, paint, f_width, f_height, dimensions);
                        // Column 2 starts two cell widths in.
                        int line_x = gap_left_right + (d_width * 2) + r_width_gap;
                        int line_y = gap_top_bottom + (d_height * t) + d_height / 2;
                        final float descent = paint.descent();
                        final float ascent = paint.ascent();
                        int baseline = (int) (line_y - (descent + ascent) / 2);
                        int key_width = (f_width - dimensions.padding) / 2;
                        line_x += key_width;
                        canvas.drawText(text, line_x, baseline, paint);
                    }
                }
            }
        }
        canvas.restore();
    }

    /**
     * Runs the same two-pass search as fitText, then multiplies the chosen size by scale and
     * truncates it, so the Dimensions written afterwards describe the scaled size. Example: a
     * chosen size of 40 with scale 0.75 becomes 30; with scale below 1, a chosen size of 1 becomes
     * 0.
     */
    static void fitTextScaled(String text, Paint paint, float width, float height, Dimensions dimensions, float scale) {
        int left = 4;
        int right = 200;
        // largest size whose line spacing fits the height (8 if none does)
        int bestFitSize = 8;
        for (int i = left; i < right; i++) {
            paint.setTextSize(i);
            if (paint.getFontSpacing() > height) {
                break;
            }
            bestFitSize = i;
        }
        // shrink until the text fits the width, stopping at 1
        for (int i = bestFitSize; i > 0; i--) {
            bestFitSize = i;
            paint.setTextSize(i);
            float textWidth = paint.measureText(text);
            if (textWidth < width) {
                break;
            }
        }
        bestFitSize = (int) (bestFitSize * scale);
        paint.setTextSize(bestFitSize);
        dimensions.width = bestFitSize;
        dimensions.height = (int) paint.getFontSpacing();
        dimensions.padding = (int) paint.measureText(text);
    }

    /**
     * Draws record.bitmap at the strip's top-left corner, stretched to a height by height square
     * regardless of its aspect ratio, and recycles the scaled bitmap once it is drawn. Nothing is
     * drawn when the bitmap is null or already recycled.
     */
    static void drawMap(Canvas canvas, PhotoRecord record) {
        int height = canvas.getHeight();
        Bitmap bitmap = record.bitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            // Passing false for filter turns bilinear filtering off during scaling.
            bitmap = Bitmap.createScaledBitmap(record.bitmap, height, height, false);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, null);
                if (!bitmap.isRecycled()) bitmap.recycle();
            }
        }
    }

    /**
     * Draws a right-hand column height / 2 wide. Its top square shows settings.thumbnail scaled to
     * that size, and its bottom square shows the temperature in two rows, Celsius then Fahrenheit.
     * Nothing is drawn when record.settings is null. settings.temperature must parse with
     * Float.valueOf, or a NumberFormatException ends the call.
     */
    static void drawTemperature(Canvas canvas, PhotoRecord record,
                                final OverlayPaints overlayPaints, final Dimensions dimensions) {
        canvas.save();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (record.settings != null) {
            int rsize = height / 2;
            // Moves to the right edge; layouts 0 to 2, the only callers, stop their text regions
            // height / 2 short of it.
            canvas.translate(width - rsize, 0);
            Bitmap bitmap = record.settings.thumbnail;
            if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(record.settings.thumbnail, rsize, rsize, false);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    if (!bitmap.isRecycled()) bitmap.recycle();
                }
            }
            String text = null;

            if (record.settings.temperature != null) {
                // Translations add up, so this shifts a further rsize down into the lower square.
                canvas.translate(0, rsize);
                int r_width = rsize;
                int r_height = rsize;
                // Margins here are 1/10 of the square, with 1/40 inner padding.
                int gap_left_right = r_width / 10;
                int gap_top_bottom = r_height / 10;
                int r_width_gap = r_width / 40;
                int r_height_gap = r_height / 40;
                int s_width = r_width - gap_left_right - gap_left_right;
                int s_height = r_height - gap_top_bottom - gap_top_bottom;
                int d_width = s_width;
                int d_height = s_height / 2;
                final Paint paint = overlayPaints.fillPaint;
                // Converts to Fahrenheit with F = C * 9 / 5 + 32, rounded to the nearest integer.
                // Example: "25" gives 77, and "-3.5" gives 25.7, which rounds to 26.
                int convF = Math.round(Float.valueOf(record.settings.temperature) * 9 / 5 + 32);
                // The Celsius row shows the stored string as is, without rounding.
                String text_degreeC = record.settings.temperature + "\u00B0C";
                String text_degreeF = convF + "\u00B0F";
                // Two rows, each half of s_height; t = 0 gives Celsius on top and t = 1 gives
                // Fahrenheit below.
                for (int t = 0; t < 2; t++) {
                    if (t == 0) text = text_degreeC;
                    if (t == 1) text = text_degreeF;

                    int f_width = s_width - r_width_gap - r_width_gap;
                    int f_height = d_height - r_height_gap - r_height_gap;
                    fitText(text, paint, f_width, f_height, dimensions);
                    int line_x = gap_left_right + (d_width * 0) + r_width_gap;
                    int line_y = gap_top_bottom + (d_height * t) + d_height / 2;
                    final float descent = paint.descent();
                    final float ascent = paint.ascent();
                    int baseline = (int) (line_y - (descent + ascent) / 2);
                    int key_width = (f_width - dimensions.padding) / 2;
                    line_x += key_width;
                    canvas.drawText(text, line_x, baseline, paint);
                }
            }
        }
        canvas.restore();
    }

    static void drawAddress(Canvas canvas, PhotoRecord record, final OverlayPaints overlayPaints,
                            final Dimensions dimensions, int layout, boolean compact) {
        canvas.save();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int r_width = 0;
        int r_height = 0;
        if (layout == 0) {
            canvas.translate(height, 0);
            r_width = width - height - height / 2;
            if (compact) {
                r_height = height * 4 / 5;
            } else {
                r_height = height;
            }
        } else if (layout == 3) {
            canvas.translate(height, 0);
            r_width = width - height;
            if (compact) {
                r_height = height * 4 / 5;
            } else {
                r_height = height;
            }
        } else if (layout == 6) {
            canvas.translate(0, 0);
            if (compact) {
                r_height = height * 4 / 5;
            } else {
                r_height = height;
            }
            r_width = width;
        } else if (layout == 8) {
            canvas.translate(0, 0);
            r_width = width / 2;
            if (compact) {
                r_height = height * 4 / 5;
            } else {
                r_height = height;
            }
        }

        int gap_left_right = r_width / 40;
        int gap_top_bottom = r_height / 40;
        int s_width = r_width - gap_left_right - gap_left_right;
        int s_height = r_height - gap_top_bottom - gap_top_bottom;
        int d_width = s_width;
        // Each row is a quarter of the inner height.
        int d_height = s_height / 4;
        if (GpsMapCameraConstants.SECONDARY_CODE == Counter.count && record.address != null) {
            final Paint paint = overlayPaints.fillPaint;
            for (int t = 0; t < 4; t++) {
                String text = null;
                if (t == 0) {
                    text = record.address.getAddressLine(0);
                } else if (t == 1) {
                    text = AddressUtils.getLocalityName(record.address);
                } else if (t == 2) {
                    text = AddressUtils.getAdminAreaName(record.address);
                } else if (t == 3) {
                    text = record.address.getCountryName();
                }
                if (text != null) {
                    int f_width = s_width - gap_left_right - gap_left_right;
                    // Each row's fit box again subtracts the region's vertical margin. Example:
                    // r_height 300 gives gap 7, s_height 286, d_height 71 and f_height 57.
                    int f_height = d_height - gap_top_bottom - gap_top_bottom;
                    fitText(text, paint, f_width, f_height, dimensions);
                    // line_x starts two outer margins in, the same inset the fit box width
                    // removes.
                    int line_x = gap_left_right + (d_width * 0) + gap_left_right;
                    int line_y = gap_top_bottom + (d_height * t) + d_height / 2;
                    final float descent = paint.descent();
                    final float ascent = paint.ascent();
                    int baseline = (int) (line_y - (descent + ascent) / 2);
                    int key_width = (f_width - dimensions.padding) / 2;
                    line_x += key_width;
                    canvas.drawText(text, line_x, baseline, paint);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Draws one line of date and time in the bottom fifth of the strip. The time is read from the
     * system clock when this runs; the record argument is not read. Layouts 0 to 2, 3 to 5 and 6
     * to 8 differ in left offset and width, and they scale the fitted size by 0.9, 0.8 and 0.75 in
     * that order.
     */
    static void drawDateTime(Canvas canvas, PhotoRecord record, final OverlayPaints overlayPaints, final Dimensions dimensions,
                             int layout, boolean showWeekday, boolean use24Hour) {
        canvas.save();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int r_width = 0;
        int r_height = 0;
        float scale = 1;
        if (layout == 0 || layout == 1 || layout == 2) {
            canvas.translate(height, height * 4 / 5);
            r_width = width - height - height / 2;
            r_height = height * 1 / 5;
            scale = (float) 0.9;
        } else if (layout == 3 || layout == 4 || layout == 5) {
            canvas.translate(height, height * 4 / 5);
            r_width = width - height;
            r_height = height * 1 / 5;
            scale = (float) 0.8;
        } else if (layout == 6 | layout == 7 || layout == 8) {
            canvas.translate(0, height * 4 / 5);
            r_width = width;
            r_height = height * 1 / 5;
            scale = (float) 0.75;
        }
        int gap_left_right = r_width / 40;
        // The vertical margin is 1/10 of the band, wider than the 1/40 the other regions use.
        int gap_top_bottom = r_height / 10;
        int r_height_gap = r_height / 40;
        int s_width = r_width - gap_left_right - gap_left_right;
        int s_height = r_height - gap_top_bottom - gap_top_bottom;
        int d_width = s_width;
        int d_height = s_height;
        if (GpsMapCameraConstants.SECONDARY_CODE == Counter.count) {
            final Paint paint = overlayPaints.fillPaint;
            final long currentTimeMillis = System.currentTimeMillis();
            final Date now = new Date(currentTimeMillis);
            CharSequence format_date;
            if (showWeekday) {
                // Android DateFormat pattern: E adds the short weekday in parentheses, and the
                // three trailing spaces separate the date from the time.
                format_date = DateFormat.format("yyyy-MM-dd(E)   ", now.getTime());
            } else {
                format_date = DateFormat.format("yyyy-MM-dd   ", now.getTime());
            }
            CharSequence format_time;
            if (use24Hour) {
                format_time = DateFormat.format("kk:mm", now.getTime());
            } else {
                // 12-hour clock with the AM/PM marker in parentheses.
                format_time = DateFormat.format("hh:mm(aa)", now.getTime());
            }
            String text = format_date.toString() + format_time.toString();
            if (text != null) {
                int f_width = s_width - gap_left_right - gap_left_right;
                int f_height = s_height - r_height_gap - r_height_gap;
                // The scaled fit shrinks the text below the largest size that fits, so it sits
                // inside the band with room to spare.
                fitTextScaled(text, paint, f_width, f_height, dimensions, scale);
                int line_x = gap_left_right + (d_width * 0) + gap_left_right;
                // With a single row, the vertical centre is the middle of s_height, offset by the
                // top margin.
                int line_y = gap_top_bottom + (d_height * 0) + s_height / 2;
                final float descent = paint.descent();
                final float ascent = paint.ascent();
                int baseline = (int) (line_y - (descent + ascent) / 2);
                int key_width = (f_width - dimensions.padding) / 2;
                line_x += key_width;
                canvas.drawText(text, line_x, baseline, paint);
            }
        }
        canvas.restore();
    }

    /**
     * Draws the full overlay strip onto canvas. The record flag and the EXIF orientation together
     * choose which canvas dimension the strip spans and which edge it is placed on. The strip
     * height is always a third of the canvas's shorter side. overlayPaints.fillPaint's colour and
     * overlayPaints.dimensions are changed during the call.
     */
    public static void renderOverlay(boolean record, Canvas canvas,
                                     final OverlayPaints overlayPaints,
                                     PhotoRecord photoRecord,
                                     int orientation,
                                     OverlayInfo overlayInfo
    ) {
        int srcw;
        int srch;
        int dstw;
        int dsth;
        if (record) {
            srcw = canvas.getWidth();
            srch = canvas.getHeight();
        } else {
            srcw = canvas.getWidth();
            srch = canvas.getHeight();
        }

        // Shorter side of the canvas; the strip height is a third of it. Example: a 4000 x 3000
        // canvas gives dsth = 1000.
        int min = srcw;

        if (min > srch) min = srch;
        if (record) {
            // For rotated orientations the strip spans the canvas height, because the placement
            // below turns it to lie along a vertical edge.
            if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                dstw = srcw;
                dsth = min / 3;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                dstw = srch;
                dsth = min / 3;
            } else {
                dstw = srcw;
                dsth = min / 3;
            }
        } else {
            // With record false, the mapping is swapped: normal and 180 span the height, to match
            // the placement below, which rotates 90 and 270 for those cases.
            if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                dstw = srch;
                dsth = min / 3;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                dstw = srcw;
                dsth = min / 3;
            } else {
                dstw = srcw;
                dsth = min / 3;
            }
        }

        // A new bitmap is created on each call; ARGB_8888 keeps the background alpha so it blends
        // when drawn.
        Bitmap textCanvasBmp = Bitmap.createBitmap(dstw, dsth, Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textCanvasBmp);

        int color = overlayInfo.backgroundColor;
        // Keeps only the RGB channels of backgroundColor; its alpha is replaced by
        // backgroundAlpha, read as a percentage. Example: 50 becomes 50 * 255 / 100 = 127.
        int red = (color & 0x00ff0000) >> 16;
        int green = (color & 0x0000ff00) >> 8;
        int blue = (color & 0x000000ff) >> 0;
        color = Color.argb(overlayInfo.backgroundAlpha * 255 / 100, red, green, blue);

        textCanvas.drawColor(color);

        // One Dimensions object is shared by every helper and overwritten by each fit.
        Dimensions dimensions = overlayPaints.dimensions;
        int layout = overlayInfo.layout;
        // Layouts 0 to 2 draw the map, text and temperature column, and layouts 3 to 5 draw the
        // map and text only. Layouts 6 and 7 have no map, and layout 8 puts the address and
        // coordinates side by side. Any other value leaves only the background.
        if (layout == 0) {
            if (overlayInfo.showPhotoLayout0) {
                // The map is drawn first, so text drawn afterwards lies on top if regions overlap.
                OverlayRenderer.drawMap(textCanvas, photoRecord);
            }
            if (overlayInfo.showAddressLayout0) {
                overlayPaints.fillPaint.setColor(overlayInfo.addressColor);
                OverlayRenderer.drawAddress(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.compact);
            }
            if (overlayInfo.showTemperatureLayout0) {
                overlayPaints.fillPaint.setColor(overlayInfo.temperatureColor);
                OverlayRenderer.drawTemperature(textCanvas, photoRecord, overlayPaints, dimensions);
            }
            // Date-time is drawn only in compact mode, because only then do the text helpers leave
            // the bottom fifth free.
            if (overlayInfo.compact) {
                overlayPaints.fillPaint.setColor(overlayInfo.dateColor);
                OverlayRenderer.drawDateTime(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.showWeekday, overlayInfo.use24Hour);
            }
        } else if (layout == 1) {
            if (overlayInfo.showPhotoLayout1) {
                OverlayRenderer.drawMap(textCanvas, photoRecord);
            }
            if (overlayInfo.showCoordinatesLayout1) {
                overlayPaints.fillPaint.setColor(overlayInfo.coordinatesColor);
                OverlayRenderer.drawCoordinates(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.compact);
            }
            if (overlayInfo.showTemperatureLayout1) {
                overlayPaints.fillPaint.setColor(overlayInfo.temperatureColor);
                OverlayRenderer.drawTemperature(textCanvas, photoRecord, overlayPaints, dimensions);
            }
            if (overlayInfo.compact) {
                overlayPaints.fillPaint.setColor(overlayInfo.dateColor);
                OverlayRenderer.drawDateTime(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.showWeekday, overlayInfo.use24Hour);
            }
        } else if (layout == 2) {
            if (overlayInfo.showPhotoLayout2) {
                OverlayRenderer.drawMap(textCanvas, photoRecord);
            }
            if (overlayInfo.showAddressCoordinatesLayout2) {
                overlayPaints.fillPaint.setColor(overlayInfo.addressColor);
                // Address band, then table, each drawn right after fillPaint is set to its own
                // colour.
                OverlayRenderer.drawAddressSide(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.compact);
                overlayPaints.fillPaint.setColor(overlayInfo.coordinatesColor);
                OverlayRenderer.drawCoordinates(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.compact);
            }
            if (overlayInfo.showTemperatureLayout2) {
                overlayPaints.fillPaint.setColor(overlayInfo.temperatureColor);
                OverlayRenderer.drawTemperature(textCanvas, photoRecord, overlayPaints, dimensions);
            }
            if (overlayInfo.compact) {
                overlayPaints.fillPaint.setColor(overlayInfo.dateColor);
                OverlayRenderer.drawDateTime(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.showWeekday, overlayInfo.use24Hour);
            }
        } else if (layout == 3) {
            if (overlayInfo.showPhotoLayout3) {
                OverlayRenderer.drawMap(textCanvas, photoRecord);
            }
            if (overlayInfo.showAddressLayout3) {
                overlayPaints.fillPaint.setColor(overlayInfo.addressColor);
                OverlayRenderer.drawAddress(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.compact);
            }
            if (overlayInfo.compact) {
                overlayPaints.fillPaint.setColor(overlayInfo.dateColor);
                OverlayRenderer.drawDateTime(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.showWeekday, overlayInfo.use24Hour);
            }
        } else if (layout == 4) {
            if (overlayInfo.showPhotoLayout4) {
                OverlayRenderer.drawMap(textCanvas, photoRecord);
            }
            if (overlayInfo.showCoordinatesLayout4) {
                overlayPaints.fillPaint.setColor(overlayInfo.coordinatesColor);
                OverlayRenderer.drawCoordinates(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.compact);
            }
            if (overlayInfo.compact) {
                overlayPaints.fillPaint.setColor(overlayInfo.dateColor);
                OverlayRenderer.drawDateTime(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.showWeekday, overlayInfo.use24Hour);
            }
        } else if (layout == 5) {
            if (overlayInfo.showPhotoLayout5) {
                OverlayRenderer.drawMap(textCanvas, photoRecord);
            }
            if (overlayInfo.showAddressCoordinatesLayout5) {
                overlayPaints.fillPaint.setColor(overlayInfo.addressColor);
                OverlayRenderer.drawAddressSide(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.compact);
                overlayPaints.fillPaint.setColor(overlayInfo.coordinatesColor);
                OverlayRenderer.drawCoordinates(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.compact);
            }
            if (overlayInfo.compact) {
                overlayPaints.fillPaint.setColor(overlayInfo.dateColor);
                OverlayRenderer.drawDateTime(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.showWeekday, overlayInfo.use24Hour);
            }
        } else if (layout == 6) {
            if (overlayInfo.showAddressLayout6) {
                overlayPaints.fillPaint.setColor(overlayInfo.addressColor);
                OverlayRenderer.drawAddress(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.compact);
            }
            if (overlayInfo.compact) {
                overlayPaints.fillPaint.setColor(overlayInfo.dateColor);
                OverlayRenderer.drawDateTime(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.showWeekday, overlayInfo.use24Hour);
            }
        } else if (layout == 7) {
            if (overlayInfo.showCoordinatesLayout7) {
                overlayPaints.fillPaint.setColor(overlayInfo.coordinatesColor);
                OverlayRenderer.drawCoordinates(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.compact);
            }
            if (overlayInfo.compact) {
                overlayPaints.fillPaint.setColor(overlayInfo.dateColor);
                OverlayRenderer.drawDateTime(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.showWeekday, overlayInfo.use24Hour);
            }
        } else if (layout == 8) {
            if (overlayInfo.showAddressLayout8) {
                overlayPaints.fillPaint.setColor(overlayInfo.addressColor);
                OverlayRenderer.drawAddress(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.compact);
            }
            if (overlayInfo.showCoordinatesLayout8) {
                overlayPaints.fillPaint.setColor(overlayInfo.coordinatesColor);
                OverlayRenderer.drawCoordinates(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.compact);
            }
            if (overlayInfo.compact) {
                overlayPaints.fillPaint.setColor(overlayInfo.dateColor);
                OverlayRenderer.drawDateTime(textCanvas, photoRecord, overlayPaints, dimensions, overlayInfo.layout, overlayInfo.showWeekday, overlayInfo.use24Hour);
            }
        }
        // Saved so the rotate and translate below are undone by the restore at the end.
        canvas.save();

        // place the overlay strip along the bottom edge for the given orientation
        if (record) {
            if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                canvas.rotate(0, 0, 0);
                canvas.translate(0, srch - dsth);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                // After rotating 90 degrees and translating by -dsth, strip point (x, y) lands at
                // canvas (dsth - y, x), so the strip lies along the left edge, running downward.
                canvas.rotate(90, 0, 0);
                canvas.translate(0, -dsth);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                // Strip point (x, y) lands at (srcw - x, dsth - y): the strip lies along the top
                // edge, turned upside down.
                canvas.rotate(180, 0, 0);
                canvas.translate(-srcw, -dsth);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                // Strip point (x, y) lands at (srcw - dsth + y, srch - x): the strip lies along
                // the right edge, with x = 0 at the bottom.
                canvas.rotate(270, 0, 0);
                canvas.translate(-srch, srcw - dsth);
            } else {
                canvas.rotate(0, 0, 0);
                canvas.translate(0, srch - dsth);
            }
        } else {
            if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                // The same left-edge placement as record with ROTATE_270.
                canvas.rotate(90, 0, 0);
                canvas.translate(0, -dsth);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                canvas.rotate(180, 0, 0);
                canvas.translate(-srcw, -dsth);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                canvas.rotate(270, 0, 0);
                canvas.translate(-srch, srcw - dsth);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                canvas.rotate(0, 0, 0);
                canvas.translate(0, srch - dsth);
            } else {
                canvas.rotate(0, 0, 0);
                canvas.translate(0, srch - dsth);
            }
        }
        // overlayAlpha is a percentage mapped to 0 to 255; this alpha applies to the whole strip
        // bitmap and stays set on strokePaint after the call.
        overlayPaints.strokePaint.setAlpha(overlayInfo.overlayAlpha * 255 / 100);
        canvas.drawBitmap(textCanvasBmp, 0, 0, overlayPaints.strokePaint);
        // Restores the caller's canvas matrix.
        canvas.restore();
    }
}
