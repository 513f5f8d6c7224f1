/*
 * Reads and writes two boolean flags in the private "mygreatApp_pref" preferences file: a new-user
 * flag that defaults to true and a permissions-denied flag that defaults to false. The setters use
 * apply, so the in-memory value changes at once and the disk write happens asynchronously.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPrefs {

    public static boolean isNewUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mygreatApp_pref",  Context.MODE_PRIVATE);
        // Returns true until setNewUser stores false.
        return prefs.getBoolean("es_un_nuevo_usuario", true);
    }

    public static boolean isPermissionsDeniedBefore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mygreatApp_pref",  Context.MODE_PRIVATE);
        return prefs.getBoolean("permisos_denegados_antes", false);
    }

    public static void setPermissionsDeniedBefore(Context context, boolean valor) {
        final SharedPreferences.Editor prefsEditor = context.getSharedPreferences("mygreatApp_pref",  Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("permisos_denegados_antes", valor);
        prefsEditor.apply();
    }

    public static void setNewUser(Context context, boolean valor) {
        final SharedPreferences.Editor prefsEditor = context.getSharedPreferences("mygreatApp_pref",  Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("es_un_nuevo_usuario", valor);
        prefsEditor.apply();
    }
}
