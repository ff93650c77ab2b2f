/*
 * Update-check answer: BaseService reads upgrade as 0 none, 1 new, 2 forced.
 */
package com.cyvolio.union;

public class UpdateUrlInfo {

	public int upgrade = 0;
	public String apk_url = null;
	public long server_time = 0;
	public String version = null;
	public long size = 0;

}
