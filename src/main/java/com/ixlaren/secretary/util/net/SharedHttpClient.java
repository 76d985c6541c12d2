/*
 * Provides one lazily created HTTP client for the app, built with a 6 second connection timeout
 * and a 10 second socket read timeout.
 */
package com.ixlaren.secretary.util.net;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 单例的模式的DefaultHttpClient
 *
 */
public final class SharedHttpClient extends DefaultHttpClient {
	private static SharedHttpClient instance;

	/**
	 * Synchronized so concurrent first calls create one client.
	 */
	public synchronized static SharedHttpClient getInstance() {
		if (instance == null) {
				instance = new SharedHttpClient();
		}
		return instance;
	}

	private SharedHttpClient() {
		// 设置超时时间
		getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);// 毫秒
		getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
	}
}
