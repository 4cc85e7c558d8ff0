/*
 * Plain reply to a heartbeat: whether the client is online and the server's time.
 */
package com.brimeno.core.client.module.vo;

import java.util.Date;

public class HeartbeatResponse {
	
	public boolean	isOnline;
	public Date	serverTime;

}
