/*
 * Declares the service interface the tests export and DemoService, its implementation. Each method
 * drives one path of the dispatcher: overloads, conversion of every JSON kind, a bean round trip,
 * a void result, a plain exception, RemoteServiceException codes and HTTP replies, a
 * SecurityException, and a session map argument.
 */
package com.zalnoren.mbs.impl.services.remote;

import com.zalnoren.mbs.services.remote.json.RemoteServiceException;

import java.util.List;
import java.util.Map;

/** The service interface the tests export. */
public interface Demo {
    int add(int a, int b);

    /**
     * Same arity as add(int, int), so the call is resolved by the JSON types of the params.
     */
    String add(String a, String b);

    /**
     * Takes one parameter for each JSON kind.
     */
    String describe(long l, double d, boolean b, String s, Object nothing, int[] array, List list, Map map);

    Bean echo(Bean bean);

    void nothing();

    void fail(String message);

    void raise(int code, String causeMessage) throws RemoteServiceException;

    void http(int status, String body) throws RemoteServiceException;

    void deny();

    /**
     * The session map comes first; a call passes only the key.
     */
    String session(Map session, String key);

    public static class Bean {
        private String name;
        private int count;
        private List items;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            // Rejects a negative count, so a bean whose JSON has "count": -1 fails inside its
            // setter.
            if (count < 0) {
                throw new IllegalArgumentException("negative");
            }
            this.count = count;
        }

        public List getItems() {
            return items;
        }

        public void setItems(List items) {
            this.items = items;
        }
    }
}

/** Outside Demo: a member class implementing Demo would make the method search loop. */
class DemoService implements Demo {
    public int add(int a, int b) {
        return a + b;
    }

    public String add(String a, String b) {
        return a + b;
    }

    public String describe(long l, double d, boolean b, String s, Object nothing, int[] array, List list, Map map) {
        // The array needs at least two elements, or the index throws.
        return l + "|" + d + "|" + b + "|" + s + "|" + nothing + "|" + array[0] + "," + array[1] + "|" + list + "|" + map;
    }

    public Bean echo(Bean bean) {
        // The incremented count shows the bean was converted both ways: count 1 in, 2 out.
        bean.setCount(bean.getCount() + 1);
        return bean;
    }

    public void nothing() {
    }

    public void fail(String message) {
        throw new IllegalStateException(message);
    }

    public void raise(int code, String causeMessage) throws RemoteServiceException {
        // Without a cause message no cause is attached; the tests show the reply message then
        // comes from the exception itself.
        throw new RemoteServiceException("raised", code, causeMessage == null ? null : new Exception(causeMessage));
    }

    public void http(int status, String body) throws RemoteServiceException {
        throw new RemoteServiceException(status, body, "text/plain");
    }

    public void deny() {
        // The tests expect this to become an HTTP 401 reply with code -32000.
        throw new SecurityException("denied by the service");
    }

    public String session(Map session, String key) {
        return String.valueOf(session.get(key));
    }
}
