/*
 * Shows the images of the folder named by the "folder_path" extra, queried from MediaStore by a
 * CursorLoader, in a full-screen ViewPager and a thumbnail grid fragment that stay on one photo
 * through viewState.currentIndex and currentPath. reloadPhotos starts the loader only while a
 * pending flag is set. onLoadFinished then runs PhotoLoadTask to rebuild allPhotos, find the shown
 * photo again and swap the list into both views. Editing copies the photo out and starts an
 * external EDIT activity. On return, onResume calls handleEditorReturn, which finds the edited
 * file and hands it to finishEdit to become a GPS-tagged JPEG that is scanned and reloaded.
 * ShareTask builds the send intent off the main thread.
 */
package com.calletor.gpsmapcamera.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calletor.gpsmapcamera.GpsMapCameraConstants;
import com.calletor.gpsmapcamera.activity.model.EmptyRecord;
import com.calletor.gpsmapcamera.activity.model.Record;
import com.calletor.gpsmapcamera.activity.model.ValueHolder;
import com.calletor.gpsmapcamera.exif.ExifGpsCopier;
import com.calletor.gpsmapcamera.exif.ExifInfo;
import com.calletor.gpsmapcamera.exif.ExifReader;
import com.calletor.gpsmapcamera.exif.MapLinks;
import com.calletor.gpsmapcamera.fragment.PhotoPageFragment;
import com.calletor.gpsmapcamera.fragment.PhotoRecycleFragment;
import com.calletor.gpsmapcamera.observer.ChangeObserver;
import com.calletor.gpsmapcamera.storage.FileUriHelper;
import com.calletor.gpsmapcamera.storage.SharedFileManager;
import com.calletor.gpsmapcamera.task.CopyAndScanTask;
import com.calletor.gpsmapcamera.task.PhotoLoadTask;
import com.calletor.gpsmapcamera.util.AlertUtils;
import com.calletor.gpsmapcamera.util.ButtonUtils;
import com.calletor.gpsmapcamera.util.FileEntry;
import com.calletor.gpsmapcamera.util.FileUtils;
import com.calletor.gpsmapcamera.util.MediaQuery;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoViewerActivity extends FragmentActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set by a media change, a confirmed delete and a finished edit. It starts true so the first
     * onResume loads. reloadPhotos runs only while this, pendingReload or pendingRefresh is true,
     * and it clears all three.
     */
    boolean pendingUpdate;
    /**
     * Folder whose MediaStore bucket is listed. It is also the destination for edited files
     * brought back by handleEditorReturn, moveFileTo and the copy/move dialog, and the folder for
     * saveAsJpeg's temporary file.
     */
    String folderPath;
    /**
     * Span count of the thumbnail grid, 1, 2 or 3. The row button cycles 1 to 2 to 3 to 1. The
     * value is read from and saved to the viewer preferences under "number_row", defaulting to 1.
     */
    public int rowMode;
    /**
     * Path of the photo last handed to the editor; its GPS tags are read into photoTagWriter
     * before the edit.
     */
    String selectedPath;
    /**
     * Path of the photo on screen, or empty when none. syncCurrentPosition uses it to land on the
     * same photo after the list is rebuilt, and the detail, map and street view menu items act on
     * it.
     */
    public String currentPath;
    FileUriHelper fileUriProvider;
    /**
     * Copies the photo to a shareable location for the editor. It reports that copy's path and
     * modification time, which handleEditorReturn compares with lastEditorLaunchTime.
     */
    SharedFileManager editorLauncher;
    /**
     * Seconds since the epoch at the last editor launch. It is saved to preferences before
     * launching and reread in onResume, so it is still known if the activity was recreated while
     * the editor ran.
     */
    long lastEditorLaunchTime;
    Handler handler;
    /**
     * Holds GPS tags read from the photo before editing; finishEdit writes them into the edited
     * file. Null until the first edit.
     */
    ExifGpsCopier photoTagWriter;
    SharedPreferences prefs;
    /**
     * Null whenever not registered; registerMediaObserver and unregisterMediaObserver use that as
     * the registered flag.
     */
    ChangeObserver mediaObserver;
    PhotoRecycleFragment photoListFragment;
    /**
     * List shown by the pager and grid, indexed by currentIndex and by the keys of selectedPhotos.
     * After a load it is the same instance as allPhotos.
     */
    public ArrayList<Record> photos;
    /**
     * Rebuilt as a new list from each cursor while photos still backs the views; the finish
     * callback of PhotoLoadTask then makes photos point at it.
     */
    public ArrayList<Record> allPhotos;
    boolean loaderStarted;
    boolean photosLoaded;
    /**
     * Positions in photos that are selected. The values are fresh EmptyRecord objects, and only
     * the keys and the size are read here. Positions would not match a changed list, so
     * reloadPhotos clears the map.
     */
    public final HashMap<Integer, EmptyRecord> selectedPhotos;
    /**
     * syncCurrentPosition sets currentIndex to -1 only for an empty list. selectionMode switches
     * the bars between single-photo and multi-select actions.
     */
    public ValueHolder viewState;
    public PagerAdapter pagerAdapter;
    public ViewPager photoPager;
    /**
     * Page fragments the pager has created and not yet destroyed, keyed by position, so
     * onPageSelected can start loading a page's image.
     */
    private Map<Integer, PhotoPageFragment> pageFragments;
    /**
     * Set by onActivityResult for the editor request; onResume consumes it to run
     * handleEditorReturn instead of a plain reload.
     */
    Boolean returnedFromEditor;
    CheckBox selectAllCheckBox;
    Button rowButton;
    Button editButton;
    Button shareButton;
    Button deleteButton;
    Button optionButton;
    /**
     * Flipped at the start of hideBars and showBars, before their animations end.
     */
    public boolean barsVisible;
    RelativeLayout layoutTopBar;
    LinearLayout layoutBottomBar;
    RelativeLayout progressLayout;
    boolean pendingReload;
    boolean pendingRefresh;
    /**
     * True while the delete scan from startScan runs; onResume skips reloading meanwhile.
     */
    Boolean scanning;
    PhotoScanTask.ScanCallback scanCallback;

    /**
     * Starts with empty lists, no selection, bars shown and pendingUpdate true, so the first
     * onResume with permissions granted queries MediaStore.
     */
    public PhotoViewerActivity() {
        this.returnedFromEditor = Boolean.valueOf(false);
        this.scanning = Boolean.valueOf(false);
        this.folderPath = "";
        this.barsVisible = true;
        this.allPhotos = new ArrayList();
        this.photos = new ArrayList();
        this.selectedPhotos = new HashMap();
        this.viewState = new ValueHolder();
        this.currentPath = "";
        this.scanning = Boolean.valueOf(false);
        this.returnedFromEditor = Boolean.valueOf(false);
        this.editorLauncher = new SharedFileManager();
        this.fileUriProvider = new FileUriHelper();
        this.handler = new Handler();
        new PhotoViewerActivity.ActivityHandler(this);
        this.pageFragments = new HashMap();
        this.pendingReload = false;
        this.pendingRefresh = false;
        this.pendingUpdate = true;
        this.loaderStarted = false;
        this.photosLoaded = false;
        this.mediaObserver = null;
        // Called when PhotoScanTask ends. The reload goes through because confirmDelete sets
        // pendingUpdate before calling startScan.
        this.scanCallback = new PhotoScanTask.ScanCallback() {
            @Override
            public void onScanFinished() {
                PhotoViewerActivity.this.scanning = Boolean.valueOf(false);
                PhotoViewerActivity.this.reloadPhotos();
            }
        };
    }

    /**
     * Looks up the bars and buttons, sets the row button icon from rowMode and wires each button.
     * rowMode must already be loaded when this runs.
     */
    private void initViews() {
        this.layoutTopBar = (RelativeLayout) this.findViewById(com.calletor.gpsmapcamera.R.id.layout_top_bar);
        this.layoutBottomBar = (LinearLayout) this.findViewById(com.calletor.gpsmapcamera.R.id.recycleview_container);
        this.rowButton = (Button) this.findViewById(com.calletor.gpsmapcamera.R.id.btn_number_row);
        this.selectAllCheckBox = (CheckBox) this.findViewById(com.calletor.gpsmapcamera.R.id.cb_toggle_select_all);
        float scale = this.getResources().getDisplayMetrics().density;
        // Adds 10 dp of left padding, turned into pixels as 10 × density rounded by +0.5. At
        // density 2.75 that is 27.5 + 0.5 = 28.0, so 28 px.
        this.selectAllCheckBox.setPadding(this.selectAllCheckBox.getPaddingLeft() + (int) (10.0F * scale + 0.5F), this.selectAllCheckBox.getPaddingTop(), this.selectAllCheckBox.getPaddingRight(), this.selectAllCheckBox.getPaddingBottom());
        this.editButton = (Button) this.findViewById(com.calletor.gpsmapcamera.R.id.btn_edit);
        this.shareButton = (Button) this.findViewById(com.calletor.gpsmapcamera.R.id.btn_share);
        this.deleteButton = (Button) this.findViewById(com.calletor.gpsmapcamera.R.id.btn_delete);
        this.optionButton = (Button) this.findViewById(com.calletor.gpsmapcamera.R.id.btn_option);
        this.progressLayout = (RelativeLayout) this.findViewById(com.calletor.gpsmapcamera.R.id.progressBar);
        // The icon shows the layout the next tap switches to. Mode 3 shows the one-row icon, mode
        // 2 the three-row icon and mode 1 the two-row icon.
        if(this.rowMode == 3) {
            ButtonUtils.setBackground(this.rowButton, this.getResources().getDrawable(com.calletor.gpsmapcamera.R.drawable.selector_btn_photoview_1row));
        } else if(this.rowMode == 2) {
            ButtonUtils.setBackground(this.rowButton, this.getResources().getDrawable(com.calletor.gpsmapcamera.R.drawable.selector_btn_photoview_3row));
        } else {
            ButtonUtils.setBackground(this.rowButton, this.getResources().getDrawable(com.calletor.gpsmapcamera.R.drawable.selector_btn_photoview_2row));
        }

        this.rowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the grid is dragging or settling, so the span count
                // changes only on a list at rest.
                if(!(PhotoViewerActivity.this.photoListFragment.recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)) {
                    if(PhotoViewerActivity.this.rowMode == 3) {
                        PhotoViewerActivity.this.rowMode = 1;
                    } else if(PhotoViewerActivity.this.rowMode == 2) {
                        PhotoViewerActivity.this.rowMode = 3;
                    } else {
                        PhotoViewerActivity.this.rowMode = 2;
                    }

                    PhotoViewerActivity.this.photoListFragment.setSpanCount(PhotoViewerActivity.this.rowMode);
                    // Posted to run after this click is handled, so the scroll to the shown photo
                    // applies to the grid with its new span count.
                    PhotoViewerActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PhotoViewerActivity.this.photoListFragment.recyclerView.scrollToPosition(PhotoViewerActivity.this.getCurrentIndex().intValue());
                        }
                    });
                    if(PhotoViewerActivity.this.rowMode == 3) {
                        ButtonUtils.setBackground(PhotoViewerActivity.this.rowButton, PhotoViewerActivity.this.getResources().getDrawable(com.calletor.gpsmapcamera.R.drawable.selector_btn_photoview_1row));
                    } else if(PhotoViewerActivity.this.rowMode == 2) {
                        ButtonUtils.setBackground(PhotoViewerActivity.this.rowButton, PhotoViewerActivity.this.getResources().getDrawable(com.calletor.gpsmapcamera.R.drawable.selector_btn_photoview_3row));
                    } else {
                        ButtonUtils.setBackground(PhotoViewerActivity.this.rowButton, PhotoViewerActivity.this.getResources().getDrawable(com.calletor.gpsmapcamera.R.drawable.selector_btn_photoview_2row));
                    }

                }
            }
        });
        this.selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked selects every position from 0 to photos.size()-1, and unchecked empties
                // the map. Either way the count label and the grid's selection marks are redrawn.
                if(PhotoViewerActivity.this.selectAllCheckBox.isChecked()) {
                    for(int position = 0; position < PhotoViewerActivity.this.photos.size(); ++position) {
                        EmptyRecord mark = new EmptyRecord();
                        boolean showMsg = PhotoViewerActivity.this.isWritableAt(position, PhotoViewerActivity.this.photos);
                        boolean isJpeg = PhotoViewerActivity.this.isJpegAt(position, PhotoViewerActivity.this.photos);
                        PhotoViewerActivity.this.selectedPhotos.put(Integer.valueOf(position), mark);
                    }
                } else {
                    PhotoViewerActivity.this.selectedPhotos.clear();
                }

                PhotoViewerActivity.this.updateSelectionUi();
                PhotoViewerActivity.this.photoListFragment.adapter.notifyDataSetChanged();
            }
        });
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoViewerActivity.this.editSelectedPhoto();
            }
        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The share menu's three items map to ShareTask modes. The two photo items obey
                // the 20-file cap in selection mode.
                PopupMenu popup = new PopupMenu(PhotoViewerActivity.this.getApplicationContext(), v);
                popup.getMenuInflater().inflate(com.calletor.gpsmapcamera.R.menu.photoviewer_share_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch(item.getItemId()) {
                            case com.calletor.gpsmapcamera.R.id.photoviewer_share_all:
                            case com.calletor.gpsmapcamera.R.id.photoviewer_share_photo_only:
                                if(PhotoViewerActivity.this.isSelectionMode()) {
                                    // More than 20 selected files are refused with a dialog and
                                    // nothing is shared. At 21 the dialog shows; at 20 the task
                                    // runs.
                                    if(PhotoViewerActivity.this.selectedPhotos.size() > 20) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(PhotoViewerActivity.this);
                                        builder.setMessage(PhotoViewerActivity.this.getString(com.calletor.gpsmapcamera.R.string.SharePhotoExceedMaxFilesNuma)).setCancelable(false).setNegativeButton(PhotoViewerActivity.this.getString(com.calletor.gpsmapcamera.R.string.OK), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                        builder.create().show();
                                        return true;
                                    }

                                    if(item.getItemId() == com.calletor.gpsmapcamera.R.id.photoviewer_share_all) {
                                        (new PhotoViewerActivity.ShareTask(PhotoViewerActivity.this, 0)).execute(new Void[0]);
                                    } else if(item.getItemId() == com.calletor.gpsmapcamera.R.id.photoviewer_share_photo_only) {
                                        (new PhotoViewerActivity.ShareTask(PhotoViewerActivity.this, 1)).execute(new Void[0]);
                                    }
                                } else {
                                    // Outside selection mode ShareTask shares only the photo at
                                    // currentIndex, so no count limit applies.
                                    if(item.getItemId() == com.calletor.gpsmapcamera.R.id.photoviewer_share_all) {
                                        (new PhotoViewerActivity.ShareTask(PhotoViewerActivity.this, 0)).execute(new Void[0]);
                                    } else if(item.getItemId() == com.calletor.gpsmapcamera.R.id.photoviewer_share_photo_only) {
                                        (new PhotoViewerActivity.ShareTask(PhotoViewerActivity.this, 1)).execute(new Void[0]);
                                    }
                                }
                                return true;
                            // Text-only sharing skips the 20-file check in every mode.
                            case com.calletor.gpsmapcamera.R.id.photoviewer_share_poi_text_only:
                                (new PhotoViewerActivity.ShareTask(PhotoViewerActivity.this, 2)).execute(new Void[0]);
                                return true;
                            default:
                                return true;
                        }
                    }
                });
                popup.show();
            }
        });
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoViewerActivity.this.confirmDelete();
            }
        });
        this.optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popup = new PopupMenu(PhotoViewerActivity.this.getApplicationContext(), v);
                Menu menu = popup.getMenu();
                popup.getMenuInflater().inflate(com.calletor.gpsmapcamera.R.menu.photoviewer_option_menu, menu);
                // Index -1 means the list is empty, so the map and street view entries are hidden
                // rather than reading EXIF from a photo that isn't there.
                if(PhotoViewerActivity.this.getCurrentIndex().intValue() == -1) {
                    menu.findItem(com.calletor.gpsmapcamera.R.id.photoviewer_menu_goto_map).setVisible(false);
                    menu.findItem(com.calletor.gpsmapcamera.R.id.photoviewer_menu_goto_streetview).setVisible(false);
                } else {
                    boolean centerLatLng = false;
                    int pos1 = PhotoViewerActivity.this.getCurrentIndex();
                    // Reads the shown photo's EXIF GPS data. The map and street view entries
                    // appear only when EXIF exists and a latitude was found.
                    ExifReader ex = new ExifReader(PhotoViewerActivity.this.photos.get(pos1).getPath());
                    ExifInfo exifInfo = ex.getInfo();
                    boolean exifExists = ex.getExif() != null;
                    ex.readGpsInfo();
                    centerLatLng = exifExists && exifInfo.getGpsLatitude() != null;
                    if(centerLatLng) {
                        menu.findItem(com.calletor.gpsmapcamera.R.id.photoviewer_menu_goto_map).setVisible(true);
                        menu.findItem(com.calletor.gpsmapcamera.R.id.photoviewer_menu_goto_streetview).setVisible(true);
                    } else {
                        menu.findItem(com.calletor.gpsmapcamera.R.id.photoviewer_menu_goto_map).setVisible(false);
                        menu.findItem(com.calletor.gpsmapcamera.R.id.photoviewer_menu_goto_streetview).setVisible(false);
                    }
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        MapLinks mapLinks;
                        switch(item.getItemId()) {
                            case com.calletor.gpsmapcamera.R.id.photoviewer_menu_detail:
                                // Opens the detail screen for currentPath under the
                                // "PhotoPathName" extra.
                                Intent sendDataIntent = new Intent();
                                sendDataIntent.setClass(PhotoViewerActivity.this, PhotoDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("PhotoPathName", PhotoViewerActivity.this.currentPath);
                                sendDataIntent.putExtras(bundle);
                                PhotoViewerActivity.this.startActivity(sendDataIntent);
                                return true;
                            case com.calletor.gpsmapcamera.R.id.photoviewer_menu_goto_map:
                                if(item.getItemId() == com.calletor.gpsmapcamera.R.id.photoviewer_menu_goto_map) {
                                    // Builds a geo URI from the photo and sends it only to the
                                    // maps app package. If no installed activity takes it, the
                                    // install dialog appears. A null URI does nothing.
                                    mapLinks = new MapLinks();
                                    mapLinks.buildLinks(PhotoViewerActivity.this, PhotoViewerActivity.this.currentPath);
                                    String mapUri = mapLinks.getGeoUri();
                                    if(mapUri != null) {
                                        Intent mapIntent = new Intent("android.intent.action.VIEW", Uri.parse(mapUri));
                                        mapIntent.setPackage("com.google.android.apps.maps");
                                        if(mapIntent.resolveActivity(PhotoViewerActivity.this.getPackageManager()) != null) {
                                            PhotoViewerActivity.this.startActivity(mapIntent);
                                        } else {
                                            PhotoViewerActivity.this.showMapMissingDialog();
                                        }

                                        return true;
                                    }

                                    return true;
                                }
                            // Reached only for the street view item, since the map case always
                            // returns. It follows the same flow as the map case, using the street
                            // view URI.
                            case com.calletor.gpsmapcamera.R.id.photoviewer_menu_goto_streetview:
                                if(item.getItemId() == com.calletor.gpsmapcamera.R.id.photoviewer_menu_goto_streetview) {
                                    mapLinks = new MapLinks();
                                    mapLinks.buildLinks(PhotoViewerActivity.this, PhotoViewerActivity.this.currentPath);
                                    String mapUri = mapLinks.getStreetViewUri();
                                    if(mapUri != null) {
                                        Intent mapIntent = new Intent("android.intent.action.VIEW", Uri.parse(mapUri));
                                        mapIntent.setPackage("com.google.android.apps.maps");
                                        if(mapIntent.resolveActivity(PhotoViewerActivity.this.getPackageManager()) != null) {
                                            PhotoViewerActivity.this.startActivity(mapIntent);
                                        } else {
                                            PhotoViewerActivity.this.showMapMissingDialog();
                                        }

                                        return true;
                                    }
                                }
                        }

                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Does nothing when no observer is registered. Clearing the field lets registerMediaObserver
     * register a new one later.
     */
    void unregisterMediaObserver() {
        if(this.mediaObserver != null) {
            this.getContentResolver().unregisterContentObserver(this.mediaObserver);
            this.mediaObserver = null;
        }

    }

    /**
     * Skipped unless a pending flag is set, so returning to this screen without a media change,
     * delete or edit keeps the list. Otherwise it clears the flags, leaves selection mode, drops
     * the selection, resets to index 0 with an empty path and restarts the query.
     * syncCurrentPosition then finds no match and lands on position 0, the newest photo by
     * date_modified.
     */
    void reloadPhotos() {
        if(this.pendingReload || this.pendingRefresh || this.pendingUpdate) {
            this.pendingReload = false;
            this.pendingRefresh = false;
            this.pendingUpdate = false;
            // Registered again here because the observer removes itself after its first change.
            this.registerMediaObserver();
            this.viewState.selectionMode = false;
            if(!this.isSelectionMode()) {
                this.selectedPhotos.clear();
            }

            this.viewState.currentIndex = Integer.valueOf(0);
            this.currentPath = "";
            this.startPhotoLoader();
        }

    }

    /**
     * Share is hidden when nothing is selected or more than 20 are, matching the cap in the share
     * menu. Delete stays for any non-zero count. Edit is hidden in selection mode because it acts
     * on one photo.
     */
    public void updateSelectionUi() {
        if(this.isSelectionMode()) {
            int count = this.selectedPhotos.size();
            this.selectAllCheckBox.setVisibility(View.VISIBLE);
            // The label reads selected/total, for example 3/12. The box is checked only when every
            // photo is selected, so tapping it in that state clears the selection.
            this.selectAllCheckBox.setText(String.valueOf(count) + "/" + String.valueOf(this.photos.size()));
            if(count == this.photos.size()) {
                this.selectAllCheckBox.setChecked(true);
            } else {
                this.selectAllCheckBox.setChecked(false);
            }

            this.editButton.setVisibility(View.GONE);
            if(count == 0) {
                this.shareButton.setVisibility(View.GONE);
                this.deleteButton.setVisibility(View.GONE);
            } else if(count > 0 && count <= 20) {
                this.shareButton.setVisibility(View.VISIBLE);
                this.deleteButton.setVisibility(View.VISIBLE);
            } else {
                this.shareButton.setVisibility(View.GONE);
                this.deleteButton.setVisibility(View.VISIBLE);
            }
        } else {
            this.selectAllCheckBox.setVisibility(View.GONE);
            this.editButton.setVisibility(View.VISIBLE);
            this.shareButton.setVisibility(View.VISIBLE);
            this.deleteButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Uses the full path (getPath). A null path counts as not writable.
     */
    public boolean isWritableAt(int index, ArrayList<Record> list) {
        Record item = list.get(index);
        String path = item.getPath();
        if(path == null) {
            return false;
        } else if(!(new File(path)).canWrite()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Compares the text after the last dot (char code 46) with jpg and jpeg, ignoring case, so
     * IMG.JPEG passes. With no dot, lastIndexOf gives -1, +1 makes 0, and the whole path is
     * compared.
     */
    public boolean isJpeg(String path) {
        if(path == null) {
            return false;
        } else {
            String ext = path.substring(path.lastIndexOf(46) + 1);
            if(ext.equalsIgnoreCase("jpg")) {
                return true;
            } else if(ext.equalsIgnoreCase("jpeg")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Runs PhotoScanTask in mode 0 on the thread pool executor, so it does not wait behind tasks
     * on AsyncTask's default serial queue.
     */
    @SuppressLint({"NewApi"})
    public void startScan() {
        // While scanning is true, onResume skips its reload. scanCallback clears the flag and
        // reloads when the task ends.
        this.scanning = Boolean.valueOf(true);
        PhotoScanTask scanTask = new PhotoScanTask(this, 0);
        scanTask.setCallback(this.scanCallback);
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Acts only when currentIndex is inside photos. GPS tags are read from the original before the
     * copy is made, so finishEdit can restore them in whatever file the editor writes.
     */
    void editSelectedPhoto() {
        if(this.getCurrentIndex().intValue() >= 0 && this.getCurrentIndex().intValue() < this.photos.size()) {
            String.valueOf(this.photos.get(this.getCurrentIndex().intValue()).getId());
            String filePath = this.photos.get(this.getCurrentIndex()).getPath();
            this.selectedPath = filePath;
            this.photoTagWriter = new ExifGpsCopier();
            this.photoTagWriter.loadGps(this.selectedPath);
            this.editorLauncher.clearPaths();
            Uri inUri = this.editorLauncher.copyToShared(new File(this.selectedPath));
            Intent intent = new Intent();
            intent.setAction("android.intent.action.EDIT");
            // The editor gets the shared copy both as its data and as the output extra, so an
            // editor that honours output writes back into that copy.
            intent.setDataAndType(inUri, "image/jpeg");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra("output", inUri);
            } else {
                intent.putExtra("output", inUri);
            }

            // Launches only if some app handles EDIT for a JPEG; otherwise nothing happens. The
            // launch time is stored before starting, and 105 is the request code onActivityResult
            // checks.
            if(intent.resolveActivity(this.getPackageManager()) != null) {
                this.lastEditorLaunchTime = System.currentTimeMillis() / 1000L;
                this.saveEditorPrefs();
                // Lets the editor read and overwrite the shared copy.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                this.startActivityForResult(intent, 105);
            }

        }
    }

    /**
     * Confirms and then deletes either the shown photo or all selected ones. The message uses the
     * singular ending for a count of 1 and the plural ending otherwise.
     */
    public void confirmDelete() {
        final int count;
        final AlertDialog.Builder builder;
        if(!this.isSelectionMode()) {
            count = 1;
        } else {
            count = this.selectedPhotos.size();
        }

        builder = new AlertDialog.Builder(this);
        String msg = "";
        if(count == 1) {
            msg = this.getString(com.calletor.gpsmapcamera.R.string.deletefile_prefix) + " " + String.valueOf(count) + " " + this.getString(com.calletor.gpsmapcamera.R.string.deletefile_end1);
        } else {
            msg = this.getString(com.calletor.gpsmapcamera.R.string.deletefile_prefix) + " " + String.valueOf(count) + " " + this.getString(com.calletor.gpsmapcamera.R.string.deletefile_endN);
        }

        builder.setMessage(msg).setCancelable(false).setPositiveButton(this.getString(com.calletor.gpsmapcamera.R.string.YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Setting pendingUpdate first makes the following reloadPhotos, direct or from
                // scanCallback, actually query again.
                PhotoViewerActivity.this.pendingUpdate = true;
                if(!PhotoViewerActivity.this.isSelectionMode()) {
                    // Single delete uses the photo at currentIndex, both for its MediaStore row
                    // and for the file on disk.
                    String fpath = PhotoViewerActivity.this.photos.get(PhotoViewerActivity.this.getCurrentIndex()).getPath();
                    File ff = new File(fpath);
                    // Removes the MediaStore row by the record's _id, then the file itself.
                    PhotoViewerActivity.this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + PhotoViewerActivity.this.photos.get(PhotoViewerActivity.this.getCurrentIndex().intValue()).getId(), null);
                    if(ff.exists()) {
                        ff.delete();
                    }

                    PhotoViewerActivity.this.reloadPhotos();
                } else {
                    // Multi-delete runs in PhotoScanTask instead. The reload happens in scanCallback
                    // when the scan finishes.
                    PhotoViewerActivity.this.startScan();
                }

            }
        }).setNegativeButton(this.getString(com.calletor.gpsmapcamera.R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Callers unbox this with intValue; syncCurrentPosition leaves it at -1 only when the list is
     * empty.
     */
    public Integer getCurrentIndex() {
        return this.viewState.currentIndex;
    }

    /**
     * After a reload, moves currentIndex to wherever currentPath now sits in allPhotos, starting
     * from the old index, so inserts and deletes around the shown photo don't change what is
     * displayed. An empty list gives -1 and an empty path.
     */
    void syncCurrentPosition() {
        int i = 0;
        int total = this.allPhotos.size();
        String title;
        int k;
        String tail;
        // A list that was empty before and now has photos starts from position 0.
        if(total > 0 && this.getCurrentIndex().intValue() == -1) {
            this.viewState.currentIndex = Integer.valueOf(0);
        }

        if(total <= 0) {
            this.viewState.currentIndex = Integer.valueOf(-1);
            this.currentPath = "";
        } else {
            boolean found = false;
            // If the old index is still in range, it is kept when it still holds currentPath;
            // otherwise the search goes outward. Example: index 5 shows P, and a newer photo
            // arrives at the top of the date-descending list, so P is now at 6. Positions 4 down
            // to 0 miss, and the forward pass finds 6.
            if(total > this.getCurrentIndex().intValue()) {
                title = this.allPhotos.get(this.getCurrentIndex()).getPath();
                if(this.currentPath.equals(title)) {
                    return;
                }

                // Each pass is capped at 10000 steps, counted by i.
                k = this.getCurrentIndex().intValue() - 1;

                // search backwards, then forwards, for the previously shown photo
                for(i = 0; i < 10000 && k >= 0; --k) {
                    tail = this.allPhotos.get(k).getPath();
                    if(this.currentPath.equals(tail)) {
                        this.viewState.currentIndex = Integer.valueOf(k);
                        found = true;
                        break;
                    }

                    ++i;
                }

                if(!found) {
                    k = this.getCurrentIndex().intValue() + 1;

                    for(i = 0; i < 10000 && k < total; ++k) {
                        tail = this.allPhotos.get(k).getPath();
                        if(this.currentPath.equals(tail)) {
                            this.viewState.currentIndex = Integer.valueOf(k);
                            found = true;
                            break;
                        }

                        ++i;
                    }
                }

                // If the path is found nowhere, for example after that photo was deleted, it falls
                // back to the first, newest photo and makes it current.
                if(!found) {
                    this.viewState.currentIndex = Integer.valueOf(0);
                    this.currentPath = this.allPhotos.get(this.getCurrentIndex()).getPath();
                }
            } else if(total <= this.getCurrentIndex().intValue()) {
                k = total - 1;

                for(i = 0; i < 10000 && k >= 0; --k) {
                    title = this.allPhotos.get(k).getPath();
                    if(this.currentPath.equals(title)) {
                        this.viewState.currentIndex = Integer.valueOf(k);
                        found = true;
                        break;
                    }

                    ++i;
                }

                if(!found) {
                    this.viewState.currentIndex = Integer.valueOf(0);
                    this.currentPath = this.allPhotos.get(this.getCurrentIndex()).getPath();
                }
            } else {
                this.viewState.currentIndex = Integer.valueOf(0);
                this.currentPath = this.allPhotos.get(this.getCurrentIndex()).getPath();
            }

        }
    }

    public boolean isSelectionMode() {
        return this.viewState.selectionMode;
    }

    /**
     * The first call creates loader 1. Later calls restart it so the query runs again on current
     * data instead of handing back the cursor already delivered.
     */
    void startPhotoLoader() {
        if(!this.loaderStarted) {
            this.getLoaderManager().initLoader(1, null, this);
            this.loaderStarted = true;
        } else {
            this.getLoaderManager().restartLoader(1, null, this);
        }

    }

    /**
     * Places the thumbnail fragment in its placeholder container. commit only schedules the
     * transaction, so the fragment's views exist only after it runs.
     */
    void initPhotoListFragment() {
        this.photoListFragment = new PhotoRecycleFragment();
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.replace(com.calletor.gpsmapcamera.R.id.recyclerview_fake, this.photoListFragment);
        ft.commit();
    }

    /**
     * Creates the pager adapter, keeps the pager and grid on the same photo through
     * onPageSelected, then attaches the adapter.
     */
    void initPager() {
        this.pagerAdapter = this.new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.photoPager = (ViewPager) this.findViewById(com.calletor.gpsmapcamera.R.id.pager);
        this.photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                // Swiping updates currentIndex and currentPath. It starts the image load of that
                // page's fragment when the fragment exists, has an image view and has not set its
                // listeners yet, then scrolls and redraws the grid so its highlight follows.
                PhotoViewerActivity.this.viewState.currentIndex = Integer.valueOf(i);
                PhotoViewerActivity.this.currentPath = PhotoViewerActivity.this.photos.get(i).getPath();
                PhotoPageFragment fragment = PhotoViewerActivity.this.pageFragments.get(Integer.valueOf(i));
                if(fragment != null && !fragment.listenersSet && fragment.imageView != null) {
                    fragment.loadImage();
                }

                PhotoViewerActivity.this.photoListFragment.recyclerView.scrollToPosition(PhotoViewerActivity.this.getCurrentIndex().intValue());
                PhotoViewerActivity.this.photoListFragment.adapter.notifyDataSetChanged();
            }
        });
        // One page on each side stays created beside the shown one. Pages farther away are
        // destroyed and removed from pageFragments.
        this.photoPager.setOffscreenPageLimit(1);
        this.photoPager.setAdapter(this.pagerAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 105) {
            if(resultCode == RESULT_OK) {
                this.returnedFromEditor = Boolean.valueOf(true);
                Boolean.valueOf(true);
            } else {
                this.returnedFromEditor = Boolean.valueOf(true);
                Boolean.valueOf(false);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // In selection mode Back only leaves that mode. selectedPhotos keeps its entries until the
        // next reload clears them.
        if(!this.isSelectionMode()) {
            super.onBackPressed();
        } else {
            this.viewState.selectionMode = false;
            this.updateSelectionUi();
            this.photoListFragment.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.editorLauncher.setActivity(this);
        this.fileUriProvider.setActivity(this);
        // The window feature has to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.folderPath = this.getIntent().getExtras().getString("folder_path");
        this.setContentView(com.calletor.gpsmapcamera.R.layout.activity_photo_viewer);
        this.loadViewerPrefs();
        this.loadEditorPrefs();
        this.initViews();
        this.initPager();
        this.initPhotoListFragment();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection;
        String bucketSelection;
        if(id == 1) {
            this.photosLoaded = false;
            this.progressLayout.setVisibility(View.VISIBLE);
            projection = new String[]{"_id", "_data", "_display_name", "date_modified"};
            String bucketId = null;
            File ffolder = new File(this.folderPath);
            File[] tmps = ffolder.listFiles();

            // Takes the bucket id of the first image in the folder that MediaStore knows. It tries
            // FileUtils.getImagePathAt for each index up to the number of folder entries and skips
            // nulls.
            for(int i = 0; i < tmps.length; ++i) {
                String filePath = FileUtils.getImagePathAt(this.folderPath, i);
                if(filePath == null) {
                    continue;
                }

                bucketId = MediaQuery.getBucketId(this, filePath);
                if(bucketId != null) {
                    break;
                }
            }

            // Rows are limited to that bucket, newest first by date_modified. Unless
            // QUATERNARY_CODE is ALL, they are also limited to JPEG, or to JPEG and PNG for
            // JPEG_AND_PNG.
            bucketSelection = "bucket_id='" + bucketId + "'";
            String selection;
            if(GpsMapCameraConstants.QUATERNARY_CODE == ActivityCodes.ALL) {
                selection = bucketSelection;
            } else if(GpsMapCameraConstants.QUATERNARY_CODE == ActivityCodes.JPEG_AND_PNG) {
                selection = "( mime_type='image/jpeg' OR mime_type='image/png' ) AND " + bucketSelection;
            } else {
                selection = "mime_type='image/jpeg' AND " + bucketSelection;
            }

            return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, "date_modified DESC");
        } else {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterMediaObserver();
        this.saveViewerPrefs();
    }

    @Override
    protected void onPause() {
        if(this.scanning.booleanValue()) {
            ;
        }

        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean hasPermission_CAMERA = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
        boolean hasPermission_WRITE_EXTERNAL_STORAGE = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        boolean hasPermission_ACCESS_FINE_LOCATION = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        if(!hasPermission_CAMERA || !hasPermission_WRITE_EXTERNAL_STORAGE || !hasPermission_ACCESS_FINE_LOCATION) {
            this.setResult(RESULT_CANCELED, new Intent());
            this.finish();
        } else if(this.returnedFromEditor.booleanValue()) {
            this.returnedFromEditor = Boolean.valueOf(false);
            this.loadEditorPrefs();
            this.handleEditorReturn();
            this.editorLauncher.deleteSharedFiles();
            this.editorLauncher.clearPaths();
        } else if(this.scanning.booleanValue()) {
            ;
        } else {
            this.reloadPhotos();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Reads the saved editor launch time, 0 when never saved.
     */
    public void loadEditorPrefs() {
        this.prefs = this.getSharedPreferences("JK.Fantasy_ForPhotoExEditor.ini", MODE_PRIVATE);
        this.lastEditorLaunchTime = this.prefs.getLong("time_for_launch_ex_editor", 0L);
    }

    /**
     * Reads the grid span count, 1 when never saved.
     */
    public void loadViewerPrefs() {
        this.prefs = this.getSharedPreferences("JK.Fantasy_ForPhotoViewer.ini", MODE_PRIVATE);
        this.rowMode = this.prefs.getInt("number_row", 1);
    }

    /**
     * Finds the file the editor produced and passes it to finishEdit. Times are compared in whole
     * seconds, and the test is strict. A copy modified at 501000 ms gives 501, later than a launch
     * at 500, so it counts as edited. At 500900 ms it gives 500, which does not count.
     */
    void handleEditorReturn() {
        String curFolder;
        FileEntry entry;
        String secPath;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above, a modified shared copy is moved into folderPath under a unique
            // name.
            if(this.editorLauncher.getLastCopiedModified() / 1000L > this.lastEditorLaunchTime) {
                this.moveFileTo(this.folderPath, this.editorLauncher.getLastCopiedPath());
                return;
            }

            // Otherwise the editor saved elsewhere, so the newest image in MediaStore is checked.
            // No image, or one not newer than the launch, ends the edit as a cancel.
            entry = new FileEntry();
            MediaQuery.loadLatestImage(this, entry);
            if(!entry.enabled) {
                this.finishEdit(false, null);
                return;
            }

            if(this.lastEditorLaunchTime >= entry.timestamp) {
                this.finishEdit(false, null);
                return;
            }

            // entry.title is used as the file path and entry.path as the MediaStore _id. A file
            // already in folderPath is renamed to a unique name there and its old row is deleted.
            // For a file in another folder, the user chooses copy, move or cancel.
            secPath = FileUtils.getParentPath(entry.title);
            curFolder = this.folderPath;
            if(secPath.equals(curFolder)) {
                String uniquePath = FileUtils.makeUniquePath(entry.title);
                if(uniquePath != null) {
                    FileUtils.renameFile(new File(entry.title), new File(uniquePath));
                    this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + entry.path, null);
                }

                this.finishEdit(true, uniquePath);
            } else {
                this.showEditReturnDialog(curFolder, secPath, entry);
            }
        } else if(this.editorLauncher.getLastCopiedModified() / 1000L > this.lastEditorLaunchTime) {
            this.finishEdit(true, this.editorLauncher.getLastCopiedPath());
        } else {
            // An unchanged copy is deleted first. The newest-image check then runs as in the
            // branch above.
            String copiedPath = this.editorLauncher.getLastCopiedPath();
            File copiedFile = new File(copiedPath);
            if(copiedFile.exists()) {
                copiedFile.delete();
            }

            entry = new FileEntry();
            MediaQuery.loadLatestImage(this, entry);
            if(!entry.enabled) {
                this.finishEdit(false, null);
                return;
            }

            if(this.lastEditorLaunchTime >= entry.timestamp) {
                this.finishEdit(false, null);
                return;
            }

            secPath = FileUtils.getParentPath(entry.title);
            curFolder = this.folderPath;
            if(secPath.equals(curFolder)) {
                String filePath = FileUtils.makeUniquePath(entry.title);
                if(filePath != null) {
                    FileUtils.renameFile(new File(entry.title), new File(filePath));
                    this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + entry.path, null);
                }

                this.finishEdit(true, filePath);
            } else {
                this.showEditReturnDialog(curFolder, secPath, entry);
            }
        }

    }

    /**
     * Updates the bars for the selection state and moves the pager and grid to currentIndex.
     */
    void refreshAll() {
        this.updateSelectionUi();
        this.scrollToCurrent();
    }

    /**
     * With no photos only the adapters are notified. Otherwise the pager jump to currentIndex is
     * posted 100 ms later, after the notify calls below, and it is made only for an index of 0 or
     * more.
     */
    void scrollToCurrent() {
        if(this.photos.size() == 0) {
            this.pagerAdapter.notifyDataSetChanged();
            this.photoListFragment.adapter.notifyDataSetChanged();
        } else {
            this.photoPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(PhotoViewerActivity.this.getCurrentIndex().intValue() >= 0) {
                        PhotoViewerActivity.this.photoPager.setCurrentItem(PhotoViewerActivity.this.getCurrentIndex().intValue());
                    }

                }
            }, 100L);
            this.pagerAdapter.notifyDataSetChanged();
            this.photoListFragment.adapter.notifyDataSetChanged();
        }

    }

    /**
     * commit writes synchronously, so the launch time is stored before the editor is started.
     */
    public void saveEditorPrefs() {
        this.prefs = this.getSharedPreferences("JK.Fantasy_ForPhotoExEditor.ini", MODE_PRIVATE);
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong("time_for_launch_ex_editor", this.lastEditorLaunchTime);
        editor.commit();
    }

    /**
     * Stores rowMode; onDestroy calls this.
     */
    public void saveViewerPrefs() {
        this.prefs = this.getSharedPreferences("JK.Fantasy_ForPhotoViewer.ini", MODE_PRIVATE);
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("number_row", this.rowMode);
        editor.commit();
    }

    /**
     * Each bar is set GONE only when its slide-out ends, so it stays visible while moving.
     * barsVisible turns false at once.
     */
    public void hideBars() {
        Animation topBarAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), com.calletor.gpsmapcamera.R.anim.slide_up_hide);
        topBarAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                PhotoViewerActivity.this.layoutTopBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.layoutTopBar.startAnimation(topBarAnimation);
        Animation bottomBarAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), com.calletor.gpsmapcamera.R.anim.slide_down_hide);
        bottomBarAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                PhotoViewerActivity.this.layoutBottomBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.layoutBottomBar.startAnimation(bottomBarAnimation);
        this.barsVisible = false;
    }

    /**
     * Each bar is made VISIBLE when its slide-in starts, so the animation can be seen.
     */
    public void showBars() {
        Animation topBarAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), com.calletor.gpsmapcamera.R.anim.slide_down_show);
        topBarAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                PhotoViewerActivity.this.layoutTopBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.layoutTopBar.startAnimation(topBarAnimation);
        Animation bottomBarAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), com.calletor.gpsmapcamera.R.anim.slide_up_show);
        bottomBarAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                PhotoViewerActivity.this.layoutBottomBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.layoutBottomBar.startAnimation(bottomBarAnimation);
        this.barsVisible = true;
    }

    /**
     * Offers the store page of the maps app. The link opens only if some app can show it.
     */
    void showMapMissingDialog() {
        AlertUtils.showDialog(this, this.getString(com.calletor.gpsmapcamera.R.string.APP_NotFound_GoogleMap), this.getString(com.calletor.gpsmapcamera.R.string.APP_Install), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                if(intent.resolveActivity(PhotoViewerActivity.this.getPackageManager()) != null) {
                    PhotoViewerActivity.this.startActivity(intent);
                }

            }
        });
    }

    /**
     * Watches the images table and its descendant URIs. The first change sets pendingUpdate and
     * then unregisters the observer; the unregister is posted, so it runs after onChange returns.
     * The next reloadPhotos registers it again, so one change is enough to make that reload query,
     * and later changes add nothing until then.
     */
    void registerMediaObserver() {
        if(this.mediaObserver == null) {
            this.mediaObserver = new ChangeObserver(new Handler());
            this.mediaObserver.setListener(new ChangeObserver.OnChangeListener() {
                @Override
                public void onChanged(boolean selfChange, Uri uri) {
                    PhotoViewerActivity.this.pendingUpdate = true;
                    PhotoViewerActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PhotoViewerActivity.this.unregisterMediaObserver();
                        }
                    });
                }
            });
            this.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this.mediaObserver);
        }

    }

    /**
     * Checks the display name (getDisplayName), not the full path, by its extension.
     */
    public boolean isJpegAt(int index, ArrayList<Record> list) {
        Record item = list.get(index);
        String path = item.getDisplayName();
        if(path == null) {
            return false;
        } else {
            String ext = path.substring(path.lastIndexOf(46) + 1);
            if(ext.equalsIgnoreCase("jpg")) {
                return true;
            } else if(ext.equalsIgnoreCase("jpeg")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Re-encodes currentFile in place as a quality-100 JPEG. The original is moved to a unique
     * name in folderPath, decoded and written back to currentFile. On an IOException the partial
     * output is deleted and the original is moved back; on success the moved original is deleted.
     * Returns false for a null path, when no unique name is free, or when the write fails.
     */
    boolean saveAsJpeg(String currentFile) {
        if(currentFile == null) {
            return false;
        } else {
            String tmpFile = FileUtils.makeUniquePath(this.folderPath + "/" + FileUtils.getFileName(currentFile));
            if(tmpFile != null) {
                FileUtils.renameFile(new File(currentFile), new File(tmpFile));
                Bitmap bitmap = BitmapFactory.decodeFile(tmpFile);
                boolean ok = true;

                try {
                    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(currentFile));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    ok = false;
                }

                if(!ok) {
                    File ffile = new File(currentFile);
                    if(ffile.exists()) {
                        ffile.delete();
                    }

                    if(tmpFile != null) {
                        File tmpFile2 = new File(currentFile);
                        FileUtils.renameFile(new File(tmpFile), tmpFile2);
                    }

                    return false;
                }

                if(ok) {
                    File tmpFile1 = new File(tmpFile);
                    if(tmpFile1.exists()) {
                        tmpFile1.delete();
                    }
                }

                return true;
            } else {
                return false;
            }
        }
    }

    private void loadPhotosFromCursor(Cursor cursor) {
        // A new list is made rather than clearing the old one. photos still shares the old list,
        // so it keeps backing the views until the load finishes.
        this.allPhotos = new ArrayList();
        // An empty cursor leaves allPhotos empty; the finish callback then shows a toast and
        // closes the screen.
        if(cursor.getCount() > 0 && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex("_id");
            int dataIndex = cursor.getColumnIndex("_data");
            int nameIndex = cursor.getColumnIndex("_display_name");
            int modifiedIndex = cursor.getColumnIndex("date_modified");

            // Each row gives the MediaStore _id, the full file path and the display name. getId()
            // is the row id in "_id=" deletes.
            do {
                long currentId = cursor.getLong(idIndex);
                String currentPath = cursor.getString(dataIndex);
                String currentTitle = cursor.getString(nameIndex);
                String modified = cursor.getString(modifiedIndex);
                Record photo = new Record();
                photo.setId(currentId);
                photo.setPath(currentPath);
                photo.setDisplayName(currentTitle);
                photo.touch(modified);
                this.allPhotos.add(photo);
            } while(cursor.moveToNext());

        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        if(this.photosLoaded) {
            ;
        } else {
            // A null cursor changes nothing, and the progress overlay stays visible.
            if(cursor != null) {
                PhotoLoadTask loadTask = new PhotoLoadTask(this);
                loadTask.setStartCallback(new PhotoLoadTask.LoadStartCallback() {
                    @Override
                    public void onStart() {
                        PhotoViewerActivity.this.loadPhotosFromCursor(cursor);
                        PhotoViewerActivity.this.syncCurrentPosition();
                    }
                });
                loadTask.setFinishCallback(new PhotoLoadTask.LoadFinishCallback() {
                    @Override
                    public void onFinish() {
                        PhotoViewerActivity.this.photos = PhotoViewerActivity.this.allPhotos;
                        PhotoViewerActivity.this.photoListFragment.adapter.setItems(PhotoViewerActivity.this.photos);
                        PhotoViewerActivity.this.pagerAdapter.notifyDataSetChanged();
                        PhotoViewerActivity.this.photoListFragment.adapter.notifyDataSetChanged();
                        PhotoViewerActivity.this.refreshAll();
                        PhotoViewerActivity.this.progressLayout.setVisibility(View.GONE);
                        PhotoViewerActivity.this.photosLoaded = true;
                        if(PhotoViewerActivity.this.photos.size() <= 0) {
                            Toast.makeText(PhotoViewerActivity.this, PhotoViewerActivity.this.getString(com.calletor.gpsmapcamera.R.string.PhotoNotFound), Toast.LENGTH_LONG).show();
                            PhotoViewerActivity.this.finish();
                        }

                    }
                });
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * rawFile receives the directory that holds the editor's output, and Move is offered only if
     * that directory is writable. Every button ends with finishEdit and dismisses the dialog,
     * which can't be closed any other way.
     */
    void showEditReturnDialog(final String folder, final String rawFile, final FileEntry entry) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(com.calletor.gpsmapcamera.R.layout.photo_external_edit_return_dialog);
        dialog.setCancelable(false);
        TextView desc = (TextView) dialog.findViewById(com.calletor.gpsmapcamera.R.id.tv_desciption);
        Button btn_copy = (Button) dialog.findViewById(com.calletor.gpsmapcamera.R.id.btn_copy);
        Button btn_move = (Button) dialog.findViewById(com.calletor.gpsmapcamera.R.id.btn_move);
        Button btn_cancel = (Button) dialog.findViewById(com.calletor.gpsmapcamera.R.id.btn_cancel);
        if(FileUtils.canWriteDirectory(rawFile)) {
            desc.setText(this.getString(com.calletor.gpsmapcamera.R.string.photo_editor_save_file_to) + " " + entry.title + ".\n\n" + this.getString(com.calletor.gpsmapcamera.R.string.do_you_want_to_copy_move));
        } else {
            desc.setText(this.getString(com.calletor.gpsmapcamera.R.string.photo_editor_save_file_to) + " " + entry.title + ".\n\n" + this.getString(com.calletor.gpsmapcamera.R.string.do_you_want_to_copy));
            btn_move.setVisibility(View.GONE);
        }

        // Copy leaves the editor's file and its MediaStore row in place. A failed copy ends the
        // edit as cancel does.
        btn_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tmpFile = FileUtils.getFileName(entry.title);
                String tmpFile1 = FileUtils.makeUniquePath(folder + "/" + tmpFile);
                boolean copied = false;
                if(tmpFile1 != null) {
                    File source = new File(entry.title);
                    File tmpS = new File(tmpFile1);

                    try {
                        copied = FileUtils.copyFile(source, tmpS);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                PhotoViewerActivity.this.finishEdit(copied, tmpFile1);
                dialog.dismiss();
            }
        });
        // Move renames the editor's file into folder under a unique name and deletes its old
        // MediaStore row. finishEdit gets true even when no unique name was found.
        btn_move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tmpFile = FileUtils.getFileName(entry.title);
                String tmpFile1 = FileUtils.makeUniquePath(folder + "/" + tmpFile);
                if(tmpFile1 != null) {
                    FileUtils.renameFile(new File(entry.title), new File(tmpFile1));
                    PhotoViewerActivity.this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + entry.path, null);
                }

                PhotoViewerActivity.this.finishEdit(true, tmpFile1);
                dialog.dismiss();
            }
        });
        // Cancel leaves the editor's file where it is and calls finishEdit with false, which goes
        // straight to reloadPhotos.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoViewerActivity.this.finishEdit(false, null);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Renames rawFile into folder under a unique name and finishes the edit with the new path. It
     * is used on API 24 and above when the shared copy was modified after launch.
     */
    void moveFileTo(String folder, String rawFile) {
        String tmpFile1 = FileUtils.makeUniquePath(folder + "/" + FileUtils.getFileName(rawFile));
        if(tmpFile1 != null) {
            FileUtils.renameFile(new File(rawFile), new File(tmpFile1));
        }

        this.finishEdit(true, tmpFile1);
    }

    /**
     * Writes a quality-100 JPEG beside the source, with the extension replaced by .jpg and made
     * unique: /d/IMG_1.png becomes /d/IMG_1.jpg or another free name from makeUniquePath. On
     * success the source is deleted and the new path returned. On an IOException the partial file
     * is removed and null is returned. The path must contain a dot, since substring(0, -1) throws.
     */
    String convertToJpeg(String file) {
        boolean ok = true;
        if(file == null) {
            return null;
        } else {
            int dotIndex = file.lastIndexOf(".");
            String jpegFile = file.substring(0, dotIndex);
            jpegFile = jpegFile + ".jpg";
            jpegFile = FileUtils.makeUniquePath(jpegFile);
            if(file == null) {
                return null;
            } else if(jpegFile == null) {
                return null;
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(file);

                try {
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(jpegFile));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    ok = false;
                }

                if(!ok) {
                    File ffile = new File(jpegFile);
                    if(ffile.exists()) {
                        ffile.delete();
                    }

                    return null;
                } else {
                    if(ok) {
                        File tmpFile = new File(file);
                        if(tmpFile.exists()) {
                            tmpFile.delete();
                        }
                    }

                    return jpegFile;
                }
            }
        }
    }

    /**
     * On success the file is made a JPEG, has its GPS tags restored and is scanned before the list
     * reloads. On failure only reloadPhotos runs. A non-JPEG is converted first and keeps its name
     * if the conversion fails.
     */
    void finishEdit(boolean result, String fileName) {
        if(result) {
            this.pendingUpdate = true;
            if(!this.isJpeg(fileName)) {
                String secPath = this.convertToJpeg(fileName);
                if(secPath != null) {
                    fileName = secPath;
                }
            }

            // Applies when the file is a JPEG and photoTagWriter exists. GPS is written once; only
            // if that fails is the file re-encoded by saveAsJpeg, and only if that succeeds is the
            // write tried again.
            if(this.isJpeg(fileName) && this.photoTagWriter != null && !this.photoTagWriter.saveGps(fileName) && this.saveAsJpeg(fileName)) {
                this.photoTagWriter.saveGps(fileName);
            }

            // The progress overlay stays up while CopyAndScanTask works. Its delay callback sleeps
            // 100 ms. Its done callback reloads, which queries because pendingUpdate was set, then
            // hides the overlay.
            this.progressLayout.setVisibility(View.VISIBLE);
            CopyAndScanTask copyTask = new CopyAndScanTask(this, new String[]{fileName});
            copyTask.setDelayCallback(new CopyAndScanTask.CopyDelayCallback() {
                @Override
                public void onDelay() {
                    try {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Thread.sleep(100L);
                        } else {
                            Thread.sleep(100L);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            });
            copyTask.setDoneCallback(new CopyAndScanTask.CopyDoneCallback() {
                @Override
                public void onDone() {
                    PhotoViewerActivity.this.reloadPhotos();
                    PhotoViewerActivity.this.progressLayout.setVisibility(View.GONE);
                }
            });
            copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            this.reloadPhotos();
        }

    }

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep it alive.
     * Messages reach the base handler only while the activity still exists.
     */
    public static class ActivityHandler extends Handler {
        private WeakReference<PhotoViewerActivity> activityRef;

        private ActivityHandler(PhotoViewerActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PhotoViewerActivity activity = this.activityRef.get();
            if(activity == null) {
                ;
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Pages come straight from photos, so the adapter must be notified whenever photos is swapped.
     */
    class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PhotoViewerActivity.this.photos.size();
        }

        @Override
        public Fragment getItem(int i) {
            PhotoPageFragment fragment = new PhotoPageFragment(i);
            fragment.setUri("file://" + PhotoViewerActivity.this.photos.get(i).getPath());
            ExifReader ex = new ExifReader(PhotoViewerActivity.this.photos.get(i).getPath());
            ExifInfo exifInfo = ex.getInfo();
            boolean exifExists = ex.getExif() != null;
            ex.readOrientation();
            boolean orientationExists = exifExists && exifInfo.getOrientation() != null;
            int angle = 0;
            if(orientationExists) {
                String orientation = exifInfo.getOrientation();
                if(Integer.valueOf(orientation).intValue() == ExifInterface.ORIENTATION_NORMAL) {
                    angle = 0;
                } else if(Integer.valueOf(orientation).intValue() == ExifInterface.ORIENTATION_ROTATE_90) {
                    angle = 90;
                } else if(Integer.valueOf(orientation).intValue() == ExifInterface.ORIENTATION_ROTATE_180) {
                    angle = 180;
                } else if(Integer.valueOf(orientation).intValue() == ExifInterface.ORIENTATION_ROTATE_270) {
                    angle = 270;
                }
            }

            fragment.setOrientation(angle);
            // Recorded so onPageSelected can reach it; destroyItem removes the entry.
            PhotoViewerActivity.this.pageFragments.put(Integer.valueOf(i), fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            PhotoPageFragment fragment = PhotoViewerActivity.this.pageFragments.remove(Integer.valueOf(position));
            if(fragment != null && fragment.imageView != null) {
                fragment.showLoading();
                System.gc();
            }

        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so after a reload the
         * pages show the new list instead of fragments made for old positions.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Builds the share intent in the background and starts it from onPostExecute. The activity is
     * held weakly, and each step returns early if it is gone or finishing.
     */
    private static class ShareTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<PhotoViewerActivity> activityRef;
        /**
         * Cleared by onCancelled; the selection loop checks it together with isCancelled.
         */
        private volatile boolean running = true;
        ProgressDialog progressDialog;
        /**
         * 0 shares photos and POI text, 1 photos only, 2 POI text only.
         */
        int shareMode;
        Intent shareIntent = new Intent();

        private ShareTask(PhotoViewerActivity activity, int mode) {
            this.activityRef = new WeakReference(activity);
            this.shareMode = mode;
        }

        @Override
        protected void onPreExecute() {
            PhotoViewerActivity activity = this.activityRef.get();
            if(activity == null || activity.isFinishing()) {
                return;
            }

            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setMessage(activity.getString(com.calletor.gpsmapcamera.R.string.sharePhotos_dialogMessage));
            this.progressDialog.setCancelable(false);
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ShareTask.this.cancel(true);
                }
            });
            this.progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            this.running = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            PhotoViewerActivity activity = this.activityRef.get();
            if(activity == null || activity.isFinishing()) {
                return null;
            }

            // Modes with photos use SEND_MULTIPLE with type image/jpeg, even for a single photo.
            // Text-only uses SEND with text/plain.
            if(this.shareMode == 0 || this.shareMode == 1) {
                this.shareIntent.setAction("android.intent.action.SEND_MULTIPLE");
                this.shareIntent.setType("image/jpeg");
            } else if(this.shareMode == 2) {
                this.shareIntent.setAction("android.intent.action.SEND");
                this.shareIntent.setType("text/plain");
            }

            if(this.shareMode == 0) {
                this.shareIntent.putExtra("android.intent.extra.SUBJECT", "Here are some photos and POI texts.");
            } else if(this.shareMode == 1) {
                this.shareIntent.putExtra("android.intent.extra.SUBJECT", "Here are some photos.");
            } else if(this.shareMode == 2) {
                this.shareIntent.putExtra("android.intent.extra.SUBJECT", "Here are some POI texts.");
            }

            StringBuffer searchBuf = new StringBuffer();
            StringBuffer streetViewBuf = new StringBuffer();
            StringBuffer bodyBuf = new StringBuffer();
            ArrayList fileUris = new ArrayList();
            // In selection mode every selected position is shared, in HashMap iteration order,
            // which need not match list order. Otherwise only the photo at currentIndex is shared.
            if(activity.isSelectionMode()) {
                for(Map.Entry<Integer, EmptyRecord> nowMap : activity.selectedPhotos.entrySet()) {
                    if(!this.running) {
                        return null;
                    }

                    if(this.isCancelled()) {
                        break;
                    }

                    int pos = nowMap.getKey().intValue();
                    String filePath = activity.photos.get(pos).getPath();
                    if(this.shareMode == 0 || this.shareMode == 1) {
                        File ret = new File(filePath);
                        // Each file gets a fresh URI from fileUriProvider after a reset.
                        activity.fileUriProvider.reset();
                        Uri uri = activity.fileUriProvider.getUri(ret);
                        fileUris.add(uri);
                    }

                    if(this.shareMode == 0 || this.shareMode == 2) {
                        MapLinks mapLinks = new MapLinks();
                        // Links are added only when buildLinks succeeds for the file. Each kept
                        // link is written as the file name and then the URL, each on its own line.
                        if(mapLinks.buildLinks(activity, filePath)) {
                            String fileName = FileUtils.getFileName(filePath);
                            String url = mapLinks.getSearchUrl();
                            if(url != null) {
                                searchBuf.append(fileName);
                                searchBuf.append("\n");
                                searchBuf.append(url);
                                searchBuf.append("\n");
                            }

                            String streetViewUrl = mapLinks.getPanoUrl();
                            if(streetViewUrl != null) {
                                streetViewBuf.append(fileName);
                                streetViewBuf.append("\n");
                                streetViewBuf.append(streetViewUrl);
                                streetViewBuf.append("\n");
                            }
                        }
                    }
                }

                // The body has a lat/lng header, the search entries, a blank line, a street view
                // header and then the panorama entries. For one photo a.jpg with both links it
                // reads: header, a.jpg, its search URL, blank line, header, a.jpg, its panorama
                // URL.
                bodyBuf.append(activity.getString(com.calletor.gpsmapcamera.R.string.sharePhotos_GotoMapLatLng_list) + ":----------\n");
                bodyBuf.append(searchBuf);
                bodyBuf.append("\n");
                bodyBuf.append(activity.getString(com.calletor.gpsmapcamera.R.string.sharePhotos_GotoMapStreetView_list) + ":----------\n");
                bodyBuf.append(streetViewBuf);
                if(this.shareMode == 0 || this.shareMode == 1) {
                    // STREAM carries the URIs, with read permission granted to the receiver. TEXT
                    // is attached only in modes 0 and 2.
                    this.shareIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", fileUris);
                    this.shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                if(this.shareMode == 0 || this.shareMode == 2) {
                    this.shareIntent.putExtra("android.intent.extra.TEXT", bodyBuf.toString());
                }

                return null;
            } else {
                // The same steps are applied to the single photo at currentIndex.
                String name = activity.photos.get(activity.getCurrentIndex()).getPath();
                if(this.shareMode == 0 || this.shareMode == 1) {
                    File f = new File(name);
                    activity.fileUriProvider.reset();
                    Uri uri = activity.fileUriProvider.getUri(f);
                    fileUris.add(uri);
                }

                if(this.shareMode == 0 || this.shareMode == 2) {
                    MapLinks mapLinks = new MapLinks();
                    if(mapLinks.buildLinks(activity, name)) {
                        String fileName = FileUtils.getFileName(name);
                        String url = mapLinks.getSearchUrl();
                        if(url != null) {
                            searchBuf.append(fileName);
                            searchBuf.append("\n");
                            searchBuf.append(url);
                            searchBuf.append("\n");
                        }

                        String streetViewUrl = mapLinks.getPanoUrl();
                        if(streetViewUrl != null) {
                            streetViewBuf.append(fileName);
                            streetViewBuf.append("\n");
                            streetViewBuf.append(streetViewUrl);
                            streetViewBuf.append("\n");
                        }
                    }
                }

                bodyBuf.append(activity.getString(com.calletor.gpsmapcamera.R.string.sharePhotos_GotoMapLatLng_list) + ":----------\n");
                bodyBuf.append(searchBuf);
                bodyBuf.append("\n");
                bodyBuf.append(activity.getString(com.calletor.gpsmapcamera.R.string.sharePhotos_GotoMapStreetView_list) + ":----------\n");
                bodyBuf.append(streetViewBuf);
                if(this.shareMode == 0 || this.shareMode == 1) {
                    this.shareIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", fileUris);
                    this.shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                if(this.shareMode == 0 || this.shareMode == 2) {
                    this.shareIntent.putExtra("android.intent.extra.TEXT", bodyBuf.toString());
                }

                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            PhotoViewerActivity activity = this.activityRef.get();
            if(activity == null || activity.isFinishing()) {
                ;
            }

        }

        @Override
        protected void onPostExecute(Void v) {
            PhotoViewerActivity activity = this.activityRef.get();
            if(activity == null || activity.isFinishing()) {
                return;
            }

            activity.startActivityForResult(this.shareIntent, 104);
            this.progressDialog.dismiss();
            super.onPostExecute(v);
        }
    }
}
