/*
 * Describes one API call as a method, a resource, optional GET and POST parameter maps, and a
 * timeout that defaults to 30000. Each parameter map stays null until a map is supplied or a put
 * method creates a HashMap, so code that reads the maps must handle null.
 */
package com.wellario.scapi;

import java.util.HashMap;
import java.util.Map;

public class SCApiRequest {
	
	private static final int NETWORK_TIMEOUT = 30000;
	
	private Map<String, String> mGetParameters;
	private Map<String, String> mPostParameters;
	
	private String mMethod;
	
	//API Resource
	private String mResource;
	
	private int timeout = NETWORK_TIMEOUT;
	
	public SCApiRequest(String method, String resource){
		this.mMethod = method;
		this.mResource = resource;
	}
	
	/**
	 * The maps are kept by reference, so later put calls also change the caller's maps.
	 */
	public SCApiRequest(String method, String resource, Map<String,String> getParameters, Map<String, String> postParameters){
		this.mMethod = method;
		this.mResource = resource;
		this.mGetParameters = getParameters;
		this.mPostParameters = postParameters;
	}
	
	/**
	 * Putting a key that is already present replaces its value.
	 */
	public void putGetParameter(String key, String value){
		if (mGetParameters==null){
			mGetParameters = new HashMap<String, String>();
		}
		mGetParameters.put(key, value);
	}
	
	public void putPostParameter(String key, String value){
		if (mPostParameters==null){
			mPostParameters = new HashMap<String, String>();
		}
		mPostParameters.put(key, value);
	}

	/**
	 * Returns the held map itself, or null if no GET parameter was ever set.
	 */
	public Map<String, String> getGetParameters() {
		return mGetParameters;
	}

	public void setGetParameters(Map<String, String> getParameters) {
		this.mGetParameters = getParameters;
	}

	public Map<String, String> getPostParameters() {
		return mPostParameters;
	}

	public void setPostParameters(Map<String, String> postParameters) {
		this.mPostParameters = postParameters;
	}

	public String getMethod() {
		return mMethod;
	}
	
	public String getResource() {
		return mResource;
	}

	public void setMethod(String method) {
		this.mMethod = method;
	}
	
	public void setResource(String resource) {
		this.mResource = resource;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	/**
	 * There is no range check, so the value is stored as given.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	
}
