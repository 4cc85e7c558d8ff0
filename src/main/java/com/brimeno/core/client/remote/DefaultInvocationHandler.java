/*
 * Routes each call on a dynamic proxy to ProxyClient and stores the outcome there instead of
 * throwing it. Methods of Object are answered locally. Any other call is named by its processed
 * interface name and its method name, its arguments are encoded with the protocol for the client's
 * data format, and the reply is decoded to the method's generic return type. The global Remoting
 * listeners bracket each remote call. A failure leaves done false with a message in ProxyClient,
 * which callers read back through Remoting.isDone and getLastErrMsg.
 */
package com.brimeno.core.client.remote;

import com.brimeno.core.client.conf.ServerEnvironment;
import com.brimeno.core.client.io.IObjectProtocol;
import com.brimeno.core.client.io.ProtocolProxyFactory;
import com.brimeno.core.client.log.MinLoggerFactory;
import com.brimeno.core.client.log.MinLoggerFactory.MinLogger;
import com.brimeno.core.client.pub.ServerResponse;

import java.io.FileNotFoundException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;

public final class DefaultInvocationHandler implements InvocationHandler {
	private ProxyClient proxyClient;
	private Remoting remoting;
	private static final MinLogger logger = MinLoggerFactory.getLogger(DefaultInvocationHandler.class);

	public DefaultInvocationHandler(Remoting remoting, ProxyClient proxyClient) {
		this.remoting = remoting;
		this.proxyClient = proxyClient;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		Object result = null;
		// Methods declared on Object are handled locally and never sent: equals and hashCode by the
		// proxy's identity, the others on its class. A failure there is only logged, and null is
		// returned.
		if (method.getDeclaringClass() == Object.class) {
			try {
				if ("equals".equals(method.getName())) {
					result = proxy == args[0];
				} else if ("hashCode".equals(method.getName())) {
					result = System.identityHashCode(proxy);
				} else {
					result = method.invoke(proxy.getClass(), args);
				}
			} catch (Exception e) {
				logger.error(e.toString());
			}

		} else {
			String interfaceType = ServerEnvironment.processInterfaceName(method.getDeclaringClass()
					.getName());
			String methodName = method.getName();
			Type returnedClazz = method.getGenericReturnType();
			IObjectProtocol objectProtocol = ProtocolProxyFactory.createProtocol(proxyClient
					.getDataFormat());
			// An unknown format fails before any listener runs, and this exception does reach the
			// caller.
			if (objectProtocol == null) {
				throw new RuntimeException("Not supported data format: " + proxyClient.getDataFormat());
			}
			@SuppressWarnings("unchecked")
			final ArrayList<IRemotingListener> listeners = Remoting.getListeners();
			try {
				for (IRemotingListener listener : listeners) {
					listener.before(remoting);
				}
				ServerResponse response = proxyClient.invoke(objectProtocol, interfaceType, methodName, args);
				proxyClient.setDone(response.isDone());
				proxyClient.setHeaders(response.getHeaders());
				// On success the session id becomes the global fallback that later ProxyClient
				// calls use when their own id is empty; a void method clears the error message
				// instead of decoding.
				if (response.isDone()) {
					ServerEnvironment.lastClientSessionId = response.getSessionId();
					if (returnedClazz != void.class) {
						result = objectProtocol.toObject(response.getContent(), returnedClazz);
					} else {
						proxyClient.setErrorMsg("");
					}
				} else {
					// When the call is not done, the reply content is kept as the error message.
					proxyClient.setErrorMsg(response.getContent());
				}
			} catch (Exception e) {
				logger.error(e.toString());
				proxyClient.setDone(false);
				// checked exceptions from the HTTP call arrive undeclared
				if (e instanceof FileNotFoundException) {
					proxyClient.setErrorMsg("服务无法连接，请检查 " + remoting.getServerUrl() + " 是否在运行");
				} else {
					proxyClient.setErrorMsg(e.getMessage());
				}
			} finally {
				// Runs even when the call or a before hook throws, so every listener gets its
				// after.
				for (IRemotingListener listener : listeners) {
					listener.after(remoting);
				}
			}

		}
		// A primitive method can't answer null: a failed call answers its default value.
		if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
			// A one-element array of the primitive type holds that default, e.g. 0 for int or
			// false for boolean.
			result = Array.get(Array.newInstance(method.getReturnType(), 1), 0);
		}
		return result;
	}
}
