package com.brimeno.core.client.remote;

import com.brimeno.core.client.conf.ServerEnvironment;
import com.brimeno.core.client.io.IObjectProtocol;
import com.brimeno.core.client.pub.IProcessor;
import com.brimeno.core.client.pub.ProxyRequest;
import com.brimeno.core.client.pub.RequestHeaders;
import com.brimeno.core.client.pub.ServerResponse;
import com.brimeno.core.client.vo.AfterRemoteCallEntry;
import com.brimeno.core.client.vo.BeforeRemoteCallEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

final public class ProxyClient {

    /**
     * Processors loaded by class name and shared by all instances; a failed load is not cached, so
     * it is tried again on the next call.
     */
    private static final HashMap processorCache = new HashMap();
    /**
     * Listeners run in registration order for calls from every ProxyClient; duplicates are kept.
     */
    private static final ArrayList beforeListeners = new ArrayList();
    private static final ArrayList afterListeners = new ArrayList();
    /**
     * Status of the last call: DefaultInvocationHandler writes done, errorMsg and headers after
     * each call, while needLogin changes only through its setter.
     */
    private boolean done = false;
    private String errorMsg = "";
    private boolean needLogin = false;
    /**
     * 最后一次远程调用的回话ID
     */
    private String clientSessionId = "";
    /**
     * 连接超时时间(毫秒)
     */
    private int connectTimeout = ServerEnvironment.environment.getDefaultConnectTimeout();
    /**
     * 读数据超时时间(毫秒)
     */
    private int readTimeout = ServerEnvironment.environment.getDefaultReadTimeout();
    /**
     * 远程接口版本
     */
    private String apiVersion = ServerEnvironment.environment.getDefaultApiVersion();
    /**
     * 远程数据操作方式
     */
    private String dataFormat = ServerEnvironment.environment.getDefaultDataFormat();
    /**
     * 远程服务代理的本地客户端类型
     */
    private String agent = ServerEnvironment.environment.getDefaultAgent();
    /**
     * 远程调用返回的头信息
     */
    private HashMap headers = new HashMap();

    /**
     * 客户端自定义的请求头信息
     */
    private HashMap requestExtHeaders = new HashMap();

    /**
     * Instantiates the class through its no-arg constructor; a missing class, a failing
     * constructor or a class that is not an IProcessor all yield null.
     */
    private IProcessor loadProcessor(String processorName) {
        IProcessor processor = null;
        try {
            Class processorClass = Class.forName(processorName);
            processor = (IProcessor) processorClass.newInstance();
        } catch (Exception e) {
            // nothing to do
        }
        return processor;
    }


    /**
     * Empty or null means the URLs come from ServerEnvironment; otherwise getRemoteUrl appends
     * /main.handler to it.
     */
    private String serverUrl = "";

    private ServerResponse sendRequest(ProxyRequest request, String serviceUrl) {

        // This default is returned only when no processor can be found; the processor and HTTP
        // paths replace it.
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.setSessionId(request.getHeaders().getSessionId());
        serverResponse.setNeedLogin(false);

        final String prefix = "ps://";
        final String suffix = "/main.handler";
        if (serviceUrl.startsWith(prefix)) {
            String processorName = serviceUrl.substring(prefix.length(), serviceUrl.length()
                    - suffix.length());
            IProcessor processor = (IProcessor) processorCache.get(processorName);
            if (processor == null) {
                processor = loadProcessor(processorName);
                if (processor != null) {
                    processorCache.put(processorName, processor);
                }
            }
            if (processor != null) {
                serverResponse = processor.process(request);
            } else {
                serverResponse.setContent("unknow processor: " + processorName);
                serverResponse.setDone(false);
            }
        } else {

            // Any other URL is posted over HTTP with this instance's timeouts, and its exceptions
            // propagate to the caller.
            HttpPostInvoker httpPostInvoker = new HttpPostInvoker();
            serverResponse = httpPostInvoker.invoke(serviceUrl, request, connectTimeout, readTimeout);

        }
        return serverResponse;

    }

    private static void notifyAfterListeners(AfterRemoteCallEntry entry) {
        // Runs listeners in registration order; one that throws stops the rest and propagates out
        // of invoke.
        for (Iterator iter = afterListeners.iterator(); iter.hasNext();) {
            AfterRemoteCallListener element = (AfterRemoteCallListener) iter.next();
            element.execute(entry);
        }
    }

    private static void notifyBeforeListeners(BeforeRemoteCallEntry entry) {
        for (Iterator iter = beforeListeners.iterator(); iter.hasNext();) {
            BeforeRemoteCallListener element = (BeforeRemoteCallListener) iter.next();
            element.execute(entry);
        }

    }

    public static void addAfterRemoteCallListener(AfterRemoteCallListener listener) {
        afterListeners.add(listener);
    }


    public static void addBeforeRemoteCallListener(BeforeRemoteCallListener listener) {
        beforeListeners.add(listener);
    }

    /**
     * 清除所有的远程方法调用后监听器
     * 
     */
    public static void clearAfterRemoteCallListener() {
        afterListeners.clear();
    }

    /**
     * 清除所有的远程方法调用前监听器
     * 
     */
    public static void clearBeforeRemoteCallListener() {
        beforeListeners.clear();
    }

    /**
     * 删除远程方法调用后监听器
     * 
     * @param listener
     */
    public static void removeAfterRemoteCallListener(AfterRemoteCallListener listener) {
        // Removes only the first occurrence found by equals.
        afterListeners.remove(listener);

    }

    /**
     * 删除远程方法调用前监听器
     * 
     * @param listener
     */
    public static void removeBeforeRemoteCallListener(BeforeRemoteCallListener listener) {
        beforeListeners.remove(listener);

    }

    public String getAgent() {
        return agent;
    }

    /**
     * 获取远程接口版本
     * 
     * @return 远程接口文档版本
     * 
     */
    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * 返回最后一次远程调用的远程服务会话ID
     * 
     * @return 最后一次远程调用的远程服务会话ID( 标准类型 : String )
     *
     */
    public String getClientSessionId() {
        return clientSessionId;
    }

    /**
     * 返回连接超时时间
     * 
     * @return 连接超时时间 ( 标准类型 : int ) 单位毫秒
     *
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    /**
     * 获取最后一次远程调用时的错误信息
     * 
     * @return 错误信息( 标准类型 : String )
     *
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    public HashMap getHeaders() {
        return headers;
    }

    /**
     * 返回读数据超时时间
     * 
     * @return 读数据超时时间 ( 标准类型 : int ) 单位毫秒
     *
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * E.g. serverUrl X gives X/main.handler; when it is empty or null, the environment's remote
     * URL is used as is, with nothing appended.
     */
    public String getRemoteUrl() {

        if (serverUrl == null || "".equals(serverUrl)) {
            return ServerEnvironment.environment.getRemoteUrl();
        }
        return serverUrl + "/main.handler";
    }

    public HashMap getRequestExtHeaders() {
        return requestExtHeaders;
    }

    /**
     * Unlike getRemoteUrl, returns serverUrl without the handler suffix.
     */
    public String getServerUrl() {
        if (serverUrl == null || "".equals(serverUrl)) {
            return ServerEnvironment.environment.getServerUrl();
        }
        return serverUrl;
    }

    /**
     * 调用远程服务器端
     */
    public ServerResponse invoke(IObjectProtocol objectProtocol, final String interfaceType, final String methodName,
            Object[] args) {

        // Null arguments, as a proxy passes for a no-argument method, become an empty array.
        if (args == null) {
            args = new Object[0];
        }

        String[] protoArgs = new String[args.length];

        for (int i = 0; i < args.length; i++) {
            // Each argument is encoded to a string by the data format's protocol, keeping its
            // position.
            protoArgs[i] = objectProtocol.toProtoString(args[i]);
        }

        RequestHeaders headers = new RequestHeaders();
        // This instance's session id wins; when it is empty, the last id stored globally by any
        // successful call is used.
        String sessionId = clientSessionId;
        if (sessionId == null || "".equals(sessionId)) {
            sessionId = ServerEnvironment.lastClientSessionId;
        }
        headers.setSessionId(sessionId);
        headers.setClazzName(interfaceType);
        headers.setMethodName(methodName);
        headers.setAgent(agent);
        headers.setApiVersion(apiVersion);
        headers.setDataFormat(dataFormat);
        headers.setExtHeaders(requestExtHeaders);

        ProxyRequest proxyRequest = new ProxyRequest();
        proxyRequest.setHeaders(headers);
        proxyRequest.setArguments(protoArgs);

        // Resolved once, so every retry goes to the same URL.
        String serviceURL = getRemoteUrl();

        ServerResponse response = new ServerResponse();
        response.setSessionId(sessionId);
        response.setNeedLogin(false);

        // A fresh entry is made per call. Any before listener that sets cancel skips the send
        // entirely, and later listeners still run and see the flag.
        BeforeRemoteCallEntry sendMsgEntry = new BeforeRemoteCallEntry();
        notifyBeforeListeners(sendMsgEntry);

        if (sendMsgEntry.cancel) {
            // A canceled call reports failure with this fixed message, and after listeners are not
            // notified.
            response.setContent("user canceled.");
            response.setDone(false);
        }
        else {
            response = sendRequest(proxyRequest, serviceURL);

            // The same entry is reused for every retry, so listeners see the latest response but
            // the original arguments.
            AfterRemoteCallEntry entry = new AfterRemoteCallEntry();
            entry.response = response;
            entry.interfaceType = interfaceType;
            entry.methodName = methodName;
            entry.args = args;
            entry.needRetry = false;
            notifyAfterListeners(entry);

            // needRetry is cleared before each resend, so a listener must set it again every time;
            // e.g. a listener that always sets it causes 1 send plus 3 resends.
            int retryCount = 0;
            while (entry.needRetry && retryCount < 3) {
                retryCount++;
                entry.needRetry = false;
                // recall;
                sessionId = response.getSessionId();
                clientSessionId = sessionId;

                ServerEnvironment.lastClientSessionId = sessionId;
                proxyRequest.getHeaders().setSessionId(sessionId);

                response = sendRequest(proxyRequest, serviceURL);
                entry.response = response;
                notifyAfterListeners(entry);
            }
        }
        return response;
    }

    /**
     * 返回最后一次远程调用的执行结果
     * 
     * @return true-表示调用成功，false-表示调用失败
     *
     */
    public boolean isDone() {
        return done;
    }

    /**
     * 判断是否需要重新登录
     * 
     * @return true-需要重新登录，false-不需要重新登录 ( 标准类型: boolean )
     *
     */
    public boolean isNeedLogin() {
        return needLogin;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    /**
     * 设置远程接口版本
     * 
     * @param apiVersion
     *            远程接口文档版本
     * 
     */
    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setClientSessionId(String remotingSessionId) {
        this.clientSessionId = remotingSessionId;
    }

    /**
     * 设置连接超时时间
     * 
     * @param connectTimeout
     *            连接超时时间 ( 标准类型 : int ) 单位毫秒
     *
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }

    /**
     * 设置远程调用结果
     * 
     * @param done
     *            true-表示调用成功，false-表示调用失败
     * 
     */
    public void setDone(boolean done) {
        this.done = done;
    }

    public void setErrorMsg(String message) {
        this.errorMsg = message;
    }

    public void setHeaders(HashMap headers) {
        this.headers = headers;
    }

    /**
     * 设置是否需要重新登录
     * 
     * @param needLogin
     *            true-需要重新登录，false-不需要重新登录 ( 标准类型 : boolean )
     * 
     */
    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    /**
     * 设置读数据超时时间
     * 
     * @param readTimeout
     *            读数据超时时间 ( 标准类型 : int ) 单位毫秒
     *
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * 设置客户端向服务器端发送请求时客户端自行定义的头信息
     * 
     * @param headers
     *            头信息的键值对
     * 
     */
    public void setRequestExtHeaders(HashMap headers) {
        requestExtHeaders = headers;
    }

    /**
     * 设置服务器端URL
     * 
     * @param url
     *            服务器端URL
     * 
     */
    public void setServerUrl(String url) {
        serverUrl = url;
    }
}
