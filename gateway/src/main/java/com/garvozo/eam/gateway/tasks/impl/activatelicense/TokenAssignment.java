/*
 * Serializable pair of a fixed license key and an activation token. The token starts as an empty
 * string and can be set later.
 */
package com.garvozo.eam.gateway.tasks.impl.activatelicense;

import java.io.Serializable;

public class TokenAssignment implements Serializable {
	
	public final String licenseKey;
	
	private String activationToken = "";
	
	public TokenAssignment(String licenseKey) {
		this.licenseKey = licenseKey;
	}
	
	public TokenAssignment(String licenseKey, String activationToken) {
		this.licenseKey = licenseKey;
		this.activationToken = activationToken;
	}
	
	public void setActivationToken(String token) {
		this.activationToken = token;
	}
	
	public String getActivationToken() {
		return this.activationToken;
	}
	
	/**
	 * The output includes the activation token in clear text alongside the key.
	 */
	public String toString() {
		return "TokenAssignment{licenseKey='"+licenseKey+"', activationToken='"+activationToken+"'}";
	}
}
