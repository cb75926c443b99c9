/*
 * Shows the photo records as a RecyclerView strip of thumbnails kept in step with
 * PhotoViewerActivity. A tap or long press moves the activity's current index, current path and
 * pager to that position, and may add or remove the position in the activity's selectedPhotos.
 * Selection mode is started only by a long press while it is off; after that, taps and long
 * presses both toggle. Each bind reads the photo's EXIF data to rotate the thumbnail and to show a
 * GPS badge when a latitude is present. Every click ends with notifyDataSetChanged, so every
 * visible row rebinds and reads EXIF again.
 */
package com.calletor.gpsmapcamera.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import image.loader.core.display.thumb.ThumbLoader;
import image.loader.core.display.thumb.ThumbRequest;

import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.PhotoViewerActivity;
import com.calletor.gpsmapcamera.activity.model.EmptyRecord;
import com.calletor.gpsmapcamera.activity.model.Record;
import com.calletor.gpsmapcamera.exif.ExifInfo;
import com.calletor.gpsmapcamera.exif.ExifReader;
import com.calletor.gpsmapcamera.util.ButtonUtils;

import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
    PhotoViewerActivity activity;
    ArrayList<Record> items;
    ThumbLoader loader;

    public PhotoAdapter(
            PhotoViewerActivity activity,
            ArrayList<Record> items,
            ThumbLoader loader,
            int currentIndex) {
        this.activity = activity;
        this.items = items;
        this.loader = loader;
    }

    /**
     * Replaces the list with no notify call, so rows already bound keep their old content until
     * the caller notifies the adapter.
     */
    public void setItems(ArrayList<Record> items) {
        this.items = items;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout parameters.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_view_item, parent, false);

        // The two listeners route each holder's adapter position back into this adapter's click
        // handlers.
        PhotoViewHolder vh = new PhotoViewHolder(
                v,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        onPhotoClick(position);
                    }
                },
                new OnItemLongClickListener() {
                    @Override
                    public void onItemLongClick(int position) {
                        onPhotoLongClick(position);
                    }
                });

        return vh;
    }

    /**
     * Outside selection mode a tap only moves the current photo. Inside it, the tap also toggles:
     * with key 3 present, tapping 3 removes it, while tapping 4 adds an EmptyRecord under 4.
     */
    public void onPhotoClick(int position) {
        if (activity.isSelectionMode()) {
            if (activity.selectedPhotos.get(position) != null) {
                activity.selectedPhotos.remove(Integer.valueOf(position));
            } else {
                EmptyRecord fileInfo = new EmptyRecord();
                activity.isWritableAt(position, items);
                activity.isJpegAt(position, items);
                activity.selectedPhotos.put(position, fileInfo);
            }
            activity.updateSelectionUi();
        }
        // Open view pager at the selected position
        activity.viewState.currentIndex = position;
        activity.currentPath = items.get(position).getPath();
        activity.photoPager.setCurrentItem(position);
        // A full rebind is needed because the highlight leaves the old current row as well as
        // reaching the new one.
        notifyDataSetChanged();
    }

    /**
     * The first long press clears any earlier selection and starts selection mode holding only
     * this position; later long presses toggle like taps.
     */
    public void onPhotoLongClick(int position) {
        if (!activity.isSelectionMode()) { // first select photo
            activity.viewState.selectionMode = true;
            activity.selectedPhotos.clear();
            EmptyRecord fileInfo = new EmptyRecord();
            activity.isWritableAt(position, items);
            activity.isJpegAt(position, items);
            activity.selectedPhotos.put(position, fileInfo);
        } else {
            if (activity.selectedPhotos.get(position) != null) {
                activity.selectedPhotos.remove(Integer.valueOf(position));
            } else {
                EmptyRecord fileInfo = new EmptyRecord();
                activity.isWritableAt(position, items);
                activity.isJpegAt(position, items);
                activity.selectedPhotos.put(position, fileInfo);
            }
        }
        activity.viewState.currentIndex = position;
        activity.currentPath = items.get(position).getPath();
        activity.updateSelectionUi();
        // Open view pager at the selected position
        activity.photoPager.setCurrentItem(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final PhotoViewHolder viewHolder, int position) {
        // Only the row at the activity's current index gets the opaque highlight colour; every
        // other row gets the darker one, so reused views never keep a stale highlight.
        if (activity.getCurrentIndex() == position) {
            viewHolder.itemRoot.setBackgroundColor(0xFFFFFF00);
        } else {
            viewHolder.itemRoot.setBackgroundColor(0xFF666666);
        }
        // Check icons appear only in selection mode; otherwise the icon's background is cleared so
        // a recycled row shows no stale mark.
        if (activity.isSelectionMode()) {
            if (activity.selectedPhotos.get(position) != null) {
                ButtonUtils.setBackground(viewHolder.selectIcon, activity.getResources().getDrawable(R.drawable.check_enable));
            } else {
                ButtonUtils.setBackground(viewHolder.selectIcon, activity.getResources().getDrawable(R.drawable.check_disable));
            }
        } else {
            viewHolder.selectIcon.setBackgroundColor(Color.TRANSPARENT);
        }
        // Load the thumbnail rotated by its EXIF orientation
        ThumbRequest param = new ThumbRequest();
        // The cache key is the record's MediaStore _id as text, so each photo has a key of its own.
        param.key = String.valueOf(items.get(position).getId());
        ExifReader exifReader = new ExifReader(items.get(position).getPath());
        ExifInfo exifInfo = exifReader.getInfo();
        int degree = 0;
        boolean result = false;
        boolean exifExist = false;
        // When getExif is null, the orientation and GPS values read below are ignored, so the
        // photo gets rotation 0 and no badge.
        exifExist = (exifReader.getExif() != null);
        exifReader.readOrientation();
        result = (exifInfo.getOrientation() != null);
        //EXIF方向值转换为旋转角度
        if (exifExist && result) {
            String orientationID = exifInfo.getOrientation();
            // Integer.valueOf throws NumberFormatException if the orientation text is not numeric.
            // Example: "6" leads to degree 90, while a value such as 2 matches no branch and stays
            // 0.
            if (Integer.valueOf(orientationID) == 1) {
                //0度，无需旋转
            } else if (Integer.valueOf(orientationID) == 6) {
                //顺时针旋转90度
                degree = 90;
            } else if (Integer.valueOf(orientationID) == 3) {
                //顺时针旋转180度
                degree = 180;
            } else if (Integer.valueOf(orientationID) == 8) {
                //顺时针旋转270度
                degree = 270;
            } else {
                //其他值不旋转
            }
        }
        // The rotation travels as text, for example "90" for orientation 6 and "0" for 1 or an
        // unlisted value.
        param.rotation = String.valueOf(degree);
        loader.load(param, viewHolder.imageView);
        exifReader.readGpsInfo();
        // Only the latitude is checked; the longitude plays no part in showing the badge.
        result = exifExist && (exifInfo.getGpsLatitude() != null);
        if (result) {
            ButtonUtils.setBackground(viewHolder.gpsIcon, activity.getResources().getDrawable(R.drawable.gps_icon_64x64));
        } else {
            viewHolder.gpsIcon.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemRoot;
        ImageView imageView;
        ImageView selectIcon;
        ImageView gpsIcon;
        PhotoViewHolder(
                View itemView,
                final OnItemClickListener clickListener,
                final OnItemLongClickListener longClickListener) {
            super(itemView);
            itemRoot = (RelativeLayout) itemView.findViewById(R.id.rl_root);
            imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            selectIcon = (ImageView) itemView.findViewById(R.id.selectIcon);
            gpsIcon = (ImageView) itemView.findViewById(R.id.gpsIcon);
            itemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives -1 while the row has no position, for example
                    // during removal, and such taps are dropped.
                    if (clickListener != null) {
                        int position = getAdapterPosition();
                        if (position != -1) {
                            clickListener.onItemClick(position);
                        }
                    }
                }
            });
            itemRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null) {
                        int position = getAdapterPosition();
                        if (position != -1) {
                            longClickListener.onItemLongClick(position);
                        }
                    }
                    // Returning true consumes the long press, so the normal click does not also
                    // fire.
                    return true;
                }
            });
        }
    }
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }
}
