/*
 * Declares what an on-premise deployment must supply: identity and user lookups, credential
 * checks, string encryption and request-derived data; it fixes no shared state or call order.
 */
package com.zoho.dre.onpremise.opinterface;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface OnPremiseInterface
{
	public Long getOnpremiseSpace();
	public String getOnpremiseDomainName() throws Exception;
	public Long getOnpremiseCurrentUserZuId() throws Exception;
	public String getUserDisplayName(Long zuid) throws Exception;
	/**
	 * Unlike most methods here, declares no checked exception, so callers catch none and read the
	 * outcome from the returned JSONObject.
	 */
	public JSONObject isValidUser(String username, String password, JSONObject headers);
	public String decrypt(String str) throws Exception;
	public String encrypt(String str) throws Exception;
	public JSONObject getDependencies(HttpServletRequest request) throws Exception;
	public JSONObject getCSRFTokenHandler(HttpServletRequest request) throws Exception;
	public String sensitiveDataEncrypt(String str) throws Exception;
	public String sensitiveDataDecrypt(String str) throws Exception;
	public boolean dbEncryptionNeeded();
	public boolean networkEncryptionNeeded();
	
}
