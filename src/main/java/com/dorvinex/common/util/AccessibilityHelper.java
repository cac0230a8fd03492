/*
 * Turns chess result codes into spoken descriptions and sends announcements to the platform
 * accessibility service. localizeResult only chooses text; announceResource resolves a string
 * resource and hands it to announceText, which sends nothing unless an accessibility manager
 * exists and is enabled. isAccessibilitySupported applies the same enabled check plus a minimum
 * API level of 16, so callers can test support before announcing.
 */
package com.dorvinex.common.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.dorvinex.common.R;

public class AccessibilityHelper {
    private static final String TAG = "a";
    static StringBuilder sharedBuilder = new StringBuilder();

    /**
     * Returns null for a null context. Empty text or "*" maps to the ongoing-game string, "1-0" to
     * white won, "0-1" to black won, and any of "1/2-1/2", "½-½" or "1/2" to draw. Any other text,
     * such as "0-0", is returned unchanged rather than localized.
     */
    public static CharSequence localizeResult(Context ctx, CharSequence format) {
        if (ctx == null) return null;
        int descriptionId;
        if (TextUtils.isEmpty(format) || format.equals("*")) {
            descriptionId = R.string.acc_ongoing_game;
        } else if (format.equals("1-0")) {
            descriptionId = R.string.acc_white_won;
        } else if (format.equals("0-1")) {
            descriptionId = R.string.acc_black_won;
        } else if (format.equals("1/2-1/2") || format.equals("\u00BD-\u00BD") || format.equals("1/2")) {
            descriptionId = R.string.acc_draw;
        } else {
            return format;
        }
        return ctx.getString(descriptionId);
    }

    public static void announceResource(Context ctx, int resourceId) {
        String message = ctx.getString(resourceId);
        announceText(ctx, message);
    }

    public static void announceText(Context context, String message) {
        final AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // When accessibility is off or the manager is missing, the message is silently dropped, so
        // callers need no check of their own.
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            /*
                TYPE_ANNOUNCEMENT needs API level 16; older versions fall back to a focus event
             */
            final int eventType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? AccessibilityEvent.TYPE_ANNOUNCEMENT : AccessibilityEvent.TYPE_VIEW_FOCUSED;
            final AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain(eventType);
            accessibilityEvent.getText().add(message);
            accessibilityEvent.setEnabled(accessibilityManager.isEnabled());
            // The event's class name is taken from the concrete context class, and the package
            // name from the context.
            accessibilityEvent.setClassName(context.getClass().getName());
            accessibilityEvent.setPackageName(context.getPackageName());
            accessibilityManager.sendAccessibilityEvent(accessibilityEvent);
        }
    }

    public static boolean isAccessibilityEnabled(Context context) {
        final AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager != null && accessibilityManager.isEnabled();
    }

    public static boolean isAccessibilitySupported(Context context) {
        // Both conditions must hold: API level 16 or higher and an enabled accessibility manager.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isAccessibilityEnabled(context);
    }
}
