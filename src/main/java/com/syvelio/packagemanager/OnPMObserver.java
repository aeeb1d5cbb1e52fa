/*
 * Callback receiving a package action type, return code and package name.
 */
package com.syvelio.packagemanager;

public interface OnPMObserver {

	abstract public void onEvent(int PackageService_Type, int return_code, String pkg_name);
}
