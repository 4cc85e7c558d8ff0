/*
 * Declares one call that ends the remote session, answering a Boolean.
 */
package com.brimeno.core.client.remote;

public interface IExitSessionHandler {
	/**
	 * 退出远程服务器回话，释放资源
	 * */
	Boolean exit();
}
