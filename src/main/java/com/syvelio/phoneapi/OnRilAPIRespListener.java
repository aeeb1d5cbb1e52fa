/*
 * Callback receiving a response as an array of strings.
 */
package com.syvelio.phoneapi;

public interface OnRilAPIRespListener {

	abstract public void onResponse(String[] input);
}
