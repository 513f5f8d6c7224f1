// Stand-in for the in-app browser library's builder (not served here): opens FinestWebViewActivity
// on the given URL.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class a {
    private final Context context;

    public a(Context context) {
        this.context = context;
    }

    /** Opens the URL in the in-app browser. */
    public void a(String url) {
        Intent intent = new Intent(context, FinestWebViewActivity.class)
                .putExtra(FinestWebViewActivity.EXTRA_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
