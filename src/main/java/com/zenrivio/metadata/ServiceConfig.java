/*
 * Mutable bean carrying a service's app key, app secret, callback URL and endpoint, each set and
 * read through plain accessors with no checks, so any field may be null until set.
 */
package com.zenrivio.metadata;

public class ServiceConfig {
	private String appKey;
	
	private String appSecret;
	
	private String callbackUrl;
	
	private String endpoint;

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

}
