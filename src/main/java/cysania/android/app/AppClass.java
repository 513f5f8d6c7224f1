package cysania.android.app;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.onesignal.OneSignal;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import com.thefinestartist.Base;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;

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
		FetchConfiguration.Builder fetchConfigurationBuilder = new FetchConfiguration.Builder(this);
		fetchConfigurationBuilder.enableAutoStart(true);
		fetchConfigurationBuilder.enableRetryOnNetworkGain(true);
		fetchConfigurationBuilder.setDownloadConcurrentLimit(4);
		fetchConfigurationBuilder.setGlobalNetworkType(NetworkType.ALL);
		fetchConfigurationBuilder.setNotificationManager(new DownloadNotificationManager(this));
		fetchConfigurationBuilder.setNamespace("com");
		fetchConfigurationBuilder.setInternetAccessUrlCheck("https://m.facebook.com");
		// HTTP client used by the downloader
		OkHttpClient.Builder okHttpBuilder = new OkHttpClient().newBuilder();
		okHttpBuilder.followRedirects(true);
		okHttpBuilder.followSslRedirects(true);
		okHttpBuilder.retryOnConnectionFailure(true);
		fetchConfigurationBuilder.setHttpDownloader(new FetchConfig(okHttpBuilder.build(), com.tonyodev.fetch2core.Downloader.FileDownloaderType.PARALLEL));
		Fetch.Impl.setDefaultInstanceConfiguration(fetchConfigurationBuilder.build());
		Fetch.Impl.getDefaultInstance();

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
