package cysania.android.app;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.onesignal.OneSignal;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import com.thefinestartist.Base;
import d.i.a.j_2;
import d.i.a.k_2;
import d.i.a.t;

import okhttp3.OkHttpClient;

import common.app.utils.AppOpenManager;
import lib.consent.core.ConsentHelper;
import app.util.DownloadNotificationManager;
import app.util.FetchConfig;

public class AppClass extends MultiDexApplication {

	/**
	 * Default until onCreate replaces it with the runtime package name; ServicioDescargas uses
	 * this value to name the download folder.
	 */
	public static String packageName = "cysania.android";


	private AppOpenManager ad;

	/**
	 * Returns null until onCreate has run.
	 */
	public AppOpenManager getAd() {
		return ad;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Overwritten first, before any component started later reads packageName.
		packageName = this.getPackageName();

		Base.initialize(getApplicationContext());

		// download manager
		k_2.a fetchConfigurationBuilder = new k_2.a(this);
		fetchConfigurationBuilder.b(true);
		fetchConfigurationBuilder.c(true);
		fetchConfigurationBuilder.d(4);
		fetchConfigurationBuilder.e(t.ALL);
		fetchConfigurationBuilder.i(new DownloadNotificationManager(this));
		fetchConfigurationBuilder.h("com");
		fetchConfigurationBuilder.g("https://m.facebook.com");
		// HTTP client used by the downloader
		OkHttpClient.Builder okHttpBuilder = new OkHttpClient().newBuilder();
		okHttpBuilder.followRedirects(true);
		okHttpBuilder.followSslRedirects(true);
		okHttpBuilder.retryOnConnectionFailure(true);
		fetchConfigurationBuilder.f(new FetchConfig(okHttpBuilder.build(), d.i.b.e_2.a.PARALLEL));
		j_2.a_4.b(fetchConfigurationBuilder.a());
		j_2.a_4.a();

		ConsentHelper.getInstance().init(this);

		OneSignal.startInit(this)
			.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
			.unsubscribeWhenNotificationsAreDisabled(true)
			.init();

		// Created after the other setup calls, so ad stays null if an earlier call throws.
		ad = new AppOpenManager( this, "ca-app-pub-0000000000000000/0000000000", 1 );

		// initialize emoji
		com.vanniktech.emoji.EmojiManager.install(new IosEmojiProvider());

	}
}
