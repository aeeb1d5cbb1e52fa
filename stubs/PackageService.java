/*
 * Stand-in for the board's own package service, a system program that is not here.
 * It answers PackageAPI's broadcasts by installing into and removing from Robolectric's package manager.
 */
package com.syvelio.packagemanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class PackageService extends BroadcastReceiver {
	private static final String INSTALL = "PackageService.INSTALL_PACKAGE";
	private static final String DELETE = "PackageService.DELETE_PACKAGE";
	private static final String DELETE_ALL = "PackageService.DELETE_ALL";
	private static final String RET_INSTALL = "PackageService.RETURN_INSTALL";
	private static final String RET_DELETE = "PackageService.RETURN_DELETE";

	private final Context mContext;
	private final Set<String> mInstalled = new LinkedHashSet<>();

	public PackageService(Context context) {
		mContext = context;
		// Like the board's service, it holds INSTALL_PACKAGES, which PackageAPI asks of the answers' sender.
		shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
		IntentFilter filter = new IntentFilter();
		filter.addAction(INSTALL);
		filter.addAction(DELETE);
		filter.addAction(DELETE_ALL);
		context.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String sender = intent.getStringExtra("package_sender");
		String action = intent.getAction();
		if (action.equals(INSTALL)) {
			install(sender, Uri.parse(intent.getStringExtra("package_uri")));
		} else if (action.equals(DELETE)) {
			delete(sender, intent.getStringExtra("package_name"));
		} else {
			for (String name : new ArrayList<>(mInstalled))
				delete(sender, name);
		}
	}

	private void install(String sender, Uri uri) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(uri.getPath(), 0);
		if (info == null) {
			answer(RET_INSTALL, sender, null, PackageManager.INSTALL_FAILED_INVALID_APK);
			return;
		}
		shadowOf(pm).installPackage(info);
		mInstalled.add(info.packageName);
		answer(RET_INSTALL, sender, info.packageName, PackageManager.INSTALL_SUCCEEDED);
	}

	private void delete(String sender, String name) {
		if (!mInstalled.remove(name)) {
			answer(RET_DELETE, sender, name, PackageManager.DELETE_FAILED_INTERNAL_ERROR);
			return;
		}
		shadowOf(mContext.getPackageManager()).removePackage(name);
		answer(RET_DELETE, sender, name, PackageManager.DELETE_SUCCEEDED);
	}

	private void answer(String action, String sender, String name, int code) {
		Intent i = new Intent(action);
		i.putExtra("package_sender", sender);
		i.putExtra("package_name", name);
		i.putExtra("return_code", code);
		mContext.sendBroadcast(i);
	}
}
