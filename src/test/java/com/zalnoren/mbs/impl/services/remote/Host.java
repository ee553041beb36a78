/*
 * Sets up a shared OSGi test host and an HTTP client for JSON-RPC calls. framework() starts one
 * Felix framework per JVM on a free loopback port, with Jetty and ConfigAdmin installed, and waits
 * for an HttpService. Each Host instance gets that framework's context and its own Activator;
 * register and export record registrations so stop can undo them after stopping the Activator. The
 * static request, call and post helpers build JSON-RPC 2.0 bodies and send them, and Reply keeps
 * the status, the trimmed body and the headers.
 */
package com.zalnoren.mbs.impl.services.remote;

import com.zalnoren.mbs.impl.services.remote.main.Activator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.felix.framework.FrameworkFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * One Felix framework per test JVM with the real HTTP Jetty and ConfigAdmin bundles; each test
 * starts the project's Activator on the framework's context and registers what it needs.
 */
public class Host {
    public static final String PATH = "/remote/json-rpc";
    /**
     * Shared by every Host in the JVM; it is created once, inside the synchronized framework().
     */
    private static Framework framework;
    /**
     * Set once by framework() and read by post, so a Host must be created before any call.
     */
    public static int port;

    public final BundleContext context;
    /**
     * A fresh Activator per Host, so each test starts and stops its own instance on the shared
     * framework.
     */
    public final Activator activator = new Activator();
    private final List registrations = new ArrayList();

    public Host() throws Exception {
        context = framework().getBundleContext();
    }

    static synchronized Framework framework() throws Exception {
        if (framework == null) {
            // Binding port 0 picks a free port; the socket is closed right away so Jetty can bind
            // it.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Map config = new HashMap();
            config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
            // Clears the storage on the first init, so no bundles remain from an earlier run.
            config.put("org.osgi.framework.storage.clean", "onFirstInit");
            // These packages come from the class path, so the installed bundles and the tests
            // share the same servlet, HTTP service and ConfigAdmin classes.
            config.put("org.osgi.framework.system.packages.extra",
                "javax.servlet;version=3.1,javax.servlet.http;version=3.1,javax.servlet.annotation;version=3.1,"
                    + "javax.servlet.descriptor;version=3.1,org.osgi.service.http;version=1.2.1,org.osgi.service.cm;version=1.6");
            // Provides the JavaServlet contract for bundles that require it instead of package
            // versions.
            config.put("org.osgi.framework.system.capabilities.extra",
                "osgi.contract;osgi.contract=JavaServlet;version:Version=\"3.1\"");
            config.put("org.osgi.service.http.port", String.valueOf(port));
            config.put("org.apache.felix.http.host", "127.0.0.1");
            Framework f = new FrameworkFactory().newFramework(config);
            f.start();
            for (String name : new String[] { "org.apache.felix.http.jetty", "org.apache.felix.configadmin" }) {
                f.getBundleContext().installBundle(new File("target/test-bundles/" + name + ".jar").toURI().toString()).start();
            }
            // Waits up to ten seconds for the HttpService; the field is set only after this, so a
            // failed start leaves it null and the next call retries.
            await(() -> f.getBundleContext().getServiceReference("org.osgi.service.http.HttpService") != null);
            framework = f;
        }
        return framework;
    }

    public Host start() throws Exception {
        activator.start(context);
        return this;
    }

    public void stop() throws Exception {
        activator.stop(context);
        // The Activator is stopped first; a registration a test already unregistered throws
        // IllegalStateException, which is ignored.
        for (Object r : registrations) {
            try {
                ((ServiceRegistration) r).unregister();
            } catch (IllegalStateException alreadyGone) {
            }
        }
    }

    /** Registers service under its interfaces with the key/value pairs as properties. */
    public ServiceRegistration register(Object service, Class[] interfaces, Object... props) {
        Hashtable p = new Hashtable();
        // props alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < props.length; i += 2) {
            p.put(props[i], props[i + 1]);
        }
        String[] names = new String[interfaces.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = interfaces[i].getName();
        }
        ServiceRegistration r = context.registerService(names, service, (Dictionary) p);
        registrations.add(r);
        return r;
    }

    /** Registers service as exported ("*") under the pid. */
    public ServiceRegistration export(Object service, Class iface, String pid, Object... props) {
        // The pid and the "*" export go first, so a caller key that repeats one of them replaces
        // it.
        Object[] all = new Object[props.length + 4];
        all[0] = "service.pid";
        all[1] = pid;
        all[2] = "service.exported.interfaces";
        all[3] = new String[] { "*" };
        System.arraycopy(props, 0, all, 4, props.length);
        return register(service, new Class[] { iface }, all);
    }

    public static JSONObject call(String method, Object... params) throws IOException {
        return post(PATH, request(method, params).toString()).json();
    }

    public static JSONObject request(String method, Object... params) {
        // Every request uses id 1; the varargs become the params array, and an int[] becomes a
        // nested JSON array.
        return new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", new JSONArray(params));
    }

    public static Reply post(String path, String body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so a test can read a 302 and its Location header.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // For status 400 and above, HttpURLConnection throws from getInputStream, so the error
        // stream is read; when it is null the body is "".
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new Reply(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(), c);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with an AssertionError after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    public static final class Reply {
        public final int status;
        public final String body;
        /**
         * Kept so headers can still be read after the body has been consumed.
         */
        private final HttpURLConnection connection;

        Reply(int status, String body, HttpURLConnection connection) {
            this.status = status;
            this.body = body;
            this.connection = connection;
        }

        public String header(String name) {
            return connection.getHeaderField(name);
        }

        public JSONObject json() {
            return new JSONObject(body);
        }

        /** The session cookie, to send back as a "Cookie" header. */
        public String session() {
            // Keeps the name=value part before the first ';'; without a Set-Cookie header, header
            // returns null and this throws a NullPointerException.
            return header("Set-Cookie").split(";")[0];
        }
    }
}
