// Stands for the phone's media store (content provider of authority "media"): its images table is
// read from the image files on external storage (and the public folders) at each call. Queries answer the asked columns
// (_id, _data, _display_name, date_modified, bucket_id, bucket_display_name, mime_type) for rows
// that match the selection (column = 'text' | number | ?, joined by AND / OR, in brackets), in the
// order asked; delete removes the matching rows' files.
package com.calletor.gpsmapcamera.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    static final String[] COLUMNS = {"_id", "_data", "_display_name", "date_modified", "bucket_id",
            "bucket_display_name", "mime_type"};
    static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/x-ms-bmp");
        MIME_TYPES.put("webp", "image/webp");
    }

    /** Ids stay with a path for as long as the provider lives, as the phone's do. */
    private final Map<String, Long> ids = new HashMap<String, Long>();
    private long nextId = 1;

    /** Registers the media store for authority "media" with Robolectric; call once per test. */
    public static MediaStoreProvider install() {
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // A null projection yields just these seven columns, whereas the phone's images table has
        // many more.
        String[] columns = projection == null ? COLUMNS : projection;
        // The uri is not looked at, so a uri naming one image still returns every image that
        // matches the selection, unlike on the phone.
        List<Map<String, Object>> rows = select(selection, selectionArgs);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            Collections.sort(rows, comparator(sortOrder));
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (!row.containsKey(columns[i])) {
                    throw new IllegalArgumentException("no such column: " + columns[i]);
                }
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (Map<String, Object> row : select(selection, selectionArgs)) {
            String path = (String) row.get("_data");
            new File(path).delete();
            ids.remove(path);
            count++;
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Null here, where the phone's media store gives a type for its image uris.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Throws here, as does update; the phone's media store accepts both.
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    /** The rows of every image file on external storage that match the selection. */
    private List<Map<String, Object>> select(String selection, String[] selectionArgs) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        File storage = Environment.getExternalStorageDirectory();
        File publicRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile();
        // Files show up as soon as they are written, with no media scan, unlike on the phone.
        scan(storage, rows);
        // On a phone the public folders lie inside the external storage; where they do not, both are read.
        if (!publicRoot.getAbsolutePath().startsWith(storage.getAbsolutePath() + "/")) {
            scan(publicRoot, rows);
        }
        if (selection == null || selection.trim().isEmpty()) {
            return rows;
        }
        List<Map<String, Object>> matching = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows) {
            if (new Where(selection, selectionArgs, row).matches()) {
                matching.add(row);
            }
        }
        return matching;
    }

    private void scan(File dir, List<Map<String, Object>> rows) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            // Folders that hold a .nomedia file are read too, while the phone's scanner leaves
            // them out.
            if (file.isDirectory()) {
                scan(file, rows);
                continue;
            }
            String name = file.getName();
            String mime = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
            if (mime == null) {
                continue;
            }
            String path = file.getAbsolutePath();
            Long id = ids.get(path);
            if (id == null) {
                id = nextId++;
                ids.put(path, id);
            }
            String parent = file.getParentFile().getAbsolutePath();
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("_id", id);
            row.put("_data", path);
            row.put("_display_name", name);
            row.put("date_modified", file.lastModified() / 1000L);
            // The phone's bucket is the folder: the hash of its lower-case path.
            row.put("bucket_id", (long) parent.toLowerCase(Locale.US).hashCode());
            row.put("bucket_display_name", file.getParentFile().getName());
            row.put("mime_type", mime);
            rows.add(row);
        }
    }

    private static Comparator<Map<String, Object>> comparator(String sortOrder) {
        final String[] terms = sortOrder.split(",");
        return new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                for (String term : terms) {
                    // Only column names with an optional ASC or DESC are read, with no expressions
                    // or COLLATE; an unknown column sorts as the text null instead of failing as
                    // in SQLite.
                    String[] parts = term.trim().split("\\s+");
                    Object x = a.get(parts[0]);
                    Object y = b.get(parts[0]);
                    int c = (x instanceof Long && y instanceof Long)
                            ? ((Long) x).compareTo((Long) y) : String.valueOf(x).compareTo(String.valueOf(y));
                    if (parts.length > 1 && parts[1].equalsIgnoreCase("DESC")) {
                        c = -c;
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        };
    }

    /** Evaluates a WHERE clause of comparisons "column = value" joined by AND / OR, with brackets. */
    static class Where {
        private final List<String> tokens = new ArrayList<String>();
        private final String[] args;
        private final Map<String, Object> row;
        private int pos;
        private int argIndex;

        Where(String selection, String[] args, Map<String, Object> row) {
            this.args = args;
            this.row = row;
            int i = 0;
            while (i < selection.length()) {
                char c = selection.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (i < selection.length()) {
                        if (selection.charAt(i) == '\'') {
                            if (i + 1 < selection.length() && selection.charAt(i + 1) == '\'') {
                                sb.append('\'');
                                i += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(selection.charAt(i++));
                    }
                    i++;
                    tokens.add(sb.toString());
                } else if ("()=?".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    int start = i;
                    while (i < selection.length() && !Character.isWhitespace(selection.charAt(i))
                            && "()=?'".indexOf(selection.charAt(i)) < 0) {
                        i++;
                    }
                    tokens.add(selection.substring(start, i));
                }
            }
        }

        boolean matches() {
            boolean result = or();
            if (pos != tokens.size()) {
                throw new IllegalArgumentException("unsupported selection: " + tokens);
            }
            return result;
        }

        private boolean or() {
            boolean result = and();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("OR")) {
                pos++;
                result |= and();
            }
            return result;
        }

        private boolean and() {
            boolean result = term();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("AND")) {
                pos++;
                result &= term();
            }
            return result;
        }

        private boolean term() {
            if (tokens.get(pos).equals("(")) {
                pos++;
                boolean result = or();
                expect(")");
                return result;
            }
            String column = tokens.get(pos++);
            if (!row.containsKey(column)) {
                throw new IllegalArgumentException("no such column: " + column);
            }
            // Only = is understood; operators that SQLite takes, such as LIKE, IN or <, end in
            // IllegalArgumentException.
            expect("=");
            String value = tokens.get(pos++);
            if (value.equals("?")) {
                value = args[argIndex++];
            } else if (value.startsWith("'")) {
                value = value.substring(1);
            }
            // Compares text forms, so _id = 05 or _id = 5.0 misses the row with id 5, which SQLite
            // would match.
            return String.valueOf(row.get(column)).equals(value);
        }

        private void expect(String token) {
            if (pos >= tokens.size() || !tokens.get(pos).equals(token)) {
                throw new IllegalArgumentException("unsupported selection: " + tokens);
            }
            pos++;
        }
    }
}
