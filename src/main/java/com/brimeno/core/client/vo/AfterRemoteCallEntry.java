/*
 * Public fields hold a remote call's interface type, method, arguments, response and a retry flag.
 */
package com.brimeno.core.client.vo;

import com.brimeno.core.client.pub.ServerResponse;

public class AfterRemoteCallEntry
{
	public String interfaceType;
	public String methodName;
	public Object[] args;
	public boolean needRetry = false;
	public ServerResponse response;
}
