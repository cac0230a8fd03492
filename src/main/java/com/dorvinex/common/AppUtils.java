/*
 * Static helpers: byte flag operations used for the board's selection mode, a line scan that
 * counts PGN games, and reads and writes of default preferences. They also cover analytics and
 * crash logging through Firebase, Google Analytics and Crashlytics, and intents that open a store
 * page, a URI or a feedback email. Device and screen checks, version lookups, and small string and
 * piece-letter helpers complete the set.
 */
package com.dorvinex.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

public class AppUtils {

    public static final char[] devPageUrl = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID".toCharArray();

    static Random random = new Random();

    public static final char[] amazonTag = "amazon".toCharArray();

    public static final char[] assetsPrefix = "/assets".toCharArray();

    private static SecureRandom secureRandom = new SecureRandom();

    /**
     * Clears the bits of mask in other and keeps the low 8 bits: mask 16 with other 19 (binary
     * 10011) gives 3.
     */
    public static byte clearMask(byte mask, int other) {
        return (byte) (~mask & other);
    }

    /**
     * Counts lines that begin exactly with "[White " including the space, so "[WhiteElo" tags and
     * indented lines are not counted; each byte is cast to a char on its own, which is enough for
     * this ASCII prefix.
     */
    public static int countGames(String fileName) throws  IOException {
        logDebug("Count total games, filename " + fileName);
        InputStream is = new BufferedInputStream(new FileInputStream(fileName), 8192);
        int count = 0;
        int read = 0;
        byte [] buffer = new byte[8192];
        char[] TAG_WHITE = { '[', 'W', 'h', 'i', 't', 'e', ' '};
        StringBuilder sb = new StringBuilder();
        char [] tmp = new char[ TAG_WHITE.length];

        try {
            do {
                read = is.read(buffer);
                // read returns -1 at end of stream, which ends the loop; with a non-empty buffer
                // it never returns 0.
                if(read > 0) {
                    for (int i = 0; i < read; ++i) {
                        sb.append((char ) buffer[i]);
                        if (buffer[i] == '\n') {
                            // Checked only when a newline arrives, and the builder is emptied
                            // after each one, so it holds one line at a time.
                            if (sb.length() >= TAG_WHITE.length) {
                                sb.getChars(0, TAG_WHITE.length, tmp, 0);
                                if (Arrays.equals(tmp, TAG_WHITE)) {
                                    ++count;
                                }
                            }
                            sb.delete(0, sb.length());
                        }
                    }
                }
            } while (read > 0);
        } finally {
            // Closes the stream even when a read throws; the exception still reaches the caller.
            is.close();
        }
        return count;
    }

    public static boolean getConsentFlag(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the key was never written.
        return preferences.getBoolean("csepie", false);
    }

    public static String getPartnerId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no partner id was stored; sendFeedbackEmailWithTag then leaves out its line.
        return preferences.getString("cu_pid", null);
    }

    public static void setConsentFlag(Context context, boolean consentFlag) {
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putBoolean("csepie", consentFlag);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferences.apply();
    }

    /**
     * keys and values are parallel arrays, and values must be at least as long as keys. Null
     * values and types other than String, Boolean and Integer are skipped, but the index still
     * advances so later pairs stay aligned. A null keys array logs the event with no parameters.
     */
    public static void logEvent(Context context, String eventName, String[] keys, Object[] values) {
        Bundle params = new Bundle();
        if (keys != null) {
            int index = 0;
            for (final String key : keys) {
                if (values[index] != null) {
                    if (values[index] instanceof String) {
                        params.putString(key, (String) values[index]);
                    } else if (values[index] instanceof Boolean) {
                        params.putBoolean(key, (Boolean) values[index]);
                    } else if (values[index] instanceof Integer) {
                        params.putInt(key, (Integer) values[index]);
                    }
                }
                index++;
            }
        }
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    public static void openDevStore(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The referrer is URL-encoded into one parameter: %3D is '=' and %26 is '&', so it
            // decodes to utm_source=<package name>&utm_medium=android.
            intent.setData(Uri.parse("" + new String(AppUtils.devPageUrl) + "" + "&referrer=utm_source%3D" + context.getPackageName()
                    + "%26utm_medium%3Dandroid"));
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_no_google_play_app, Toast.LENGTH_LONG).show();
        }
    }

    public static void openUri(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // NEW_TASK lets a context that is not an activity start the activity; only a missing
            // handler is caught, and other exceptions propagate.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.app_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null for a null context or when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        if (context != null) {
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                return info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    public static void sendFeedbackEmail(Context context, String subject) {
        sendFeedbackEmailWithTag(context, subject, null);
    }

    public static void sendFeedbackEmailWithTag(Context context, String subject, String tag) {
        try {
            String adminEmail;
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // An error.log in the external cache directory is attached when it exists.
            File errorFile = new File( context.getExternalCacheDir() + File.separator + "error.log");
            if (errorFile.exists()) {
                Uri uri = Uri.fromFile(errorFile);
                emailIntent.setType("vnd.android.cursor.dir/email");
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }

            adminEmail = getAdminEmail(context);

            emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { adminEmail });

            // The token stays empty unless a FirebaseApp has been initialized for this context.
            String token = "";
            if (!FirebaseApp.getApps(context).isEmpty()) {
                FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                if (instanceId != null) {
                    token = instanceId.getToken();
                }
            }
            StringBuilder sb = new StringBuilder();
            // The body is two blank lines, the device info, the token, then optional ci: and ui:
            // lines for the partner id and the tag.
            sb.append("\n\n").append(buildDeviceInfo(context)).append("\n");
            sb.append(token);
            String partnerId = AppUtils.getPartnerId(context);
            if(partnerId !=null) {
                sb.append("\nci:").append(partnerId);
            }
            if (tag != null) {
                sb.append("\nui: ").append(tag);
            }
            emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "Sorry, could not find any app on your device that can compose an email", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A tablet here means a smallest width above 600 dp: 1200 x 1920 pixels at density 2 is 600 x
     * 960 dp, so sw is 600 and the result is false.
     */
    public static boolean isTablet(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float widthInDp = metrics.widthPixels / metrics.density;
        float heightInDp = metrics.heightPixels / metrics.density;
        float sw = Math.min(widthInDp, heightInDp);
        return sw > 600;
    }

    public static boolean isHuawei() {
        String manufacturer = Build.MANUFACTURER;
        // The manufacturer name is lowercased before the substring test, so case does not matter.
        return manufacturer.toLowerCase().contains("huawei");
    }

    public static boolean isPortrait(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }


    public static boolean isSmallPortrait(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Unlike isTablet, this compares raw pixels, not dp, so a portrait screen 1080 pixels wide
        // is not small whatever its density.
        return isPortrait(activity) && (metrics.widthPixels < 600);
    }

    /**
     * Character.isDigit accepts any Unicode decimal digit, not only '0' to '9'.
     */
    public static boolean isDigitChar(char ch) {

        if(Character.isDigit(ch))
            return true;
        else
            return false;
    }

    public static int currentYear() {
        Calendar cal = Calendar.getInstance();
        // Uses the default time zone and locale.
        return cal.get(Calendar.YEAR);
    }

    public static String stripInvisible(String orig) {
        // Removes every byte order mark (U+FEFF) and zero-width space (U+200B), wherever they
        // appear in the string.
        return orig.replace("\uFEFF", "").replace("\u200B", "");
    }

    /**
     * Sets the bits of value in other; BaseBoardFragment uses it to set bit 16 of controller.mode.
     */
    public static byte combineFlags(byte value, byte other) {
        return (byte) (value|other);
    }

    public static void trackScreenView(Tracker tracker, String name) {
        // The screen name stays set on the tracker for later hits as well.
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    public static String buildDeviceInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        StringBuilder bd = new StringBuilder();
        int versionCode = getVersionCode(context);
        String versionName = getVersionName(context);
        // Produces "v<name>(<code>) Android <sdk>, <manufacturer>, <model>"; a version name that
        // cannot be read prints as null, and a version code that cannot be read as -1.
        bd.append("v").append(versionName);
        bd.append("(").append(versionCode).append(") ");
        bd.append("Android ").append(Build.VERSION.SDK_INT);
        bd.append(", ").append(Build.MANUFACTURER);
        bd.append(", ").append(Build.MODEL);
        // Network fields are added only when there is an active network; the type is the numeric
        // ConnectivityManager constant, and the subtype appears only when it is non-empty.
        if (info != null) {
            bd.append(", ");
            bd.append("network type: ").append(info.getType());
            if (!TextUtils.isEmpty(info.getSubtypeName())) {
                bd.append(", sub: ").append(info.getSubtypeName());
            }
        }

        return bd.toString();
    }

    public static void logCrash(String msg) {
        // Logs only when Fabric.isInitialized() returns true.
        if (Fabric.isInitialized()) {
            Crashlytics.log(msg);
        }
    }

    public static void trackEvent(String screen, String category, String action, String label, Tracker tracker, Context context) {

        // The Analytics hit needs a tracker, but the Firebase event is logged either way, named by
        // category with action as the key and label as the value; a null label leaves the event
        // without parameters.
        if (tracker != null) {
            tracker.setScreenName(screen);
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
        logEvent(context, category, new String[]{action}, new String[]{label});
    }

    /**
     * Case-insensitive, so 'N' and 'n' both give 2; codes run 1 to 6 from pawn to king, and any
     * other char gives -1.
     */
    public static int pieceCode(char ch) {
        switch (ch) {
            case 'p':case 'P':
                return 1;
            case 'n':case 'N':
                return 2;
            case 'b':case 'B':
                return 3;
            case 'r':case 'R':
                return 4;
            case 'q':case 'Q':
                return 5;
            case 'k':case 'K':
                return 6;
        }
        return -1;
    }

    /**
     * The body is empty, so messages such as those from countGames are discarded.
     */
    public static void logDebug(String msg) {
    }

    public static String getAdminEmail(Context context) {
        // The admin address depends on whether this package is the one named in
        // BoardTheme.fcAdminPackage.
        boolean fcAdminGame = new String(BoardTheme.fcAdminPackage).equals(context.getPackageName());
        int emailRes = fcAdminGame ? R.string.email_fcadmin : R.string.email_admin;
        return context.getString(emailRes);
    }

    public static boolean hasBits(byte bits, byte other) {
        // True only when every bit of bits is set in other: bits 16 with other 17 gives true, and
        // with other 1 gives false; bits 0 always gives true.
        return ((other & bits) == bits);
    }

    public static int getVersionCode(Context context) {
        return readVersionCode(context, context.getPackageName());
    }

    /**
     * Returns -1 when targetPackage is not installed, which a real version code can be told apart
     * from.
     */
    public static int readVersionCode(Context context, String targetPackage) {
        int version;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(targetPackage, 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            version = -1;
        }
        return version;
    }

    public static boolean isBlank(String str) {
        // Only null or empty counts as blank; a string of spaces does not.
        boolean empty = str == null || str.length() <= 0;
        return empty;
    }

}
