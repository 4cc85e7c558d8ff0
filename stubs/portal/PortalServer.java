/*
 * Stands in for the maker's portal server (not to be had): a small working replacement answering
 * the remoting protocol of com.brimeno.core.client at http://media-portal.example/main.handler
 * (IADHandler.getADConf, IAPKHandler.checkApk) from the data file stubs/portal/portal.properties,
 * and serving the APK files it names from stubs/portal/. stubs/hosts maps the host name to this
 * machine.
 */
package portal;

import com.brimeno.core.client.io.IObjectProtocol;
import com.brimeno.core.client.io.ProtocolProxyFactory;
import com.brimeno.core.client.pub.ProxyRequest;
import com.brimeno.core.client.pub.RequestHeaders;
import com.brimeno.core.client.pub.ServerResponse;
import com.brimeno.portal.client.model.vo.ADConf;
import com.brimeno.portal.client.model.vo.AppVersion;
import com.brimeno.portal.client.remote.IADHandler;
import com.brimeno.portal.client.remote.IAPKHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public final class PortalServer implements IADHandler, IAPKHandler {
    public static final String HOST = "media-portal.example";
    private static final File DIR = new File("stubs/portal");
    private static HttpServer server;

    /**
     * Serves HOST's port 80 (the address stubs/hosts gives it). An address already bound means
     * the portal is served already (by this JVM under another class loader, or another run).
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
        } catch (BindException e) {
            return;
        }
        final PortalServer portal = new PortalServer();
        server.createContext("/", exchange -> {
            try {
                portal.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/main.handler".equals(path) && "POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ServerResponse response = process(new ProxyRequest().fromJosnString(body));
            send(exchange, "text/plain;charset=UTF-8", response.toJsonString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File apk = new File(DIR, path.substring(path.lastIndexOf('/') + 1));
        if (apk.getName().endsWith(".apk") && apk.isFile()) {
            send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Calls the named method of the named interface on this server with the request's arguments
     * decoded in its data format, and answers the encoded result; a failure answers not done
     * with its message.
     */
    ServerResponse process(ProxyRequest request) {
        RequestHeaders headers = request.getHeaders();
        ServerResponse response = new ServerResponse();
        response.setSessionId(headers.getSessionId());
        try {
            IObjectProtocol protocol = ProtocolProxyFactory.createProtocol(headers.getDataFormat());
            if (protocol == null) {
                throw new IllegalArgumentException("Not supported data format: " + headers.getDataFormat());
            }
            Class<?> service = Class.forName(headers.getClazzName());
            if (!service.isInterface() || !service.isInstance(this)) {
                throw new IllegalArgumentException("No such service: " + headers.getClazzName());
            }
            String[] arguments = request.getArguments() == null ? new String[0] : request.getArguments();
            Method method = null;
            for (Method m : service.getMethods()) {
                if (m.getName().equals(headers.getMethodName()) && m.getParameterTypes().length == arguments.length) {
                    method = m;
                }
            }
            if (method == null) {
                throw new IllegalArgumentException("No such method: " + headers.getClazzName() + "."
                        + headers.getMethodName() + " with " + arguments.length + " arguments");
            }
            Type[] types = method.getGenericParameterTypes();
            Object[] args = new Object[arguments.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = protocol.toObject(arguments[i], types[i]);
            }
            response.setContent(protocol.toProtoString(method.invoke(this, args)));
            response.setDone(true);
        } catch (InvocationTargetException e) {
            response.setContent(String.valueOf(e.getCause().getMessage()));
        } catch (Exception e) {
            response.setContent(String.valueOf(e.getMessage()));
        }
        return response;
    }

    /** The data file, read again for each answer. */
    private static Properties data() {
        Properties data = new Properties();
        try (Reader in = new InputStreamReader(Files.newInputStream(new File(DIR, "portal.properties").toPath()),
                StandardCharsets.UTF_8)) {
            data.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("The portal's data can't be read: " + e.getMessage(), e);
        }
        return data;
    }

    /** The app's ad configuration, or null for an app the portal doesn't know. */
    @Override
    public ADConf getADConf(String appId) {
        Properties data = data();
        String provider = data.getProperty(appId + ".ad.provider");
        if (provider == null) {
            return null;
        }
        ADConf conf = new ADConf();
        conf.setAdProvider(Integer.parseInt(provider.trim()));
        conf.setAdMobKey(data.getProperty(appId + ".ad.admob", ""));
        conf.setAdAmazonKey(data.getProperty(appId + ".ad.amazon", ""));
        conf.setAdBudizzKey(data.getProperty(appId + ".ad.budizz", ""));
        return conf;
    }

    /**
     * The app's latest version, needing an upgrade when the caller's version code is older; for
     * an app the portal doesn't know, a version needing none.
     */
    @Override
    public AppVersion checkApk(String appId, int versionCode) {
        Properties data = data();
        AppVersion version = new AppVersion();
        String latest = data.getProperty(appId + ".version.code");
        if (latest == null) {
            version.setNeedUpgrade(false);
            return version;
        }
        version.setVersionCode(Integer.parseInt(latest.trim()));
        version.setVersionName(data.getProperty(appId + ".version.name"));
        version.setPromptMsg(data.getProperty(appId + ".version.notes"));
        version.setDownloadUrl(data.getProperty(appId + ".version.url"));
        version.setCanDownload(Boolean.parseBoolean(data.getProperty(appId + ".version.apk")));
        version.setNeedUpgrade(versionCode < version.getVersionCode());
        return version;
    }
}
