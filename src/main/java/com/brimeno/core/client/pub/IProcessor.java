/*
 * Single entry point that turns a ProxyRequest into a ServerResponse.
 */
package com.brimeno.core.client.pub;

public interface IProcessor {

	public ServerResponse process(ProxyRequest request);

}
