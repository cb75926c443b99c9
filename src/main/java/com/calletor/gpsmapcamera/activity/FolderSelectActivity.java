/*
 * Lets the user browse storage, pick a writable folder and hand it back to the caller. onCreate
 * reads the starting path from the "folder_path" extra and builds a fixed root list: four default
 * folders, the primary storage root, then each writable secondary volume. It then binds the views
 * and shows that root list. Tapping a row raises navigationDepth and calls listFolder, which swaps
 * folderFiles and folderNames for the sorted subdirectories and moves a FileObserver onto that
 * folder so outside changes refresh the list. Tapping a row's radio button selects its path if
 * writable, and Back returns the selection with RESULT_OK; onResume instead finishes with
 * RESULT_CANCELED when camera, storage or location permission is missing.
 */
package com.calletor.gpsmapcamera.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.util.AlertUtils;
import com.calletor.gpsmapcamera.util.ButtonUtils;
import com.calletor.gpsmapcamera.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FolderSelectActivity extends Activity
{
	/**
	 * Volume kinds returned by getVolumeType and turned into row icons by getFolderIcon;
	 * VOLUME_NONE means the path matched no known root exactly.
	 */
	private static final int VOLUME_NONE = 0;
	private static final int VOLUME_PHONE = 1;
	private static final int VOLUME_SDCARD = 2;
	private static final int VOLUME_USB = 3;

	final public int sdkVersion = android.os.Build.VERSION.SDK_INT;
	Activity activity;
	TextView folderPathView;
	Button parentButton, topButton, newFolderButton;
	HorizontalScrollView scrollView;
	TextView selectFolderLabel, noFoldersLabel;
	ListView folderList;
	FolderAdapter adapter;

	/**
	 * Starts as the caller's folder_path extra, changes only when a writable row's radio is
	 * tapped, and is what onBackPressed returns.
	 */
	String selectedFolderPath = "";
	/**
	 * Last path whose radio was tapped, kept even when the write check rejects it.
	 */
	String candidatePath = "";
	/**
	 * 0 means the fixed root list built from allFolders. Each tap into a folder adds one, and the
	 * parent button removes one.
	 */
	int navigationDepth = 0;

	/**
	 * These become root positions 0 to 3, and getView relabels exactly those positions with fixed
	 * strings, so their order here must match that labelling.
	 */
	public String defaultNewFolderPath = FileUtils.getAppFolder();
	public String defaultOldFolderPath = FileUtils.getAppFolderAlt();
	public String cameraFolderPath = FileUtils.getDcimDirectory();
	public String pictureFolderPath = FileUtils.getPicturesDirectory();
	/**
	 * storageRoots and externalVolumes feed allFolders and are also what getVolumeType compares
	 * against, case-insensitively, to choose a root row's icon.
	 */
	public ArrayList<String> storageRoots = new ArrayList<String>();
	public ArrayList<String> externalVolumes = new ArrayList<String>();
	public ArrayList<String> allFolders = new ArrayList<String>();

	/**
	 * Both lists are indexed by the adapter's row position and are rebuilt together in
	 * resetFolderList and listFolder.
	 */
	private List<String> folderNames = new ArrayList<String>();
	/**
	 * The directory listed when navigationDepth is above 0; resetFolderList does not clear it, so
	 * it keeps the last listed folder at the root list.
	 */
	private File currentFolder;
	private File[] folderFiles;
	/**
	 * Watches only the listed folder; null while the root list is shown.
	 */
	private FileObserver folderObserver;
	/**
	 * Last name confirmed in the new-folder dialog; it pre-fills the next dialog.
	 */
	private String newFolderName = "";

	/**
	 * Back is how the choice is confirmed: the observer is stopped and selectedFolderPath is
	 * returned under folder_path with RESULT_OK, even when it was never changed.
	 */
	@Override
	public void onBackPressed()
	{
		if (this.folderObserver != null)
		{
			this.folderObserver.stopWatching();
		}
		this.folderObserver = null;
		Intent dataIntent = new Intent();
		Bundle extras = new Bundle();
		extras.putString("folder_path", this.selectedFolderPath);
		dataIntent.putExtras(extras); // package extras
		setResult(Activity.RESULT_OK, dataIntent); // set the result properly
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_select);

		activity = this;
		// The caller must start this activity with extras holding folder_path; getExtras() is
		// dereferenced directly.
		this.selectedFolderPath = getIntent().getExtras().getString("folder_path");

		this.storageRoots.add(Environment.getExternalStorageDirectory().toString());

		externalVolumes = FileUtils.getSecondaryStorages();
		// After this loop only volumes that pass FileUtils.canWriteDirectory remain, so an
		// unwritable card never shows in the root list or gets a volume icon from getVolumeType.
		Iterator<String> iterator = externalVolumes.iterator();
		while (iterator.hasNext())
		{
			String folderPath = iterator.next();
			if (!FileUtils.canWriteDirectory(folderPath))
			{
				// restart the scan after each removal
				if (sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					externalVolumes.remove(folderPath);
					iterator = externalVolumes.iterator();
				}
				else
				{
					externalVolumes.remove(folderPath);
					iterator = externalVolumes.iterator();
				}
			}
		}

		// all folders
		this.allFolders.add(this.defaultNewFolderPath);
		this.allFolders.add(this.defaultOldFolderPath);
		this.allFolders.add(this.cameraFolderPath);
		this.allFolders.add(this.pictureFolderPath);
		// Root order is the four defaults, then the primary root, then writable secondary volumes;
		// with one writable SD card allFolders holds six entries and the card is position 5.
		for (int i=0; i<this.storageRoots.size(); i++)
		{
			this.allFolders.add(this.storageRoots.get(i));
		}
		for (int i=0; i<this.externalVolumes.size(); i++)
		{
			this.allFolders.add(this.externalVolumes.get(i));
		}

 		// bindViews must run first, because resetFolderList sets button states and updateView
 		// writes into the views it binds.
 		bindViews();
		resetFolderList();
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Watching stops while paused; onResume restarts the same observer if all permissions still
	 * hold.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		if (this.folderObserver != null)
		{
			this.folderObserver.stopWatching();
		}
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

		// The three permissions are checked on every resume; losing any one finishes the activity
		// with RESULT_CANCELED and an empty intent, so no folder is returned.
		boolean permissionGranted = true;

		int permissionCamera = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
		if (permissionCamera == android.content.pm.PackageManager.PERMISSION_GRANTED)
		{ }
		else
		{
			permissionGranted = false;
		}

		int permissionStorage = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStorage == android.content.pm.PackageManager.PERMISSION_GRANTED)
		{ }
		else
		{
			permissionGranted = false;
		}

		int permissionLocation = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
		if (permissionLocation == android.content.pm.PackageManager.PERMISSION_GRANTED)
		{ }
		else
		{
			permissionGranted = false;
		}

		if (permissionCamera == android.content.pm.PackageManager.PERMISSION_GRANTED
				&& permissionStorage == android.content.pm.PackageManager.PERMISSION_GRANTED
				&& permissionLocation == android.content.pm.PackageManager.PERMISSION_GRANTED)
		{
		}
		else
		{
			permissionGranted = false;
		}

		if (permissionGranted)
		{
			// An observer exists only while a folder is listed, so at the root list nothing is
			// restarted.
			if (this.folderObserver != null)
			{
				this.folderObserver.startWatching();
			}
		}
		else
		{
			setResult(Activity.RESULT_CANCELED, new Intent());
			finish();
		}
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


	/**
	 * Returns a string resource id for the toast. mkdir is tried only when a name is set and
	 * currentFolder is writable; an existing entry gives already_exists. A read-only folder gives
	 * no_write_access, and a null folder or failed mkdir gives the generic error.
	 */
	private int createFolder()
	{
		if (this.newFolderName == null || this.currentFolder == null || !this.currentFolder.canWrite())
		{
		}
		else
		{
			File newFolder = new File(this.currentFolder, this.newFolderName);
			if (newFolder.exists())
			{
				return R.string.create_folder_error_already_exists;
			}
			if (newFolder.mkdir())
			{
				// The list is not reloaded here; the folder observer's CREATE event triggers
				// refreshFolder.
				return R.string.create_folder_success;
			}
		}
		if (this.currentFolder != null && !this.currentFolder.canWrite())
		{
			return R.string.create_folder_error_no_write_access;
		}
		return R.string.create_folder_error;
	}

	private void bindViews()
	{
		this.folderPathView = (TextView)findViewById(R.id.tv_save_folder);
		this.parentButton = (Button)findViewById(R.id.btn_folder_left);
		this.topButton = (Button)findViewById(R.id.btn_folder_up);
		this.newFolderButton = (Button)findViewById(R.id.btn_folder_new);
		this.scrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
		this.selectFolderLabel = (TextView)findViewById(R.id.tv_select_folder);
		this.noFoldersLabel = (TextView)findViewById(R.id.tv_no_folders);
		this.folderList = (ListView)findViewById(R.id.lv_folder);

		// Depth drops first. At 0 the root list comes back; otherwise the parent of currentFolder
		// is listed. Example: root, tap DCIM (depth 1), tap Camera (depth 2); one press lists DCIM
		// at depth 1, a second restores the root list.
		this.parentButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				navigationDepth--;
				if (navigationDepth == 0)
				{
					resetFolderList();
					// resetFolderList does not notify the adapter itself, so each caller must.
					adapter.notifyDataSetChanged();
				}
				else if (currentFolder != null)
				{
					File parentFolder = currentFolder.getParentFile();
					if (parentFolder != null)
					{
						listFolder(parentFolder);
					}
				}
			}
		});

		// Jumps straight to the root list from any depth.
		this.topButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				resetFolderList();
				adapter.notifyDataSetChanged();
			}
		});

		this.newFolderButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showNewFolderDialog();
			}
		});

		this.adapter = new FolderAdapter(); // set adapter
		this.folderList.setAdapter(adapter);
	}

	private void showNewFolderDialog()
	{
		View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
		final TextView messageText = (TextView)dialogLayout.findViewById(R.id.msgText);
		final EditText editText = (EditText)dialogLayout.findViewById(R.id.editText);

		editText.setText(this.newFolderName);
		messageText.setText(getString(R.string.create_folder_msg, this.newFolderName));

		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.create_folder_label)
				.setView(dialogLayout)
				.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					})
			.setPositiveButton(R.string.confirm_label, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
						// The typed name is stored first because createFolder reads it from the
						// field, not from the dialog.
						newFolderName = editText.getText().toString();
						Toast.makeText(FolderSelectActivity.this, createFolder(), Toast.LENGTH_SHORT).show();
					}
				})
			.show();

		// AlertDialog only creates its buttons during show(), so this lookup must come after it;
		// confirm starts disabled when the pre-filled name is empty.
		final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		positiveButton.setEnabled(editText.getText().length() != 0);
		editText.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// With zero characters confirm stays disabled, so createFolder is never reached
				// from this dialog with an empty name.
				positiveButton.setEnabled(s.length() != 0);
				messageText.setText(getString(R.string.create_folder_msg, new Object[] { s.toString() }));
			}
		});

		editText.setVisibility(View.VISIBLE);
	}

	/**
	 * Called from observer events on the UI thread; listFolder returns early at depth 0, so a late
	 * event after returning to the root list changes nothing.
	 */
	private void refreshFolder()
	{
		if (this.currentFolder != null)
		{
			listFolder(this.currentFolder);
		}
	}

	void updateView()
	{
		// The header shows the selected path. Below it, the root list gets an empty label and a
		// listed folder shows its absolute path; the scroll is posted so it runs after the new
		// text is laid out.
		this.folderPathView.setText(this.selectedFolderPath);
		if (this.navigationDepth == 0)
		{
			this.selectFolderLabel.setText("");
			this.scrollView.post(new Runnable()
			{
				public void run()
				{
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
		else
		{
			if (this.currentFolder != null)
			{
				this.selectFolderLabel.setText(this.currentFolder.getAbsolutePath());
			}
			this.scrollView.post(new Runnable()
			{
				public void run()
				{
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
		}

		// An empty folder swaps the list for the "no folders" label.
		if (this.folderNames.size() == 0)
		{
			this.noFoldersLabel.setVisibility(View.VISIBLE);
			this.folderList.setVisibility(View.GONE);
		}
		else
		{
			this.noFoldersLabel.setVisibility(View.GONE);
			this.folderList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Restores depth 0 and the fixed root list. The observer is dropped because no single folder
	 * is shown, and all three buttons are disabled so New Folder cannot target the stale
	 * currentFolder. The caller notifies the adapter.
	 */
	void resetFolderList()
	{
		if (this.folderObserver != null)
		{
			this.folderObserver.stopWatching();
		}
		this.folderObserver = null;
		this.navigationDepth = 0;
		this.folderNames.clear();
		this.folderFiles = new File[this.allFolders.size()];
		for (int i=0; i<this.allFolders.size(); i++)
		{
			this.folderNames.add(this.allFolders.get(i));
			this.folderFiles[i] = new File(this.allFolders.get(i));
		}

		this.parentButton.setEnabled(false);
		this.topButton.setEnabled(false);
		this.newFolderButton.setEnabled(false);
		updateView();
	}

	/**
	 * Fires on entries created, deleted or moved in or out of path. FileObserver delivers events
	 * on its own thread, so the refresh is posted to the UI thread.
	 */
	private FileObserver createFolderObserver(String path)
	{
		return new FileObserver(path, FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE)
		{
			public void onEvent(int event, final String path)
			{
				if (activity != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							refreshFolder();
						}
					});
				}
			}
		};
	}

	/**
	 * Only an exact, case-insensitive match with a root counts, so subfolders of a volume give
	 * VOLUME_NONE. A secondary volume whose path contains "usb" in any case is USB: a path ending
	 * in usbotg gives VOLUME_USB, one ending in sdcard1 gives VOLUME_SDCARD.
	 */
	int getVolumeType(String folderPath)
	{
		for (int i=0; i<this.storageRoots.size(); i++)
		{
			if (folderPath.compareToIgnoreCase(this.storageRoots.get(i)) == 0)
			{
				return VOLUME_PHONE;
			}
		}
		for (int i=0; i<this.externalVolumes.size(); i++)
		{
			if (folderPath.compareToIgnoreCase(this.externalVolumes.get(i)) == 0)
			{
				if (folderPath.toLowerCase(Locale.US).contains("usb"))
				{
					return VOLUME_USB;
				}
				else
				{
					return VOLUME_SDCARD;
				}
			}
		}
		return VOLUME_NONE;
	}

	private void listFolder(File folder)
	{
		// Does nothing at depth 0, so callers raise navigationDepth before calling.
		if (this.navigationDepth == 0)
		{
			return;
		}
		if (folder == null || !folder.isDirectory())
		{
		}
		else
		{
			// listFiles returns null for an unreadable folder; then the lists, currentFolder and
			// observer all stay as they were and only the views are updated.
			File[] filesAndFolders = folder.listFiles();
			if (filesAndFolders != null)
			{
				// Two passes: the first counts entries that FileUtils.isUsableDirectory accepts to
				// size the array exactly; the second steps index through every entry and i only on
				// accepted ones. If entries 1 and 3 of four pass, folderSize is 2 and index ends
				// at 4.
				int folderSize = 0;
				for (File file : filesAndFolders) 
				{
					if (FileUtils.isUsableDirectory(file))
					{
						++folderSize;
					}
				}

				this.folderFiles = new File[folderSize];
				this.folderNames.clear();
				int index = 0;
				for (int i=0; i<folderSize;)
				{
					if (FileUtils.isUsableDirectory(filesAndFolders[index]))
					{
						this.folderFiles[i] = filesAndFolders[index];
						this.folderNames.add(filesAndFolders[index].getName());
						++i;
					}
					++index;
				}
				// File sorts by pathname and String by name, giving alphabetical rows.
				Arrays.sort(this.folderFiles);
				Collections.sort(this.folderNames);
				this.currentFolder = folder;
				this.adapter.notifyDataSetChanged();
				// Watch the shown folder so changes inside it refresh the list. Only the shown folder
				// is watched, so the previous observer stops.
				if (this.folderObserver != null)
				{
					this.folderObserver.stopWatching();
				}
				this.folderObserver = createFolderObserver(this.currentFolder.getAbsolutePath());
				this.folderObserver.startWatching();
			}

		}
		updateView();
	}

	/**
	 * Any other value, including VOLUME_NONE, falls back to the plain folder icon.
	 */
	int getFolderIcon(int volumeType)
	{
		if (volumeType == VOLUME_PHONE)
		{
			return R.drawable.folder_phone_128;
		}
		if (volumeType == VOLUME_SDCARD)
		{
			return R.drawable.folder_sdcard_128;
		}
		if (volumeType == VOLUME_USB)
		{
			return R.drawable.folder_usbdrive_128;
		}
		return R.drawable.folder_folder_128;
	}

	/**
	 * Reads folderNames and folderFiles live, so every replacement of those lists must be followed
	 * by notifyDataSetChanged.
	 */
	private class FolderAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public FolderAdapter()
		{
			this.inflater = ((LayoutInflater)FolderSelectActivity.this.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}

		public int getCount()
		{
			return FolderSelectActivity.this.folderNames.size();
		}

		/**
		 * Returns the position itself; rows are resolved through folderFiles, not through getItem.
		 */
		public Object getItem(int position)
		{
			return Integer.valueOf(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint("NewApi")
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = this.inflater.inflate(R.layout.folder_lv_item, null);
				holder = new ViewHolder();
				holder.root = ((LinearLayout)convertView.findViewById(R.id.folder_item_root));
			    holder.radio = ((RadioButton)convertView.findViewById(R.id.folder_item_radio));
			    holder.name = ((TextView)convertView.findViewById(R.id.folder_item_name));
				holder.image = ((ImageView)convertView.findViewById(R.id.folder_item_image));
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

		    // Listeners are attached on every bind, not only on inflate, because a recycled row
		    // must act on its new position.
		    holder.root.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// A folder that is missing or cannot be listed is not entered, so the depth
					// keeps matching the list shown.
					if (folderFiles != null && position < folderFiles.length && folderFiles[position].listFiles() == null)
					{
						return;
					}
					parentButton.setEnabled(true);
					topButton.setEnabled(true);
					newFolderButton.setEnabled(true);
					// Depth rises before listFolder, which ignores calls made at depth 0.
					++navigationDepth;
					if (folderFiles != null && position >= 0 && position < folderFiles.length)
					{
						listFolder(folderFiles[position]);
					}
				}
			});

		    holder.radio.setOnClickListener(new View.OnClickListener()
		     {
		    	 public void onClick(View v)
		    	 {
					 // A path that fails the write check shows an alert and keeps the old
					 // selection; either way the rebind moves the check mark and highlight.
					 candidatePath = folderFiles[position].getAbsolutePath();
					 if (!FileUtils.canWriteDirectory(candidatePath))
			    	 {
						 AlertUtils.showAlert(FolderSelectActivity.this, "Cannot write Path = " + candidatePath);
			    	 }
			    	 else
			    	 {
						 selectedFolderPath = candidatePath;
			    	 }
			    	 adapter.notifyDataSetChanged();
				    updateView();
		    	 }
		     });

			// At the root, rows 0 to 3 get fixed labels and the plain icon, while later rows show
			// their full path and an icon chosen by volume type.
			if (navigationDepth == 0)
			{
				int folderRes = R.drawable.folder_folder_128;
				if (position == 0)
				{
					holder.name.setText(getString(R.string.folder_name_default_new_folder));
				}
				else if (position == 1)
				{
					holder.name.setText(getString(R.string.folder_name_default_old_folder));
				}
				else if (position == 2)
				{
					holder.name.setText(getString(R.string.folder_name_camera_folder));
				}
				else if (position == 3)
				{
					holder.name.setText(getString(R.string.folder_name_picture_folder));
				}
				else
				{
					holder.name.setText(folderNames.get(position));
					folderRes = getFolderIcon(getVolumeType(folderNames.get(position)));
				}
				ButtonUtils.setImageDrawable(holder.image, getResources().getDrawable(folderRes));
			}
			else
			{
				holder.name.setText(folderNames.get(position));
				ButtonUtils.setImageDrawable(holder.image, getResources().getDrawable(R.drawable.folder_folder_128));
			}

		    // Only the row whose absolute path equals selectedFolderPath exactly is checked and
		    // tinted; the else branch resets recycled rows.
		    if (folderFiles[position].getAbsolutePath().equals(selectedFolderPath))
		    {
		    	holder.name.setTextColor(0xFF7EC91C);
		        holder.radio.setChecked(true);
		    }
		    else
		    {
		    	holder.name.setTextColor(Color.WHITE);
		        holder.radio.setChecked(false);
		    }
		    return convertView;
		}

		/**
		 * Caches a row's views in its tag so recycled rows skip findViewById.
		 */
		private class ViewHolder
		{
			LinearLayout root;
			RadioButton radio;
			TextView name;
			ImageView image;

			private ViewHolder() {}
		}
	}
}
