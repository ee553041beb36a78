/*
 * Checks which remote addresses IPFilterAuthenticator.handleSecurity lets through, for filters
 * written as single addresses, dashed ranges and CIDR blocks, and which configuration key wins. A
 * dynamic proxy stands in for the request: getRemoteAddr returns the given address. Any other call
 * whose first argument is remote.config.service or remote.config.global gets the matching
 * Hashtable, and null otherwise.
 */
package com.zalnoren.mbs.impl.services.remote.secure;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class IPFilterAuthenticatorTest {

    /** Whether a call of method from remote passes, with the service's and the global configuration. */
    static boolean allows(String remote, String method, Hashtable service, Hashtable global) throws Exception {
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, (proxy, m, args) -> m.getName().equals("getRemoteAddr") ? remote
                : "remote.config.service".equals(args[0]) ? service : "remote.config.global".equals(args[0]) ? global : null);
        return new IPFilterAuthenticator().handleSecurity(req, null, "pid", method);
    }

    /**
     * Puts filter under the service-wide key only, leaves the global configuration null, and
     * checks the method add.
     */
    static boolean allows(String filter, String remote) throws Exception {
        Hashtable service = new Hashtable();
        service.put("service.secure.ipfilter", filter);
        return allows(remote, "add", service, null);
    }

    @Test
    void addressRangeAndCidrForms() throws Exception {
        assertTrue(allows("10.1.2.3", "10.1.2.3"));
        assertFalse(allows("10.1.2.3", "10.1.2.4"));
        assertTrue(allows("10.1.2.1-10.1.2.9", "10.1.2.9"));
        assertFalse(allows("10.1.2.1-10.1.2.9", "10.1.2.10"));
        assertTrue(allows("100.0.0.0-200.0.0.0", "150.1.1.1"));
        assertTrue(allows("192.168.1.0/24", "192.168.1.7"));
        assertFalse(allows("192.168.1.0/24", "192.168.2.7"));
        assertTrue(allows("10.0.0.0/8", "10.200.3.4"));
        assertTrue(allows("10.1.2.3/32", "10.1.2.3"));
        assertTrue(allows("0.0.0.0/0", "150.1.1.1"));
        assertTrue(allows("10.0.0.1, 127.0.0.1", "127.0.0.1"));
        // A prefix of 33 bits cannot exist, so that entry must match nothing; the next line shows
        // a malformed entry is skipped and ; also separates entries.
        assertFalse(allows("127.0.0.1/33", "127.0.0.1"));
        assertTrue(allows("not-an-address/x;127.0.0.1", "127.0.0.1"));
        // A blank filter must let any address through.
        assertTrue(allows(" ", "10.9.9.9"));
    }

    @Test
    void methodKeyComesBeforeServiceKeyBeforeGlobal() throws Exception {
        Hashtable service = new Hashtable();
        service.put("service.secure.ipfilter.add", "10.0.0.1");
        service.put("service.secure.ipfilter", "127.0.0.1");
        Hashtable global = new Hashtable();
        global.put("service.secure.ipfilter", "10.0.0.2");
        assertFalse(allows("127.0.0.1", "add", service, global));
        assertTrue(allows("127.0.0.1", "echo", service, global));
        assertTrue(allows("10.0.0.2", "echo", new Hashtable(), global));
        assertFalse(allows("127.0.0.1", "echo", new Hashtable(), global));
    }
}
