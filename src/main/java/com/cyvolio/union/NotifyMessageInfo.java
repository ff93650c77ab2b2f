/*
 * Parsed notification reply holding server time, the "auto" interval, and the messages.
 */
package com.cyvolio.union;

import java.util.ArrayList;

public class NotifyMessageInfo {
	
    public long time = 0;
	public int interval = 0;
	
	/**
	 * Created non-null, so the parser can append directly; an empty "message" array leaves it
	 * empty.
	 */
	public ArrayList<NotifyMessage> msg_list = new ArrayList<NotifyMessage>();
	
}
