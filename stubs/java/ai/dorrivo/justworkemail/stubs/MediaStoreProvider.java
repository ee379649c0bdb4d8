// Stands in for the device MediaStore's Downloads collection (authority "media"), which Robolectric
// does not have: insert adds a row and a file in a folder, openFile opens that file, update changes
// the row (IS_PENDING, MIME_TYPE), delete removes both, query lists the rows with their `_data` path.
package ai.dorrivo.justworkemail.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;

public final class MediaStoreProvider extends ContentProvider {
    /**
     * Where files go; null means the app's files dir + "/Download". Static, so a test that sets it
     * sets it back to null (tests sharing a sandbox share it).
     */
    public static File folder;

    private static final String[] COLUMNS = {
        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.DATA
    };

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    /** Registers the stand-in for the "media" authority in the current Robolectric sandbox. */
    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Override public boolean onCreate() { return true; }

    /** Like the device, a taken name gets " (n)" before its extension. */
    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        File dir = folder != null ? folder : new File(getContext().getFilesDir(), "Download");
        dir.mkdirs();
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(dir, name);
        for (int n = 1; file.exists(); n++) file = new File(dir, stem + " (" + n + ")" + ext);
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        long id = nextId++;
        row.put(MediaStore.MediaColumns._ID, id);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
            ParcelFileDescriptor.parseMode(mode));
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) return 0;
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    /** Every row of the collection, or the one row a content://media/external/downloads/<id> names. */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
                                               String order) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        boolean one = uri.getLastPathSegment().matches("\\d+");
        for (ContentValues row : rows.values()) {
            if (one && row.getAsLong(MediaStore.MediaColumns._ID) != ContentUris.parseId(uri)) continue;
            Object[] values = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) values[i] = row.get(COLUMNS[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /** The app never asks for a type. */
    @Override public String getType(Uri uri) { return null; }
}
