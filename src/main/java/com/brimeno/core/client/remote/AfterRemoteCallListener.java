/*
 * Callback ProxyClient runs after every send; it may request a retry.
 */
package com.brimeno.core.client.remote;

import com.brimeno.core.client.vo.AfterRemoteCallEntry;

/**
 * 远程调用后监听器
 * */
public interface AfterRemoteCallListener {
	void execute(AfterRemoteCallEntry entry);

}
