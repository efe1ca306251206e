/*
 * Mutable holder for an access token, a refresh token and the token type, each kept as a string
 * with plain accessors; fields read null until set.
 */
package com.zenrivio.metadata;

public class ServiceToken {
	private String accessToken;

	private String refreshToken;

	private String tokenType;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}
}
