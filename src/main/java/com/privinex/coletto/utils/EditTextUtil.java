/*
 * Helpers for text fields: moving the cursor to the end, setting an emoji flag in the input
 * extras, and applying a font for the Japanese locale. The font is loaded from assets through a
 * shared cache, so after one successful load the file is not read again.
 */
package com.privinex.coletto.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.privinex.coletto.LocaleUtil;

import java.util.Hashtable;

/**
 * Util class for EditText, TextView
 * 
 */
public class EditTextUtil {

	public static void setCursorEnd(EditText editText){
		int txtLength = editText.getText().length();
		// A selection at the text length puts the cursor after the last character.
		editText.setSelection(txtLength);
	}
	public static void allowEmoji(EditText editText) {
		// Passing true has the view create the extras bundle when none exists.
		final Bundle bundle = editText.getInputExtras(true);
		if (bundle != null) {
			bundle.putBoolean("allowEmoji", true);
		}
	}

	public static void allowEmoji(TextView textView) {
		final Bundle bundle = textView.getInputExtras(true);
		if (bundle != null) {
			bundle.putBoolean("allowEmoji", true);
		}
	}

	/**
	 * Other locales keep the view's current typeface.
	 */
	public static void setDiaryFont(Context context, EditText editText) {
		if (LocaleUtil.isJapanese()) {
			final Typeface tf = TypefacesCache.get(context, "APJapanesefont.ttf");
			editText.setTypeface(tf);
		}
	}

	public static void setDiaryFont(Context context, TextView textView) {
		if (LocaleUtil.isJapanese()) {
			final Typeface tf = TypefacesCache.get(context, "APJapanesefont.ttf");
			textView.setTypeface(tf);
		}
	}


	private static class TypefacesCache {
		/**
		 * Shared by all callers and guarded by synchronizing on the map itself.
		 */
		private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

		public static Typeface get(Context context, String fontName) {
			synchronized (cache) {
				if (!cache.containsKey((fontName))) {
					try {
						Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
						cache.put(fontName, typeface);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
				return cache.get(fontName);
			}
		}
	}
}
