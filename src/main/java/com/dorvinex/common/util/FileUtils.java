/*
 * Static file helpers for PGN editing, storage discovery, sharing and Java serialization.
 * getStorageDirectories builds its list from environment variables, then may clear it when
 * hasStoragePermission holds. It finally merges readable roots from getExternalStorageDirs. Most
 * operations report failure through a sentinel return value (false, null or Long.MAX_VALUE) or by
 * logging, not by throwing; writeBytes is the exception and lets IOException reach the caller.
 */
package com.dorvinex.common.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.dorvinex.common.R;
import com.dorvinex.common.AppUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Class containing static utility methods.
 */
public class FileUtils {
    /**
     * Used to split the external storage path into folders when looking for a numeric user folder.
     */
    public static final Pattern SLASH_PATTERN = Pattern.compile("/");

    /**
     * Sorts HashMaps by their "line1" value, ignoring case; both maps must hold a non-null "line1"
     * or compare throws NullPointerException.
     */
    public static final Comparator HASHMAP_LINE1_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object first, Object second) {
            final Object line1_1 = ((HashMap) first).get("line1");
            final Object line1_2 = ((HashMap) second).get("line1");
            
            return line1_1.toString().compareToIgnoreCase(line1_2.toString());
        }
    };



    /**
     * Replaces inside a PGN file a number of contiguous lines.
     * 
     * @param pgnString
     *            the PGN game replacement for the target lines
     * @param lineStart
     *            a value greater than 0 indicates the start
     * @param lineEnd
     *            if =< 0 from lineStart to end of file, else interval
     * @param fileName
     *            file
     * @return delta of bytes; if operation fails return Long.MAX_VALUE
     */
    public static final long replacePgnLines(String pgnString, long lineStart, long lineEnd, String fileName) {
        // Builds the new content in a sibling ".tmppgn" file and renames it over the original. Any
        // IO failure, including a failed rename, logs the error and returns Long.MAX_VALUE.
        try {
            File file = new File(fileName);
            final long originalSize = file.length();
            FileReader fr = new FileReader(file);
            LineNumberReader reader = new LineNumberReader(fr);
            File tmpFile = new File(fileName + ".tmppgn");
            FileWriter fw = new FileWriter(tmpFile);
            BufferedWriter w = new BufferedWriter(fw);
            // With lineStart <= 0 nothing is copied before pgnString, so the replacement starts at
            // the top of the file.
            if (lineStart > 0) {
                String line;
                for (int i = 1; i < lineStart && (line = reader.readLine()) != null; i++) {
                    w.write(line);
                    w.newLine();
                }
            }
            // Insert the pgn string
            w.write(pgnString);
            
            // Skip intermediate line(s)
            String line;
            while ((reader.getLineNumber() + 1 < lineEnd) && ((line = reader.readLine()) != null)) {
            }
            // Read the rest of the file and write it to the temp file
            if (lineEnd > 0) {
                while ((line = reader.readLine()) != null) {
                    w.write(line);
                    w.newLine();
                }
            }
            w.flush();
            w.close();
            reader.close();
            // The length must be read before the rename, because afterwards no file exists at the
            // temporary path.
            final long tempFileLength = tmpFile.length();
            if (!tmpFile.renameTo(file)) {
                throw new IOException();
            }
            // Example: a 1000-byte file that becomes 1050 bytes returns 50; a shrinking file
            // returns a negative delta.
            return tempFileLength - originalSize;

        } catch (FileNotFoundException fnae) {
            AppUtils.logCrash("FNFE replacePGNLines: " + fnae.getMessage());
        } catch (IOException ioe) {
            AppUtils.logCrash("IOExcp replacePGNLines: " + ioe.getMessage());
        }
        return Long.MAX_VALUE;
    }



    /**
     * Cuts at the last dot: "game.v2.pgn" becomes "game.v2", and a name without a dot is returned
     * unchanged.
     */
    public static String stripExtension(String str) {
          int pos = str.lastIndexOf('.');
          return pos > -1 ? str.substring(0, pos) : str;
      }



    /**
     * @returns a list of storage paths as obtained from Environmental variables and known standard device paths
     */
    public static ArrayList<String> getStorageDirectories(final Context context) {
        // Locking on the class lets only one thread build the list at a time.
        synchronized (FileUtils.class) {
            ArrayList<String> results = new ArrayList<>();

            final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
            final String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
            final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
            // Without an emulated storage target, EXTERNAL_STORAGE is used, or the fixed default
            // when that is empty too.
            if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                if (TextUtils.isEmpty(rawExternalStorage)) {
                    // No path given: fall back to the usual default
                    results.add("/storage/sdcard0");
                } else {
                    results.add(rawExternalStorage);
                }
            } else {
                String rawUserId = "";

                // On API 17 and higher, a numeric last folder of the external storage path, as in
                // ".../emulated/0", is taken as the user id. The entry added then becomes the
                // emulated target plus "/0".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    final String[] folders = SLASH_PATTERN.split(path);
                    final String lastFolder = folders[folders.length - 1];
                    boolean isDigit = false;
                    try {
                        // Parsing serves only as a test for digits; the parsed value is discarded.
                        Integer.valueOf(lastFolder);
                        isDigit = true;
                    } catch (NumberFormatException ignored) {
                    }
                    rawUserId = isDigit ? lastFolder : "";
                }
                // Append the numeric user folder when there is one
                if (TextUtils.isEmpty(rawUserId)) {
                    results.add(rawEmulatedStorageTarget);
                } else {
                    results.add(rawEmulatedStorageTarget + File.separator + rawUserId);
                }
            }

            // Add all secondary storages
            if (!TextUtils.isEmpty(rawSecondaryStorage)) {
                // All Secondary SD-CARDs split into list
                Collections.addAll(results, rawSecondaryStorage.split(File.pathSeparator));
            }
            // On API 23 and higher with the permission granted, every environment-derived entry is
            // dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasStoragePermission(context)) {
                // With the permission granted only the directories added below are listed
                results.clear();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Be careful not to add duplicated paths into the result
                String[] extraDirectories = getExternalStorageDirs(context);
                // Entries already present are skipped, and only directories that are both readable
                // and directories are added.
                for (String directory : extraDirectories) {
                    final File f = new File(directory);
                    // Only readable directories are added
                    if (!results.contains(directory) && isReadableDirectory(f))
                        results.add(directory);
                }
            }
            return results;
        }
    }

    /**
     * Sends the file through a chooser as "application/x-pgn". The URI comes from FileProvider
     * with the authority package name + ".provider", which must match a provider declared for the
     * app. A file outside that provider's configured paths makes getUriForFile throw
     * IllegalArgumentException.
     */
    public static void shareFile(Context ctx, File file) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        shareIntent.setType("application/x-pgn");
        shareIntent.putExtra(Intent.EXTRA_TEXT, file.getName());
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", file));
        ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.share)));
    }

    /**
     * Write errors are swallowed, so callers cannot tell whether the file was written.
     */
    public static void writeObjectToFile(Object serializableObject, String fileName) {
        try {
            FileOutputStream fileOut = new FileOutputStream(fileName);
            ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(serializableObject);
            objectOut.close();
        } catch (IOException ex) {
        }
    }

    public static void writeBytes(byte[] bytes, File outputFile) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
        bos.write(bytes);
        bos.flush();
        bos.close();
    }

    public static boolean isReadableDirectory(File f) {
        return f.canRead() && f.isDirectory();
    }

    /**
     * Replaces the whole file, creating it if absent. Returns true only when write and close both
     * succeeded; an IOException is logged and gives false.
     */
    public static boolean overwriteFile(String pathname, String contents) {
        boolean success = false;
        try {
            FileWriter raFileWriter = new FileWriter(new File(pathname), false);
            raFileWriter.write(contents);
            raFileWriter.close();
            success = true;
        } catch (IOException e) {
            AppUtils.logCrash("IOExcp overwritePGN: " + e.getMessage());
        }
        return success;
    }

    /**
     * Case-insensitive, so "Game.PGN" counts as a PGN file.
     */
    public static boolean isPgnFile(String filename) {
        return filename.toLowerCase().endsWith(".pgn");
    }

    /**
     * Returns the absolute paths to the different external storage devices available.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String[] getExternalStorageDirs(final Context context) {
        // Each app-specific directory such as "<root>/Android/data/<pkg>/files/external" is cut
        // back to "<root>" and canonicalized when possible. Null entries for unavailable storage
        // are skipped, paths without "/Android/data" are only logged, and an empty result falls
        // back to one fixed path.
        List<String> files = new ArrayList<String>();
        for (File f : context.getExternalFilesDirs("external")) {
            if (f != null) {
                int index = f.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    Log.w("AmazeFileUtils", "Unexpected external file dir: " + f.getAbsolutePath());
                } else {
                    String path = f.getAbsolutePath().substring(0, index);
                    try {
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                        // Keep non-canonical path.
                    }
                    files.add(path);
                }
            }
        }
        if (files.isEmpty()) {
            files.add("/storage/sdcard1");
        }
        return files.toArray(new String[0]);
    }

    /**
     * Returns null when the file cannot be read or its class is unknown, the same value as a
     * stored null.
     */
    public static Object readObjectFromFile(String fileName) {
        Object object = null;
        try {
            FileInputStream fin = new FileInputStream(fileName);
            ObjectInputStream ois = new ObjectInputStream(fin);
            object = ois.readObject();
            ois.close();
        } catch (IOException ex) {
        } catch (ClassNotFoundException c) {
        }
        return object;
    }

    /**
     * The check is made against WRITE_EXTERNAL_STORAGE only.
     */
    public static boolean hasStoragePermission(Context context) {
        final int requiredRead = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return requiredRead == PackageManager.PERMISSION_GRANTED;
    }
}
