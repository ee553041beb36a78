/*
 * Checks the bundle end to end through the framework and real HTTP. Each test builds a Host,
 * registers demo exports and helper services, starts the Activator, and asserts on the JSON-RPC
 * replies. tearDown stops the Activator and unregisters what the test registered, so tests share
 * only the framework and its port. Small helpers export DemoService, add a session-writing
 * RemoteService or an invoker, and read the code and message of an error reply. Each numbered test
 * covers one behavior, from lifecycle and export rules to security, configuration, logging and
 * caching.
 */
package com.zalnoren.mbs.impl.services.remote;

import static com.zalnoren.mbs.impl.services.remote.Host.PATH;
import static com.zalnoren.mbs.impl.services.remote.Host.call;
import static com.zalnoren.mbs.impl.services.remote.Host.post;
import static com.zalnoren.mbs.impl.services.remote.Host.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnoren.mbs.impl.services.remote.main.Activator;
import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.useradmin.Authorization;

/** One test a job of the bundle, through the framework and HTTP. */
class JobsTest {
    /**
     * Value for service.exported.interfaces that exports every registered interface.
     */
    static final String[] ALL = { "*" };
    Host host;

    @BeforeEach
    void setUp() throws Exception {
        host = new Host();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Also unregisters each service the test registered through host.
        host.stop();
    }

    ServiceRegistration exportDemo(String pid, Object... props) {
        return host.export(new DemoService(), Demo.class, pid, props);
    }

    /** A RemoteService that stores params[0] = params[1] in the HTTP session and answers method and arity. */
    void exportSessionSetter() {
        // For self/set with ["user","alice"] it stores user=alice and answers "set2". Setting an
        // attribute creates a session, so the reply carries the Set-Cookie that job10 and job12
        // reuse.
        RemoteService setter = (method, params, request) -> {
            request.getSession().setAttribute(params.getString(0), params.get(1));
            return method + params.length();
        };
        host.export(setter, RemoteService.class, "self");
    }

    static int code(JSONObject reply) {
        // getJSONObject throws when the reply has no error, so code also asserts that the call
        // failed.
        return reply.getJSONObject("error").getInt("code");
    }

    static String message(JSONObject reply) {
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    void job1_startsAndStopsInTheFramework() throws Exception {
        // Registered before start, so the Activator must also pick up services that already exist.
        exportDemo("demo");
        ServiceReference exported = exportDemo("watched").getReference();
        host.start();
        // The ManagedService under pid mbs.remote.json-rpc is the bundle's configuration target,
        // and its properties advertise what the export supports.
        ServiceReference[] ms = host.context.getServiceReferences(ManagedService.class.getName(), "(service.pid=mbs.remote.json-rpc)");
        assertEquals(1, ms.length);
        assertEquals("json-rpc", ((String[]) ms[0].getProperty("remote.configs.supported"))[0]);
        assertTrue(Arrays.asList((String[]) ms[0].getProperty("remote.intents.supported")).contains("service.secure.rolefilter"));
        assertEquals(PATH, ms[0].getProperty("alias"));
        assertEquals(3, call("demo/add", 1, 2).getInt("result"));
        // A non-null using-bundles list shows the bundle holds the exported service; the null
        // after stop shows it released it.
        assertNotNull(exported.getUsingBundles());

        host.activator.stop(host.context);
        assertNull(host.context.getServiceReferences(ManagedService.class.getName(), "(service.pid=mbs.remote.json-rpc)"));
        // 404 shows the servlet alias was removed on stop.
        assertEquals(404, post(PATH, request("demo/add", 1, 2).toString()).status);
        assertNull(exported.getUsingBundles());
    }

    @Test
    void job2_exportsOnlySupportedServices() throws Exception {
        host.start();
        Class[] demo = { Demo.class };
        // Each registration below tries one form of pid or export property: a named interface, a
        // pid array or list, accepted and rejected intents, a foreign config, another interface, a
        // single string, no export, and a non-string pid.
        host.register(new DemoService(), demo, "service.pid", "named", "service.exported.interfaces", new String[] { Demo.class.getName() });
        host.register(new DemoService(), demo, "service.pid", new String[] { "a1", "a2" }, "service.exported.interfaces", ALL);
        host.register(new DemoService(), demo, "service.pid", Arrays.asList("listed"), "service.exported.interfaces", ALL);
        exportDemo("intents", "service.exported.intents", new String[] { "json-rpc", "service.secure.https" });
        exportDemo("badIntent", "service.exported.intents", new String[] { "confidentiality" });
        exportDemo("badExtraIntent", "service.exported.intents.extra", new String[] { "confidentiality" });
        exportDemo("badConfig", "service.exported.configs", new String[] { "soap" });
        host.register(new DemoService(), demo, "service.pid", "otherInterface", "service.exported.interfaces", new String[] { "java.lang.Runnable" });
        host.register(new DemoService(), demo, "service.pid", "oneString", "service.exported.interfaces", Demo.class.getName());
        host.register(new DemoService(), demo, "service.pid", "notExported");
        host.register(new DemoService(), demo, "service.pid", Integer.valueOf(7), "service.exported.interfaces", ALL);
        // A pid array or list makes the service reachable under every listed pid.
        for (String pid : new String[] { "named", "a1", "a2", "listed", "intents", "oneString" }) {
            assertEquals(3, call(pid + "/add", 1, 2).getInt("result"), pid);
        }
        for (String pid : new String[] { "badIntent", "badExtraIntent", "badConfig", "otherInterface", "notExported", "7" }) {
            // Each rejected export answers like an unknown service, with -32601; the Integer pid
            // is tried as "7".
            assertEquals(-32601, code(call(pid + "/add", 1, 2)), pid);
        }
        // Registered after start, so exports are tracked while running; after unregister the pid
        // is gone again.
        ServiceRegistration gone = exportDemo("gone", "remote.exported.methods", "gone/add");
        assertEquals(3, call("gone/add", 1, 2).getInt("result"));
        gone.unregister();
        assertEquals(-32601, code(call("gone/add", 1, 2)));
        // With no listed methods left, the listMethods result is not a JSON array.
        assertTrue(call("system.listMethods").optJSONArray("result") == null);
    }

    @Test
    void job3_callsConvertParamsAndResultsAndChooseOverloads() throws Exception {
        exportDemo("demo");
        host.start();
        // get compares the raw value: Integer 5 for the int overload and "ab" for the String one,
        // chosen by the JSON types.
        assertEquals(5, call("demo/add", 2, 3).get("result"));
        assertEquals("ab", call("demo/add", "a", "b").get("result"));
        // The expected string follows describe's format: null reaches the Object parameter, [1,2]
        // becomes int[], the JSON array a List and the object a Map.
        assertEquals("7|1.5|true|s|null|1,2|[x, 1]|{k=v}", call("demo/describe", 7, 1.5, true, "s", null,
            new int[] { 1, 2 }, new JSONArray("[\"x\",1]"), new JSONObject("{\"k\":\"v\"}")).get("result"));
        JSONObject bean = call("demo/echo", new JSONObject("{\"name\":\"n\",\"count\":1,\"items\":[\"i\"]}")).getJSONObject("result");
        // similar ignores key order; count 2 comes from echo's increment.
        assertTrue(new JSONObject("{\"name\":\"n\",\"count\":2,\"items\":[\"i\"]}").similar(bean), bean.toString());
        JSONObject nothing = call("demo/nothing");
        // A void method still yields a "result" key, set to null.
        assertTrue(nothing.has("result") && nothing.isNull("result"));
        // Too many params or a type no overload accepts both give -32601.
        assertEquals(-32601, code(call("demo/add", 1, 2, 3)));
        assertEquals(-32601, code(call("demo/add", 1, "b")));
    }

    @Test
    void job4_batchGetsAnArrayOfReplies() throws Exception {
        exportDemo("demo");
        host.start();
        // The unknown service in the middle fails alone; replies come back in request order.
        String batch = new JSONArray().put(request("demo/add", 1, 2)).put(request("none/add")).put(request("demo/add", "x", "y")).toString();
        JSONArray replies = new JSONArray(post(PATH, batch).body);
        assertEquals(3, replies.length());
        assertEquals(3, replies.getJSONObject(0).getInt("result"));
        assertEquals(-32601, code(replies.getJSONObject(1)));
        assertEquals("xy", replies.getJSONObject(2).getString("result"));
    }

    @Test
    void job5_listMethods() throws Exception {
        // remote.exported.methods accepts a string array or a single string; a service without it
        // lists nothing, so three names in total.
        exportDemo("demo", "remote.exported.methods", new String[] { "demo/add", "demo/echo" });
        exportDemo("other", "remote.exported.methods", "other/describe");
        exportDemo("silent");
        host.start();
        List names = call("system.listMethods").getJSONArray("result").toList();
        assertEquals(3, names.size());
        assertTrue(names.containsAll(Arrays.asList("demo/add", "demo/echo", "other/describe")));
    }

    @Test
    void job6_errorReplies() throws Exception {
        exportDemo("demo");
        host.start();
        // Truncated JSON gives the parse error -32700; a wrong jsonrpc version or a missing method
        // gives -32600.
        assertEquals(-32700, code(post(PATH, "{\"jsonrpc\":").json()));
        assertEquals(-32600, code(post(PATH, request("demo/add", 1, 2).put("jsonrpc", "1.0").toString()).json()));
        assertEquals(-32600, code(post(PATH, "{\"jsonrpc\":\"2.0\",\"id\":1}").json()));
        JSONObject noSlash = call("demo.add", 1, 2);
        assertEquals(-32600, code(noSlash));
        assertEquals("Invalid method demo.add, expected <pid>/<method>", message(noSlash));
        JSONObject noService = call("nosuch/add", 1, 2);
        assertEquals(-32601, code(noService));
        assertEquals("No such remote service: nosuch", message(noService));
        // The message lists the JSON kind of each param: number, string, null, object, array.
        assertEquals("Method not found: missing(number, string, null, object, array)",
            message(call("demo/missing", 1, "x", null, new JSONObject(), new JSONArray())));
        assertEquals("Method not found: missing()", message(call("demo/missing")));
        // add exists but no overload takes one param, so the message says bad parameters instead
        // of not found.
        assertEquals("Bad parameters for method: add(number)", message(call("demo/add", 1)));
        JSONObject failed = call("demo/fail", "boom");
        // A plain exception gives -32001, its message as the message, and data starting with the
        // exception's class and message.
        assertEquals(-32001, code(failed));
        assertEquals("boom", message(failed));
        assertTrue(failed.getJSONObject("error").getString("data").startsWith("java.lang.IllegalStateException: boom"));
        // A RemoteServiceException's own code is passed through unchanged.
        assertEquals(-32050, code(call("demo/raise", -32050, null)));
        Host.Reply denied = post(PATH, request("demo/deny").toString());
        // A SecurityException from the service becomes HTTP 401 with code -32000.
        assertEquals(401, denied.status);
        assertEquals(-32000, code(denied.json()));
        assertEquals("denied by the service", message(denied.json()));
    }

    @Test
    void job7_httpPassThrough() throws Exception {
        exportDemo("demo");
        host.start();
        // An HTTP-status exception with 503 becomes that status, with the body sent raw as
        // text/plain.
        Host.Reply down = post(PATH, request("demo/http", 503, "down").toString());
        assertEquals(503, down.status);
        assertEquals("down", down.body);
        assertTrue(down.header("Content-Type").startsWith("text/plain"));
        // With 202 the reply stays an ordinary JSON-RPC error, -32001, without an "http.status"
        // field.
        Host.Reply accepted = post(PATH, request("demo/http", 202, "").toString());
        assertEquals(202, accepted.status);
        assertEquals(-32001, code(accepted.json()));
        assertFalse(accepted.json().has("http.status"));
    }

    @Test
    void job8_remoteServiceHandlesItsCalls() throws Exception {
        exportSessionSetter();
        host.start();
        // The service answers any method name; "anything" with two params gives "anything2".
        assertEquals("anything2", call("self/anything", "k", "v").get("result"));
    }

    /** Registers an invoker that answers "module/method:result" and records the services it is handed. */
    List registerInvoker() {
        List services = new ArrayList();
        // Demo is not a RemoteService, so the invoker receives a wrapper, calls through it, and
        // prefixes the call name to the result.
        RemoteServiceInvoker invoker = (service, module, method, params, request) -> {
            services.add(service);
            return module + "/" + method + ":" + service.handleRequest(method, params, request);
        };
        host.register(invoker, new Class[] { RemoteServiceInvoker.class });
        return services;
    }

    @Test
    void job9_invokerTakesOverEveryCall() throws Exception {
        exportDemo("demo");
        host.start();
        List services = registerInvoker();
        // Registered after start, the invoker still takes the call.
        assertEquals("demo/add:3", call("demo/add", 1, 2).get("result"));
        assertEquals(1, services.size());
    }

    @Test
    void job10_sessionArguments() throws Exception {
        exportSessionSetter();
        exportDemo("sess", "remote.session.arguments.enabled", "true");
        host.start();
        // The cookie from self/set carries the session; with session arguments enabled,
        // sess/session gets the session as a Map before "user" and answers "alice".
        String cookie = post(PATH, request("self/set", "user", "alice").toString()).session();
        assertEquals("alice", post(PATH, request("sess/session", "user").toString(), "Cookie", cookie).json().get("result"));
    }

    @Test
    void job11_platformState() throws Exception {
        // An AtomicInteger lets the test change the platform state between calls.
        AtomicInteger state = new AtomicInteger(5);
        host.register((PlatformState) state::get, new Class[] { PlatformState.class });
        exportDemo("demo");
        // "*" exempts every method of the service; an array or a single string exempts only the
        // named calls.
        exportDemo("free", "remote.exported.methods.ignorePlatformState", "*");
        exportDemo("some", "remote.exported.methods.ignorePlatformState", new String[] { "some/echo", "some/add" });
        exportDemo("one", "remote.exported.methods.ignorePlatformState", "one/add");
        host.start();
        assertEquals(-32003, code(call("demo/add", 1, 2)));
        assertEquals(3, call("free/add", 1, 2).getInt("result"));
        assertEquals(3, call("some/add", 1, 2).getInt("result"));
        assertEquals(3, call("one/add", 1, 2).getInt("result"));
        assertEquals(-32003, code(call("one/describe")));
        // An unknown service also gets the state error, not -32601, so the state is checked before
        // the service lookup.
        assertEquals(-32003, code(call("none/add")));
        // Pairs of platform state and expected error code; 100 lets calls through, as the end of
        // the test shows.
        int[][] codes = { { 0, -32002 }, { 1, -32002 }, { 5, -32003 }, { 10, -32004 }, { 11, -32004 }, { 20, -32005 },
            { 30, -32006 }, { 40, -32007 }, { 120, -32008 }, { Integer.MAX_VALUE, -32009 }, { 7, -32010 } };
        for (int[] c : codes) {
            state.set(c[0]);
            assertEquals(c[1], code(call("demo/add", 1, 2)), "state " + c[0]);
        }
        assertEquals("The platform is not running, state 7", message(call("demo/add", 1, 2)));
        state.set(100);
        assertEquals(3, call("demo/add", 1, 2).getInt("result"));
    }

    static void assertDenied(Host.Reply reply) {
        assertEquals(401, reply.status);
        assertEquals(-32000, code(reply.json()));
    }

    @Test
    void job12_security() throws Exception {
        exportSessionSetter();
        exportDemo("https", "service.secure.https", Boolean.TRUE);
        exportDemo("ip", "service.secure.ipfilter.add", "10.0.0.1");
        exportDemo("roles", "service.secure.rolefilter", "admin");
        exportDemo("custom", "service.secure.custom", "guard");
        exportDemo("unknownCustom", "service.secure.custom", "nobody");
        exportDemo("demo");
        // Any user logs in with password "pw" and has exactly one role, named like the user, so
        // admin/pw has role admin and guest/pw does not.
        SimpleLogin login = (user, password) -> "pw".equals(password) ? new Authorization() {
            public String getName() {
                return user;
            }

            public boolean hasRole(String role) {
                return user.equals(role);
            }

            public String[] getRoles() {
                return new String[] { user };
            }
        } : null;
        host.register(login, new Class[] { SimpleLogin.class });
        // Admits only requests with "X-Key: open"; its pid "guard" is what service.secure.custom
        // names.
        RemoteAuthenticator guard = (req, res, sw, method) -> "open".equals(req.getHeader("X-Key"));
        host.register(guard, new Class[] { RemoteAuthenticator.class }, "service.pid", "guard");
        host.start();
        String add = request("demo/add", 1, 2).toString();

        // A service that needs https answers plain HTTP with a 302 to the https URL with the same
        // path and query.
        Host.Reply redirected = post(PATH, add.replace("demo/", "https/"));
        assertEquals(302, redirected.status);
        assertEquals("https://127.0.0.1" + PATH, redirected.header("Location"));
        assertEquals("https://127.0.0.1" + PATH + "?id=7", post(PATH + "?id=7", add.replace("demo/", "https/")).header("Location"));

        // add on the ip-filtered service is denied from loopback, while echo on it still runs and
        // returns count 2.
        assertDenied(post(PATH, add.replace("demo/", "ip/")));
        assertEquals(2, call("ip/echo", new JSONObject("{\"count\":1}")).getJSONObject("result").getInt("count"));

        Host.Reply challenged = post(PATH, add.replace("demo/", "roles/"));
        assertDenied(challenged);
        // A missing login on a role-filtered service gets a Basic challenge.
        assertEquals("Basic realm=\"JSON-RPC\"", challenged.header("WWW-Authenticate"));
        assertEquals(3, post(PATH, add.replace("demo/", "roles/"), "Authorization", basic("admin", "pw")).json().getInt("result"));
        assertDenied(post(PATH, add.replace("demo/", "roles/"), "Authorization", basic("guest", "pw")));
        assertDenied(post(PATH, add.replace("demo/", "roles/"), "Authorization", basic("admin", "wrong")));

        assertDenied(post(PATH, add.replace("demo/", "custom/")));
        assertEquals(3, post(PATH, add.replace("demo/", "custom/"), "X-Key", "open").json().getInt("result"));
        // No authenticator has pid "nobody", so the call is denied even with the key.
        assertDenied(post(PATH, add.replace("demo/", "unknownCustom/"), "X-Key", "open"));

        // self/set puts a CSRF attribute into the session. After that, calls with this session
        // cookie are denied unless a matching CSRF header is sent, even for demo, which has no
        // security settings.
        String cookie = post(PATH, request("self/set", "CSRF", "token").toString()).session();
        assertDenied(post(PATH, add, "Cookie", cookie));
        assertDenied(post(PATH, add, "Cookie", cookie, "CSRF", "other"));
        assertEquals(3, post(PATH, add, "Cookie", cookie, "CSRF", "token").json().getInt("result"));
    }

    static String basic(String user, String password) {
        // getBytes uses the default charset, which is enough for these ASCII credentials.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    @Test
    void job13_configuration() throws Exception {
        exportDemo("demo");
        exportDemo("open", "service.secure.ipfilter", "127.0.0.1");
        host.start();
        ServiceReference caRef = host.context.getServiceReference(ConfigurationAdmin.class.getName());
        Configuration config = ((ConfigurationAdmin) host.context.getService(caRef)).getConfiguration("mbs.remote.json-rpc", null);
        Hashtable props = new Hashtable();
        props.put("alias", "/rpc");
        props.put("service.secure.ipfilter", "10.0.0.0/8");
        config.update(props);
        try {
            // Configuration is applied asynchronously, so the test polls until the new alias
            // answers; 401 shows the global ipfilter is active.
            Host.await(() -> {
                try {
                    return post("/rpc", request("demo/add", 1, 2).toString()).status == 401;
                } catch (Exception e) {
                    return false;
                }
            });
            // After the move the old alias answers 404.
            assertEquals(404, post(PATH, request("demo/add", 1, 2).toString()).status);
            assertEquals(3, post("/rpc", request("open/add", 1, 2).toString()).json().getInt("result"));
            ServiceReference ms = host.context.getServiceReferences(ManagedService.class.getName(), "(service.pid=mbs.remote.json-rpc)")[0];
            assertEquals("/rpc", ms.getProperty("alias"));
        } finally {
            // Deleting in finally restores the default alias for later tests; the await below
            // waits until PATH serves calls again.
            config.delete();
        }
        Host.await(() -> {
            try {
                return post(PATH, request("demo/add", 1, 2).toString()).status == 200;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void job14_logging() throws Exception {
        exportDemo("demo");
        host.start();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Level 4 turns on DEBUG output; System.out is captured and both it and the property are
        // restored in finally.
        System.setProperty("com.zalnoren.util.ref.Log.level", "4");
        System.setOut(new PrintStream(captured, true));
        try {
            String body = request("demo/add", 1, 2).toString();
            post(PATH, body);
            assertTrue(captured.toString().contains("DEBUG: Received: " + body));
            assertTrue(captured.toString().contains("DEBUG: Sent "));
            // No MEASURE line after the first call; after the second, the line reports two calls
            // of demo/add.
            assertFalse(captured.toString().contains("MEASURE"));
            post(PATH, body);
            assertTrue(captured.toString().contains("MEASURE: demo/add: 2 calls"), captured.toString());
        } finally {
            System.setOut(out);
            System.clearProperty("com.zalnoren.util.ref.Log.level");
        }
    }

    @Test
    void job15_cacheWrappers() throws Exception {
        exportDemo("demo");
        host.start();
        // With wrapper caching on, 2000 calls from 16 threads alternate the two add overloads to
        // check each gets its own result.
        System.setProperty("mbs.remote.json.cacheWrappers", "true");
        List services;
        try {
            ExecutorService pool = Executors.newFixedThreadPool(16);
            List<Future> replies = new ArrayList();
            for (int i = 0; i < 2000; i++) {
                replies.add(pool.submit(i % 2 == 0 ? () -> call("demo/add", 2, 3).opt("result") : () -> call("demo/add", "a", "b").opt("result")));
            }
            for (int i = 0; i < replies.size(); i++) {
                assertEquals(i % 2 == 0 ? 5 : "ab", replies.get(i).get(), "call " + i);
            }
            pool.shutdown();
            services = registerInvoker();
            assertEquals("demo/add:3", call("demo/add", 1, 2).get("result"));
            assertEquals("demo/add:ab", call("demo/add", "a", "b").get("result"));
            assertEquals("demo/add:7", call("demo/add", 3, 4).get("result"));
        } finally {
            System.clearProperty("mbs.remote.json.cacheWrappers");
        }
        // While caching was on, the invoker got the same wrapper for each call; after the property
        // is cleared, a new one is made.
        assertSame(services.get(0), services.get(1));
        assertSame(services.get(0), services.get(2));
        call("demo/add", 3, 4);
        assertFalse(services.get(0) == services.get(3));
    }

    @Test
    void job16_privilegedLookupGivesTheSameResults() throws Exception {
        exportDemo("demo");
        host.start();
        // A static flag, so it is reset in finally before other tests run; the results must match
        // the plain lookup.
        Activator.security = true;
        try {
            assertEquals(3, call("demo/add", 1, 2).getInt("result"));
            assertEquals("ab", call("demo/add", "a", "b").get("result"));
            assertEquals("Method not found: missing(number)", message(call("demo/missing", 1)));
            assertEquals("Bad parameters for method: add(number)", message(call("demo/add", 1)));
            assertEquals("boom", message(call("demo/fail", "boom")));
        } finally {
            Activator.security = false;
        }
    }

    @Test
    void job17_remoteServiceExceptionCodeAndCause() throws Exception {
        exportDemo("demo");
        host.start();
        JSONObject plain = call("demo/raise", -32099, null);
        assertEquals(-32099, code(plain));
        assertEquals("raised", message(plain));
        JSONObject caused = call("demo/raise", -32098, "the cause");
        assertEquals(-32098, code(caused));
        // With a cause, the message comes from the cause; without one, from the exception itself.
        assertEquals("the cause", message(caused));
    }
}
