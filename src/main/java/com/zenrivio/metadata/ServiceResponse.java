/*
 * Groups a reply's status and message with lists of service metadata, configs and tokens; the
 * lists are not created here, so each getter returns null until the matching setter runs.
 */
package com.zenrivio.metadata;

import java.util.ArrayList;

public class ServiceResponse {
	private ArrayList<ServiceMeta> metas;
	
	private ArrayList<ServiceConfig> configs;
	
	private ArrayList<ServiceToken> tokens;
	
	private String status;
	
	private String message;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * The list is stored as given, not copied, so later changes made by the caller show through
	 * the getter.
	 */
	public void setConfigs(ArrayList<ServiceConfig> configs) {
		this.configs = configs;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMetas(ArrayList<ServiceMeta> metas) {
		this.metas = metas;
	}

	public ArrayList<ServiceConfig> getConfigs() {
		return configs;
	}
	
	public void setTokens(ArrayList<ServiceToken> tokens) {
		this.tokens = tokens;
	}
	
	public ArrayList<ServiceMeta> getMetas() {
		return metas;
	}
	
	public ArrayList<ServiceToken> getTokens() {
		return tokens;
	}

}
