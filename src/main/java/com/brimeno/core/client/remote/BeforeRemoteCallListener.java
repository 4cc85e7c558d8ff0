/*
 * Callback ProxyClient runs before sending; it may cancel the call.
 */
package com.brimeno.core.client.remote;

import com.brimeno.core.client.vo.BeforeRemoteCallEntry;

/**
 * 远程调用前监听器
 * */
public interface BeforeRemoteCallListener {
	void execute(BeforeRemoteCallEntry msg);

}
