/*
 * Applies an EXIF orientation code to the activity's views by setting their rotation and, for two
 * panel layouts, by swapping width and height. Each method reads its views straight from
 * MainActivity fields, so setActivity must be called first. Every rotating method uses the same
 * table: ORIENTATION_NORMAL gives 90 degrees, ROTATE_270 gives 180, ROTATE_180 gives 270 and
 * ROTATE_90 gives 0. Any other code leaves the views unchanged. Below Honeycomb (API 11), where
 * View.setRotation does not exist, all rotation work is skipped.
 */
package com.calletor.gpsmapcamera.rotation;

import android.annotation.SuppressLint;
import android.support.media.ExifInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calletor.gpsmapcamera.activity.MainActivity;

public class ViewRotator {
    MainActivity activity;

    public void setActivity(MainActivity a) {
        activity = a;
    }

    /**
     * Calls invalidate on the focus view's overlay, which requests that it be redrawn.
     */
    @SuppressLint("NewApi")
    public void invalidatePreview(int rotation) {
        activity.focusView.overlay.invalidate();
    }

    /**
     * All three buttons get one shared angle; for example, ROTATE_180 turns each button to 270
     * degrees.
     */
    @SuppressLint("NewApi")
    public void rotateButtons(int rotation) {
        if (activity.sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (rotation == ExifInterface.ORIENTATION_NORMAL) {
                activity.firstButton.setRotation(90);
                activity.secondButton.setRotation(90);
                activity.thirdButton.setRotation(90);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                activity.firstButton.setRotation(180);
                activity.secondButton.setRotation(180);
                activity.thirdButton.setRotation(180);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                activity.firstButton.setRotation(270);
                activity.secondButton.setRotation(270);
                activity.thirdButton.setRotation(270);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                activity.firstButton.setRotation(0);
                activity.secondButton.setRotation(0);
                activity.thirdButton.setRotation(0);
            }
        }
    }

    /**
     * Rotates the location tracker's top window using the same angle table as the buttons.
     */
    @SuppressLint("NewApi")
    public void rotateOverlay(int rotation) {
        if (activity.sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // The top window is rotated only while a location alert dialog exists.
            if (activity.locationTracker.alertDialog != null) {
                if (rotation == ExifInterface.ORIENTATION_NORMAL) {
                    activity.locationTracker.topWindow.setRotation(90);
                } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                    activity.locationTracker.topWindow.setRotation(180);
                } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                    activity.locationTracker.topWindow.setRotation(270);
                } else if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                    activity.locationTracker.topWindow.setRotation(0);
                }
            }
        }
    }

    /**
     * Rotates only the focus view's zoomIndicator, using the shared angle table.
     */
    @SuppressLint("NewApi")
    public void rotateLevelView(int rotation) {
        if (activity.sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (rotation == ExifInterface.ORIENTATION_NORMAL) {
                activity.focusView.zoomIndicator.setRotation(90);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                activity.focusView.zoomIndicator.setRotation(180);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                activity.focusView.zoomIndicator.setRotation(270);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                activity.focusView.zoomIndicator.setRotation(0);
            }
        }
    }

    /**
     * Rotates the first panel's menuLayout and the second panel's container, then swaps their
     * layout width and height where the new angle needs it.
     */
    @SuppressLint("NewApi")
    public void rotateAndResizeLayouts(int rotation) {
        if (activity.sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (rotation == ExifInterface.ORIENTATION_NORMAL) {
                // Each view is null-checked on its own, so a missing view is skipped without
                // affecting the other.
                LinearLayout layout1 = activity.firstPanel.menuLayout;
                if (layout1 != null)
                    activity.firstPanel.menuLayout.setRotation(90);
                LinearLayout layout2 = activity.secondPanel.container;
                if (layout2 != null)
                    activity.secondPanel.container.setRotation(90);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                LinearLayout layout1 = activity.firstPanel.menuLayout;
                if (layout1 != null)
                    activity.firstPanel.menuLayout.setRotation(180);
                LinearLayout layout2 = activity.secondPanel.container;
                if (layout2 != null)
                    activity.secondPanel.container.setRotation(180);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                LinearLayout layout1 = activity.firstPanel.menuLayout;
                if (layout1 != null)
                    activity.firstPanel.menuLayout.setRotation(270);
                LinearLayout layout2 = activity.secondPanel.container;
                if (layout2 != null)
                    activity.secondPanel.container.setRotation(270);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                LinearLayout layout1 = activity.firstPanel.menuLayout;
                if (layout1 != null)
                    activity.firstPanel.menuLayout.setRotation(0);
                LinearLayout layout2 = activity.secondPanel.container;
                if (layout2 != null)
                    activity.secondPanel.container.setRotation(0);
            }

            // Swap width and height so the layouts fit the new orientation
            if (rotation == ExifInterface.ORIENTATION_NORMAL || rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                // NORMAL and ROTATE_180 turn the views by 90 or 270 degrees, so each layout must
                // end wider than tall. For example, 300 by 600 becomes 600 by 300, while 600 by
                // 300 already fits and is left alone. Equal sides also take the swap branch, which
                // leaves the size unchanged.
                if (activity.firstPanel.menuLayout != null) {
                    // The cast requires the view's parent to be a FrameLayout; with any other
                    // parent type it throws ClassCastException.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.firstPanel.menuLayout.getLayoutParams();
                    if (params.width <= params.height) {
                        int temp = params.width;
                        params.width = params.height;
                        params.height = temp;
                        // The panel's layoutWidth and layoutHeight are kept equal to the params,
                        // and they change only when a swap actually happens.
                        activity.firstPanel.layoutWidth = params.width;
                        activity.firstPanel.layoutHeight = params.height;
                        // Setting the params again is what requests a new layout pass; changing
                        // the fields in place alone does not.
                        activity.firstPanel.menuLayout.setLayoutParams(params);
                    }
                }
                if (activity.secondPanel.container != null) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.secondPanel.container.getLayoutParams();
                    if (params.width <= params.height) {
                        int temp = params.width;
                        params.width = params.height;
                        params.height = temp;
                        activity.secondPanel.layoutWidth = params.width;
                        activity.secondPanel.layoutHeight = params.height;
                        activity.secondPanel.container.setLayoutParams(params);
                    }
                }
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270 || rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                // ROTATE_270 and ROTATE_90 give 180 or 0 degrees, so each layout must end no wider
                // than tall. For example, 600 by 300 becomes 300 by 600. Each branch swaps only
                // when the shape is wrong, so calling again with the same code changes nothing.
                if (activity.firstPanel.menuLayout != null) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.firstPanel.menuLayout.getLayoutParams();
                    if (params.width > params.height) {
                        int temp = params.width;
                        params.width = params.height;
                        params.height = temp;
                        activity.firstPanel.layoutWidth = params.width;
                        activity.firstPanel.layoutHeight = params.height;
                        activity.firstPanel.menuLayout.setLayoutParams(params);
                    }
                }
                if (activity.secondPanel.container != null) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.secondPanel.container.getLayoutParams();
                    if (params.width > params.height) {
                        int temp = params.width;
                        params.width = params.height;
                        params.height = temp;
                        activity.secondPanel.layoutWidth = params.width;
                        activity.secondPanel.layoutHeight = params.height;
                        activity.secondPanel.container.setLayoutParams(params);
                    }
                }
            }

        }
    }
}
