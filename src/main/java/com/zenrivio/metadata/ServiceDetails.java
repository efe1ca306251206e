/*
 * Mutable holder for a service's URL, user, token and secret; accessors store and return values
 * unchanged, and every field stays null until its setter runs.
 */
package com.zenrivio.metadata;

public class ServiceDetails {

	private String url;
	private String user;
	private String token;
	private String secret;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getSecret() {
		return secret;
	}
	public void setSecret(String secret) {
		this.secret = secret;
	}
	
	
}
