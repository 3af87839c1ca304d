/*
 * Builds an HTTP request whose method name is given as a string, so any verb can carry a JSON
 * body.
 */
package com.ralretro.android.clientAPI;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;

class HttpJsonRequestWrapper extends HttpEntityEnclosingRequestBase {

	private String mMethod = "GET";
	  
	HttpJsonRequestWrapper(String method, String url, String body) throws URISyntaxException, UnsupportedEncodingException {
		mMethod = method;
		setURI(new URI(url));
		// An empty body sends no entity and no Content-type header.
		if (!body.isEmpty()) {
			setEntity(new StringEntity(body, "UTF-8"));
			setHeader("Content-type", "application/json; charset=UTF-8");
		}
	}

	@Override
	public String getMethod() {
		return mMethod;
	}
}
