package com.brimeno.core.client.conf;

/**
 * The remoting settings of the process: the defaults a ProxyClient takes when it is made, and the
 * server every client calls unless it is given its own URL.
 */
public final class ServerEnvironment {
    /**
     * The process-wide settings (the application sets them at start).
     */
    public static final ServerEnvironment environment = new ServerEnvironment();
    /**
     * The session id of the last call that got one; clients without their own id send it.
     */
    public static String lastClientSessionId = "";

    private String defaultAgent;
    private String defaultApiVersion;
    private int defaultConnectTimeout;
    private int defaultReadTimeout;
    private String defaultDataFormat;
    private String serverUrl = "";

    /**
     * The name a remote call gives the server for the interface it calls: the interface's own
     * class name, which the server knows it by.
     */
    public static String processInterfaceName(String interfaceName) {
        return interfaceName;
    }

    public String getDefaultAgent() {
        return defaultAgent;
    }

    public String getDefaultApiVersion() {
        return defaultApiVersion;
    }

    public int getDefaultConnectTimeout() {
        return defaultConnectTimeout;
    }

    public String getDefaultDataFormat() {
        return defaultDataFormat;
    }

    public int getDefaultReadTimeout() {
        return defaultReadTimeout;
    }

    /**
     * The server's remoting handler: its URL followed by /main.handler.
     */
    public String getRemoteUrl() {
        return serverUrl + "/main.handler";
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setDefaultAgent(String agent) {
        this.defaultAgent = agent;
    }

    public void setDefaultApiVersion(String apiVersion) {
        this.defaultApiVersion = apiVersion;
    }

    public void setDefaultConnectTimeout(int connectTimeout) {
        this.defaultConnectTimeout = connectTimeout;
    }

    public void setDefaultDataFormat(String dataFormat) {
        this.defaultDataFormat = dataFormat;
    }

    public void setDefaultReadTimeout(int readTimeout) {
        this.defaultReadTimeout = readTimeout;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
