/*
 * Exposes a single cached update package for reading through content URIs, typed as an Android
 * package archive. Both openFile and query go through resolveUpdateFile. It accepts only a
 * one-segment path naming the fixed file and checks that the canonical file sits directly inside
 * the cache's updates directory. Writes are not supported: insert throws, and delete and update
 * report zero rows.
 */
package net.tornera.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.CommonUtils;
import unnamed.Preconditions;

public final class UpdateFileProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain read, such as "w" or "rw", is rejected before the file is
        // resolved.
        if (!mode.equals("r")) {
            Preconditions.throwIllegalArgument("update_file_read_only");
            return null;
        }
        File file = resolveUpdateFile(uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        File file = resolveUpdateFile(uri);
        // A null projection yields both openable columns. Otherwise unknown columns are dropped,
        // while the order and any repeats of the two supported ones are kept.
        String[] selectedColumns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} :
                Arrays.stream(projection).filter(column ->
                        CommonUtils.areEqual(column, OpenableColumns.DISPLAY_NAME) ||
                                CommonUtils.areEqual(column, OpenableColumns.SIZE))
                        .toArray(String[]::new);
        // If filtering left nothing, for example a projection of only "_data", both default
        // columns are returned instead of an empty row.
        selectedColumns = selectedColumns == null || selectedColumns.length == 0 ?
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : selectedColumns;
        // The cursor holds exactly one row. The display name column gets the fixed file name, and
        // the only other possible column, SIZE, gets the file length in bytes.
        MatrixCursor cursor = new MatrixCursor(selectedColumns, 1);
        List<Object> values = new ArrayList<>(selectedColumns.length);
        for (String column : selectedColumns) {
            values.add(CommonUtils.areEqual(column, OpenableColumns.DISPLAY_NAME) ?
                    "MIR-VPN-update.apk" :
                    Long.valueOf(file.length()));
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public final String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is ever deleted or updated, so zero affected rows is reported.
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public final File resolveUpdateFile(Uri uri) {
        try {
            // The path must be exactly one segment equal to the fixed name. Extra segments or a
            // different name are refused.
            if (!CommonUtils.areEqual(uri.getPathSegments(), CommonUtils.singletonList("MIR-VPN-update.apk"))) {
                Preconditions.throwIllegalArgument("update_file_invalid");
                return null;
            }

            Context context = getContext();
            if (context == null) {
                Preconditions.throwIllegalArgument("Required value was null.");
                return null;
            }

            // Both paths are made canonical so symbolic links and dot segments are resolved before
            // comparing. The parent check then requires the resolved file to lie directly in the
            // updates directory, and isFile excludes missing files and directories.
            File updatesDirectory = new File(context.getCacheDir(), "updates").getCanonicalFile();
            File file = new File(updatesDirectory, "MIR-VPN-update.apk").getCanonicalFile();
            if (!CommonUtils.areEqual(file.getParentFile(), updatesDirectory) || !file.isFile()) {
                Preconditions.throwIllegalArgument("update_file_unavailable");
                return null;
            }

            return file;
        } catch (IOException e) {
            // getCanonicalFile can throw IOException. It is rethrown unchecked because query
            // declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
