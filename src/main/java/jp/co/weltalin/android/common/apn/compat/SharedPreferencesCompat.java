/*
 * Saves SharedPreferences edits through Editor.apply, which is looked up once by reflection. When
 * apply is absent or invoking it fails, the edits are still written by falling back to the
 * synchronous commit.
 */
package jp.co.weltalin.android.common.apn.compat;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
    private static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
            return cls.getMethod("apply");
        } catch (NoSuchMethodException ignored) {
        }
        return null;
    }

    public static void apply(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor, new Object[0]);
                return;
            } catch (InvocationTargetException
                    | IllegalAccessException ignored) {
            }
        }
        editor.commit();
    }
}
