/*
 * Carries one download link; BaseService downloads url once the request succeeds.
 */
package com.cyvolio.union;

public class ApkUrlInfo {

	public String id = null;
	public String url = null;

}
