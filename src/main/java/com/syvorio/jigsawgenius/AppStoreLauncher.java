/*
 * Opens an app store page by starting a VIEW intent whose URL comes from a string resource chosen
 * by the install-market key read through PreferenceDefaults. Both entry points read that key and
 * pick one of three URL resources. They return true once startActivity succeeds. An unmatched key
 * returns false, and so does a missing handler, which also shows a warning toast. The per-package
 * path formats the package name into a URL template, while the listing path uses a fixed URL.
 */
package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import ui.ToastUtil;

/**
 * Declared abstract so it cannot be instantiated directly; its members are all static.
 */
abstract class AppStoreLauncher {
	// Opens the store page of the current app in the install market.
	static boolean openStoreForThisApp(Activity activity){
		// Passes the running app's own package name, so the page opened is this app's own listing.
		return openStoreForPackage(activity, activity.getApplicationInfo().packageName);
	}

	// Opens the main store listing page in the install market.
	static boolean openStoreListing(Activity activity){
		String market = PreferenceDefaults.getInstallMarket(activity);
		// A switch on a String calls equals on the key, so a null key throws NullPointerException
		// here; any unmatched key skips every case and returns false.
		switch (market) {
			case "google":
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(activity.getString(R.string.main_URL)));
					activity.startActivity(intent);
					return true;
				}
				catch (ActivityNotFoundException e){
					// The toast replaces the exception, and control falls to break and then to
					// return false.
					ToastUtil.show(activity, R.string.error_no_location_apps, ToastUtil.Level.WARNING);
				}
			break;
			case "amazon":
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(activity.getString(R.string.amazon_main_URL)));
					activity.startActivity(intent);
					return true;
				}
				catch (ActivityNotFoundException e){
					ToastUtil.show(activity, R.string.error_no_location_apps, ToastUtil.Level.WARNING);
				}
			break;
			case "samsung":
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(activity.getString(R.string.samsung_main_URL)));
					// Only the third market key adds these flags. They start the store in a new
					// task, clear activities above an existing instance, and let the intent reach
					// stopped packages.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					activity.startActivity(intent);
					return true;
				}
				catch (ActivityNotFoundException e){
					ToastUtil.show(activity, R.string.error_no_location_apps, ToastUtil.Level.WARNING);
				}
			break;
		}
		return false;
	}

	private static boolean openStoreForPackage(Activity activity, String packageName) {
		String market = PreferenceDefaults.getInstallMarket(activity);
		switch (market) {
			case "google":
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The resource is a format string; getString(int, Object...) inserts
					// packageName into it.
					intent.setData(Uri.parse(activity.getString(R.string.main_URL_app, packageName)));
					activity.startActivity(intent);
					return true;
				}
				catch (ActivityNotFoundException e){
					ToastUtil.show(activity, R.string.error_no_location_apps, ToastUtil.Level.WARNING);
				}
			break;
			case "amazon":
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(activity.getString(R.string.amazon_main_URL_app, packageName)));
					activity.startActivity(intent);
					return true;
				}
				catch (ActivityNotFoundException e){
					ToastUtil.show(activity, R.string.error_no_location_apps, ToastUtil.Level.WARNING);
				}
			break;
			case "samsung":
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(activity.getString(R.string.samsung_main_URL_app, packageName)));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					activity.startActivity(intent);
					return true;
				}
				catch (ActivityNotFoundException e){
					ToastUtil.show(activity, R.string.error_no_location_apps, ToastUtil.Level.WARNING);
				}
			break;
		}
		return false;
	}
}
