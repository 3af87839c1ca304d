/*
 * Callback pair that receives either the parsed JSON reply or an error message.
 */
package com.ralretro.android.clientAPI;

import org.json.JSONObject;

public abstract class HttpJsonResult {
	protected abstract void success(HttpJsonRequest request, JSONObject jsonResponse);
	protected abstract void error(String error);
}
