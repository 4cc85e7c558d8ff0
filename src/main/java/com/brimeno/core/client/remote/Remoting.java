/*
 * Facade that creates dynamic proxies for service interfaces and exposes the state of its own
 * ProxyClient. Each proxy built by createService sends its calls through a
 * DefaultInvocationHandler bound to this Remoting and its client. After each call, isDone,
 * getLastErrMsg, getResult or resultToJsonString report how it went. Setters forward to the client
 * and return this for chaining. The listener list is static and shared by every Remoting and every
 * handler.
 */
package com.brimeno.core.client.remote;

import com.brimeno.core.client.json.JsonWriter;
import com.brimeno.core.client.module.vo.RemotingResult;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 远程调用对象
 */
public final class Remoting {
    /**
     * Values for setDataFormat; each proxied call throws if ProtocolProxyFactory has no protocol
     * for the format set.
     */
    public static final String dataFormatHessian = "hessian";
    public static final String dataFormatJava = "java";
    public static final String dataFormatJson = "json";
    public static final String dataFormatPHP = "php";

    /**
     * Holds the last proxy made by createService or the object given to setRemoteClass, whichever
     * came last.
     */
    private Object remoteClass;
    /**
     * Read by every DefaultInvocationHandler on every call, so adding or removing here affects all
     * Remoting instances.
     */
    private static final ArrayList listeners = new ArrayList();

    private ProxyClient client;

    /**
     * Writes an object with two members, e.g. {"success":false,"error":"user canceled."} after a
     * canceled call.
     */
    private void writeResult(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("success").value(isDone());
        writer.name("error").value(getLastErrMsg());
        writer.endObject();
    }

    /**
     * Both branches bind the handler to this instance's client, so every proxy from one Remoting
     * shares its settings and last-call status.
     */
    public final Object createService(Class clazz) {
        InvocationHandler handler = new DefaultInvocationHandler(this, client);
        if (clazz.isInterface()) {
            remoteClass = Proxy.newProxyInstance(clazz.getClassLoader(), new Class[] { clazz }, handler);
            return remoteClass;
        }
        else {
            // For a class, only the interfaces it declares directly are proxied, not those of its
            // superclasses, and the result can be cast only to them, never to clazz.
            Class[] classes = clazz.getInterfaces();
            remoteClass = Proxy.newProxyInstance(clazz.getClassLoader(), classes, handler);
            return remoteClass;
        }
    }

    public final Object createService(Class[] cls) {
        InvocationHandler handler = new DefaultInvocationHandler(this, client);
        // Uses the first class's loader, so the array must not be empty.
        remoteClass = Proxy.newProxyInstance(cls[0].getClassLoader(), cls, handler);
        return remoteClass;
    }

    public Remoting() {
        // Each Remoting owns one ProxyClient, so timeouts, URL and session id are kept per
        // instance.
        client = new ProxyClient();
    }

    public static void addListener(IRemotingListener listener) {
        listeners.add(listener);
    }

    /**
     * 获取远程接口版本
     * 
     * @return 远程接口文档版本
     * 
     */
    public String getApiVersion() {
        return client.getApiVersion();
    }

    /**
     * 返回最后一次远程调用的远程服务会话ID
     * 
     * @return 最后一次远程调用的远程服务会话ID( 标准类型 : String )
     *
     */
    public String getClientSessionId() {
        return client.getClientSessionId();
    }

    /**
     * 返回连接超时时间
     * 
     * @return 连接超时时间 ( 标准类型 : int ) 单位毫秒
     *
     */
    public int getConnectTimeout() {
        return client.getConnectTimeout();
    }

    public String getDataFormat() {
        return client.getDataFormat();
    }

    public HashMap getHeaders() {
        return client.getHeaders();
    }

    /**
     * Returns the live static list, not a copy.
     */
    public static ArrayList getListeners() {
        return listeners;
    }

    /**
     * 获取最后一次远程调用时的错误信息
     * 
     * @return 错误信息( 标准类型 : String )
     *
     */
    public String getLastErrMsg() {
        return client.getErrorMsg();
    }

    /**
     * 返回读数据超时时间
     * 
     * @return 读数据超时时间 ( 标准类型 : int ) 单位毫秒
     *
     */
    public int getReadTimeout() {
        return client.getReadTimeout();
    }

    /**
     * 获取远程调用对象
     * 
     * @return 远程调用对象
     * 
     */
    public Object getRemoteClass() {
        return remoteClass;
    }

    public String getRemoteUrl() {
        return client.getRemoteUrl();
    }

    public HashMap getRequestExtHeaders() {
        return client.getRequestExtHeaders();
    }

    /**
     * 获取当前远程调用结果(包含是否成功和错误信息)
     * 
     * @return 远程调用结果
     *
     */
    public RemotingResult getResult() {
        // A snapshot of the last call's status; later calls do not change it.
        return new RemotingResult(this.isDone(), this.getLastErrMsg());
    }

    public String getServerUrl() {
        return client.getServerUrl();
    }

    /**
     * 返回最后一次远程调用的执行结果
     * 
     * @return true-表示调用成功，false-表示调用失败
     *
     */
    public boolean isDone() {
        return client.isDone();
    }

    /**
     * 判断是否需要重新登录
     * 
     * @return true-需要重新登录，false-不需要重新登录 ( 标准类型: boolean )
     *
     */
    public boolean isNeedLogin() {
        return client.isNeedLogin();
    }

    public static boolean removeListener(IRemotingListener listener) {
        // Removes the first equal listener and reports whether one was found.
        return listeners.remove(listener);
    }

    public String resultToJsonString() {

        StringWriter out = new StringWriter();

        JsonWriter writer = new JsonWriter(out);

        // On an IOException the result is an empty string; the writer is closed in every case.
        try {
            writeResult(writer);
            // The text is taken before the finally block closes the writer.
            return out.toString();
        } catch (IOException e) {

        }
        finally {
            try {
                writer.close();
            } catch (IOException e) {
            }
        }
        return "";
    }

    public Remoting setApiVersion(String apiVersion) {
        client.setApiVersion(apiVersion);
        return this;
    }

    public Remoting setClientSessionId(String sessionId) {
        client.setClientSessionId(sessionId);
        return this;
    }

    /**
     * 设置连接超时时间
     * 
     * @param connectTimeout
     *            连接超时时间 ( 标准类型 : int ) 单位毫秒
     *
     */
    public Remoting setConnectTimeout(int connectTimeout) {
        client.setConnectTimeout(connectTimeout);
        return this;
    }

    public Remoting setDataFormat(String dataFormat) {
        client.setDataFormat(dataFormat);
        return this;
    }

    /**
     * Overwritten by the next proxied call that reaches the client.
     */
    public Remoting setDone(boolean done) {
        client.setDone(done);
        return this;
    }

    /**
     * 设置错误信息
     * 
     * @param msg
     *            错误信息 ( 标准类型 : String )
     *
     */
    public Remoting setLastErrMsg(String msg) {
        client.setErrorMsg(msg);
        return this;
    }

    /**
     * 设置是否需要重新登录
     * 
     * @param needLogin
     *            true-需要重新登录，false-不需要重新登录 ( 标准类型 : boolean )
     * 
     */
    public Remoting setNeedLogin(boolean needLogin) {
        client.setNeedLogin(needLogin);
        return this;
    }

    /**
     * 设置读数据超时时间
     * 
     * @param readTimeout
     *            读数据超时时间 ( 标准类型 : int ) 单位毫秒
     *
     */
    public Remoting setReadTimeout(int readTimeout) {
        client.setReadTimeout(readTimeout);
        return this;
    }

    /**
     * 设置远程调用对象
     * 
     * @param remoteClass
     *            远程调用对象
     * @return 当前Remoting对象
     */
    public Remoting setRemoteClass(Object remoteClass) {
        this.remoteClass = remoteClass;
        return this;
    }

    /**
     * 设置客户端向服务器端发送请求时客户端自行定义的头信息
     * 
     * @param headers
     *            头信息的键值对
     * 
     */
    public void setRequestExtHeaders(HashMap headers) {
        client.setRequestExtHeaders(headers);

    }

    /**
     * 设置服务器端URL
     * 
     * @param url
     *            服务器端URL
     * @return 当前Remoting对象
     */
    public Remoting setServerUrl(String url) {
        // An empty or null URL restores the ServerEnvironment URLs.
        client.setServerUrl(url);
        return this;
    }
}
