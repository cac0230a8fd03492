/*
 * Turns a content URI into a filesystem path, either from an external-storage document id or from
 * the provider's DATA column.
 */
package com.dorvinex.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file behind a content URI.
 */
public class FilePathResolver {

    /**
     * Returns the file path behind a content URI: a primary storage document's path, else the
     * provider's _data column; null when neither names one.
     */
    public static String resolve(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // The limit 2 keeps later colons in the path: "primary:Games/a:b.pgn" splits into
            // "primary" and "Games/a:b.pgn".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // Ids of other volumes, or an id with no colon, give null.
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return null;
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // The path stays null when the provider lacks the DATA column or returns no rows;
                // the cursor is closed either way.
                if (column != -1 && cursor.moveToFirst()) {
                    path = cursor.getString(column);
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }
}
