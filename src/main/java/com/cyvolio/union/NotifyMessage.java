/*
 * One notification entry; GetNotifyMessage fills only name, intro and detail_url.
 */
package com.cyvolio.union;

public class NotifyMessage {
	
	public String name = null;
	public String intro = null;
	public String detail_url = null;

	public long start_time = 0;
	public long end_time = 0;
	
}
