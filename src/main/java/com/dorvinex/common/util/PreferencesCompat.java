package com.dorvinex.common.util;

import android.content.SharedPreferences.Editor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls SharedPreferences.Editor.apply when it is available, otherwise falls back to commit.
 */
public class PreferencesCompat {
	/**
	 * Looked up once at class load; null when Editor has no apply method.
	 */
	private static final Method applyMethod = findApplyMethod();

	private static Method findApplyMethod() {
		try {
			return Editor.class.getMethod("apply");
		} 
		catch (NoSuchMethodException unused) { 
			// fall through
		}
		return null;
	}

	public static void applyChanges(Editor editor) {
		if (applyMethod != null) {
			try {
				applyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException unused) { 
				// fall through
			} catch (IllegalAccessException unused) { 
				// fall through
			}
		}
		// Reached when apply is missing or its invocation threw; commit writes synchronously.
		editor.commit();
	}
}
