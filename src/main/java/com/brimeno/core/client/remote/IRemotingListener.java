/*
 * Hooks that DefaultInvocationHandler runs before and after each proxied non-Object call.
 */
package com.brimeno.core.client.remote;

public interface IRemotingListener {
	void before ( Remoting remoting );
	void after ( Remoting remoting );
}
