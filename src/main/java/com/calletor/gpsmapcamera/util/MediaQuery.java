/*
 * Queries the device's external image store through the ContentResolver. One method maps a file
 * path to the bucket id of its matching image row. The other fills a FileEntry from the most
 * recently modified image that passes a MIME-type filter, or marks the entry disabled when no
 * image does.
 */
package com.calletor.gpsmapcamera.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.calletor.gpsmapcamera.GpsMapCameraConstants;
import com.calletor.gpsmapcamera.activity.ActivityCodes;

public class MediaQuery {

    public static String getBucketId(Context context, final String filePath) {
        final String IMG_PROJECTION[] = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = {String.valueOf(filePath)};
        // Rows are matched on the exact DATA path and sorted newest first, so moveToFirst picks
        // the most recently modified row when several share the path.
        Cursor cur = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMG_PROJECTION,
                selection,
                selectionArgs,
                MediaStore.Images.Media.DATE_MODIFIED+ " DESC"
        );
        if (cur != null) {
            String bucketId = null;
            if (cur.moveToFirst()) {
                long currentId     = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media._ID));
                bucketId           = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                String bucketName  = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                String data        = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            // The cursor is closed before returning; null comes back when the query yields no
            // cursor, no row, or a null bucket id.
            cur.close();
            if(bucketId != null) {
                return bucketId;
            }
        }
        return null;
    }

    public static void loadLatestImage(Context context, FileEntry fileEntry) {
        final String IMG_PROJECTION[] = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED
        };
        // The filter follows this constant: ActivityCodes.ALL drops the selection so every image
        // matches, JPEG_AND_PNG allows both types, and any other value keeps JPEG only.
        int imageType = GpsMapCameraConstants.QUATERNARY_CODE;
        String imageQuery = "mime_type='image/jpeg'";
        if(imageType == ActivityCodes.ALL) {
            imageQuery = null;
        }
        else if(imageType == ActivityCodes.JPEG_AND_PNG) {
            imageQuery = "mime_type='image/jpeg'" + " OR " + "mime_type='image/png'";
        }
        Cursor cur = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMG_PROJECTION, imageQuery, null, MediaStore.Images.Media.DATE_MODIFIED+ " DESC");
        if(cur.moveToFirst()) {
            long id = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media._ID));
            String path = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
            long dateModified = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
            // The row id is stored as a string in path and the file path in title, while timestamp
            // holds DATE_MODIFIED as the store reports it.
            fileEntry.path = Long.toString(id);
            fileEntry.title = path;
            fileEntry.timestamp = dateModified;
            fileEntry.enabled = true;
        }
        else {
            fileEntry.enabled = false;
        }
        cur.close();
    }
}
