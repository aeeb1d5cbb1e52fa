/*
 * Callback receiving an event type code and a message string.
 */
package com.syvelio.phoneapi;

public interface OnSipAPIEventListener {

	abstract public void onEvent(int type, String msg);
}
