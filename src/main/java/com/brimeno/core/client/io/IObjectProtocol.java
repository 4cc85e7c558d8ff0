package com.brimeno.core.client.io;

import java.lang.reflect.Type;

/**
 * Turns call arguments into the strings a ProxyRequest carries, and a ServerResponse's content
 * back into the called method's return value.
 */
public interface IObjectProtocol {

    String toProtoString(Object object);

    Object toObject(String content, Type type);
}
