/*
 * Sends package install, delete and delete-all requests as broadcasts tagged with this app's
 * package name, and hears RET_INSTALL and RET_DELETE replies through a receiver registered in the
 * constructor. Replies are passed to the observer only if one is set and the reply's sender extra
 * equals this app's package name. Results arriving while no observer is set are dropped, not
 * queued. Each instance must be released to unregister its receiver.
 */
package com.syvelio.packagemanager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

public class PackageAPI {
	private static final String TAG = "PackageAPI";

	private static final String INSTALL = "PackageService.INSTALL_PACKAGE";
	private static final String DELETE = "PackageService.DELETE_PACKAGE";
	private static final String DELETE_ALL = "PackageService.DELETE_ALL";
	private static final String RET_INSTALL = "PackageService.RETURN_INSTALL";
	private static final String RET_DELETE = "PackageService.RETURN_DELETE";

	private static final String EXTRA_SENDER = "package_sender";
	private static final String EXTRA_NAME = "package_name";
	private static final String EXTRA_URI = "package_uri";
	private static final String EXTRA_RETCODE = "return_code";

	/**
	 * Codes passed as the first onEvent argument, mapped from the reply action.
	 */
	private final int ACTION_UNKNOWN = -1;
	private final int ACTION_INSTALL = 0;
	private final int ACTION_DELETE = 1;

	private Context mContext;
	private PackageReceiver mPackageReceiver;
	private OnPMObserver mOnPMObserver = null;

	public PackageAPI(Context context) {
		mContext = context;

		IntentFilter r_filter = new IntentFilter();
		r_filter.addAction(RET_INSTALL);
		r_filter.addAction(RET_DELETE);

		mPackageReceiver = new PackageReceiver();
		// The permission argument limits delivery to broadcasters holding INSTALL_PACKAGES.
		mContext.registerReceiver(mPackageReceiver, r_filter,
				Manifest.permission.INSTALL_PACKAGES, null);
	}

	/**
	 * Calling this twice, or using the instance after, makes unregisterReceiver throw
	 * IllegalArgumentException.
	 */
	public void release() {
		mContext.unregisterReceiver(mPackageReceiver);
	}

	public void setOnPMObserver(OnPMObserver observer) {
		mOnPMObserver = observer;
	}

	public OnPMObserver getOnPMObserver() {
		return mOnPMObserver;
	}

	public void Install(Uri value) {
		Intent i = new Intent();
		i.setAction(INSTALL);
		i.putExtra(EXTRA_SENDER, mContext.getPackageName());
		i.putExtra(EXTRA_URI, value.toString());

		// The package name is read from the archive at the URI's path. If it cannot be parsed, the
		// request is sent without EXTRA_NAME.
		PackageInfo packageInfo = mContext.getPackageManager()
				.getPackageArchiveInfo(value.getPath(), 0);
		if(packageInfo != null)
		{
			i.putExtra(EXTRA_NAME, packageInfo.packageName);
		}

		mContext.sendBroadcast(i);
	}

	public void Delete(String value) {
		Intent i = new Intent();
		i.setAction(DELETE);
		i.putExtra(EXTRA_SENDER, mContext.getPackageName());
		i.putExtra(EXTRA_NAME, value);
		mContext.sendBroadcast(i);
	}

	public void DeleteAll() {
		Intent i = new Intent();
		i.setAction(DELETE_ALL);
		i.putExtra(EXTRA_SENDER, mContext.getPackageName());
		mContext.sendBroadcast(i);
	}

	private class PackageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Rcv return code from PackageService");

			if (mOnPMObserver == null)
				return;

			// Replies go to every listening app, so this drops those answering another app's
			// request.
			if ( !mContext.getPackageName()
					.equals(intent.getStringExtra(EXTRA_SENDER)) )
				return;

			String action = intent.getAction();
			int action_code = ACTION_UNKNOWN;
			if (action.equals(RET_INSTALL)) {
				action_code = ACTION_INSTALL;
			} else if (action.equals(RET_DELETE)) {
				action_code = ACTION_DELETE;
			}

			// A missing return code reads as 0, because Bundle.getInt defaults to 0.
			mOnPMObserver.onEvent(action_code, intent.getExtras()
					.getInt(EXTRA_RETCODE), intent.getExtras().getString(
					EXTRA_NAME));
		}
	}

}
