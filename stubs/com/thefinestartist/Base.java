// Stand-in for the in-app browser library's initialiser Base (not served here): keeps the
// application context for ContextUtil.
package com.thefinestartist;

import android.content.Context;

import com.thefinestartist.utils.content.ContextUtil;

public class Base {
    public static void initialize(Context context) {
        ContextUtil.context = context.getApplicationContext();
    }
}
