/*
 * Dispatches a JSON-RPC call by name to a method of one target object. It searches the public
 * methods of exported classes reachable from the target's class and invokes the first whose
 * parameter count matches and whose JSON parameters convert. handleRequest drives the lookup
 * through findMethod, processClass, checkMethod and mapMethodParams, and turns a miss into a
 * RemoteServiceException via resolveMethodNotFound. Under a security manager both steps run inside
 * AccessController.doPrivileged through run(), with their inputs passed in fields chosen by
 * callType. The chosen method and its arguments come back in the matchedMethod and args fields, so
 * each pass that writes them holds the wrapper's lock.
 */
package com.zalnoren.mbs.impl.services.remote.json;

import com.zalnoren.mbs.impl.services.remote.main.Activator;
import com.zalnoren.mbs.impl.services.remote.main.Messages;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteServiceWraper implements RemoteService, PrivilegedExceptionAction {
    /**
     * Parameter types are listed in the not-found message unless this property is set to something
     * other than "true"; when it is unset, the default "true" applies.
     */
    private static final boolean METHOD_NOT_FOUND_RESOLVE_PARAMETERS =
        "true".equals(PropertyUtils.getProperty(null, "mbs.remote.json.methodNotFound.resolveParameters", "true"));
    /**
     * When set, a miss on a name that some exported class does declare is reported with the
     * bad-parameters message instead of the plain not-found one.
     */
    private static final boolean METHOD_NOT_FOUND_ANNOUNCE_BAD_PARAMETERS =
        PropertyUtils.getBoolean(null, "mbs.remote.json.methodNotFound.announceBadParameters");

    /**
     * Object on which the matched method is invoked; the search starts at its runtime class.
     */
    private final Object target;
    /**
     * Names of the classes whose methods may be called; a class not listed here only leads the
     * search on to its interfaces and member classes.
     */
    private final String[] interfaces;
    private final Log log;
    /**
     * When true, every callable method takes the session attributes as an extra first parameter
     * that the JSON params do not supply.
     */
    private final boolean passSessionMap;

    public RemoteServiceWraper(Object target, String[] interfaces, boolean passSessionMap, Log log) {
        this.target = target;
        this.interfaces = interfaces;
        this.passSessionMap = passSessionMap;
        this.log = log;
    }

    /**
     * @see RemoteService#handleRequest(String, JSONArray, HttpServletRequest)
     */
    public final Object handleRequest(String method, JSONArray params, HttpServletRequest request) throws Exception {
        // find the method
        Class clazz = null;
        Method matchedMethod;
        Object[] args;

        // The lookup and run() pass their inputs and results through fields, so a wrapper shared
        // by cacheWrappers is locked for them, and the found method and args are copied before
        // the call.
        synchronized (this) {
            // Activator.security is set when the bundle starts, from whether a security manager is
            // installed.
            if (Activator.security) {
                // callType 0 makes run() do the lookup; the fields below carry its inputs because
                // run() takes no arguments.
                callType = 0;
                this.method = method;
                this.params = params;
                this.request = request;

                try {
                    // run() returns findMethod's result, which is null on a hit and otherwise the
                    // class that was searched.
                    clazz = (Class) AccessController.doPrivileged(this);
                } catch (PrivilegedActionException pea) {
                    Exception t = pea.getException();
                    // An InvocationTargetException is passed on as it is; any other checked
                    // exception from the lookup is logged and the call yields null instead of an
                    // error.
                    if (t instanceof InvocationTargetException) {
                        throw (InvocationTargetException) t;
                    } else {
                        if (log.getLogLevel() >= 2) {
                            log.warning(NLS.fmt(Messages.Json_ERR_METHOD_INVOKE, method, target), t);
                        }

                        return null;
                    }
                } finally {
                    // Cleared so that the wrapper does not keep the request and parameters after
                    // the call.
                    this.method = null;
                    this.params = null;
                    this.request = null;
                }
            } else {
                clazz = findMethod(method, params, request);
            }

            // Copied under the lock because another thread may rewrite these fields once the lock
            // is released; the invocation below runs without the lock, so calls to the target can
            // overlap.
            matchedMethod = this.matchedMethod;
            args = this.args;
        }

        // clazz is null only when a method matched; a non-null class means the search failed from
        // there.
        if (clazz == null) {
            // Exceptions thrown by the target reach the caller wrapped in
            // InvocationTargetException, as Method.invoke does.
            return matchedMethod.invoke(target, args);
        }

        synchronized (this) {
            // The second privileged pass (callType 1) builds the not-found message. A
            // RemoteServiceException from it is rethrown, as without a security manager; other causes
            // are logged, and the call ends with the generic error below.
            if (Activator.security) {
                callType = 1;
                this.method = method;
                this.params = params;
                this.targetClass = clazz;

                try {
                    AccessController.doPrivileged(this);
                } catch (PrivilegedActionException pea) {
                    Throwable t = pea.getCause();

                    if (t instanceof RemoteServiceException) {
                        throw (RemoteServiceException) t;
                    }

                    if (log.getLogLevel() >= 2) {
                        log.warning(NLS.fmt(Messages.Json_ERR_METHOD_INVOKE, method, target), t);
                    }
                } finally {
                    this.method = null;
                    this.params = null;
                    this.targetClass = null;
                }
            } else {
                // Throws the not-found RemoteServiceException itself when parameter resolution is
                // on and the message builds without error.
                resolveMethodNotFound(method, params, clazz);
            }
        }

        // Reached when resolveMethodNotFound returns without throwing, either because it is
        // disabled or because building the message failed.
        throw new RemoteServiceException(NLS.fmt(Messages.Json_ERR_NO_METHOD, method),
            RemoteServiceException.METHOD_NOT_FOUND);
    }

    /**
     * Set by checkMethod and mapMethodParams, and copied by handleRequest, under the lock, after a
     * successful lookup. processClass clears both on a miss.
     */
    Method matchedMethod;
    Object[] args;

    /**
     * @param method remote method name
     * @param params array with parameters for the method
     * @param request servlet request
     * @return <code>null</code> if the method was found, else the class in which it was searched
     */
    Class findMethod(String method, JSONArray params, HttpServletRequest request) {
        Class clazz = target.getClass();
        boolean resolved = processClass(clazz, method, params, request);

        return resolved ? null : clazz;
    }

    /**
     * Inputs for run(), set by handleRequest under the lock just before doPrivileged and cleared
     * afterwards; callType selects the step, 0 for the lookup and 1 for the not-found report.
     */
    int callType;
    String method;
    JSONArray params;
    HttpServletRequest request;
    Class targetClass;

    /**
     * Any callType other than 0 or 1 does nothing and returns null.
     */
    public Object run() throws Exception {
        switch (callType) {
        case 0:
            return findMethod(method, params, request);
        case 1:
            resolveMethodNotFound(method, params, targetClass);
            return null;
        }

        return null;
    }

    /**
     * Builds a signature from the JSON parameter types and throws it as a METHOD_NOT_FOUND error.
     * It returns normally only when the feature is off or building the message fails, which leaves
     * the generic error to handleRequest.
     */
    private final void resolveMethodNotFound(String method, JSONArray params, Class clazz)
        throws RemoteServiceException {
        if (METHOD_NOT_FOUND_RESOLVE_PARAMETERS) {
            try {
                StringBuffer strBuff = new StringBuffer(method);

                synchronized (strBuff) {
                    strBuff.append('(');

                    // Example: method "add" with params [1, "x", true] gives "add(number, string,
                    // ? (java.lang.Boolean))"; with no params it gives "add()".
                    if (params != null && params.length() > 0) {
                        for (int i = 0; i < params.length(); i++) {
                            Object arg = params.get(i);
                            String typeName;

                            // A JSON null arrives as the JSONObject.NULL sentinel, so it is
                            // compared by identity before the type tests run.
                            if (arg == JSONObject.NULL) {
                                typeName = "null";
                            } else if (arg instanceof Number) {
                                typeName = "number";
                            } else if (arg instanceof String) {
                                typeName = "string";
                            } else if (arg instanceof JSONObject) {
                                typeName = "object";
                            } else if (arg instanceof JSONArray) {
                                typeName = "array";
                            } else {
                                typeName =
                                    new StringBuffer().append("? (")
                                        .append(arg == null ? "null" : arg.getClass().getName()).append(')').toString();
                            }

                            strBuff.append(typeName).append(", ");
                        }

                        // Drops the ", " after the last type; this is reached only when at least
                        // one type was appended.
                        strBuff.delete(strBuff.length() - 2, strBuff.length());
                    }

                    strBuff.append(')');
                    throw new RemoteServiceException(
                        NLS.fmt(
                            (METHOD_NOT_FOUND_ANNOUNCE_BAD_PARAMETERS && hasWithTheSameName(clazz, method))
                            ? Messages.Json_ERR_BAD_PARAMS : Messages.Json_ERR_NO_METHOD, strBuff.toString()),
                        RemoteServiceException.METHOD_NOT_FOUND);
                }
            } catch (RemoteServiceException e) {
                // The exception thrown above lands here and is passed on; other failures while
                // building the message are logged at error level and swallowed.
                throw e;
            } catch (Throwable t) {
                if (log.getLogLevel() >= 1) {
                    log.error(t.toString(), t);
                }
            }
        }
    }

    /**
     * Depth-first search that tries the class itself if its name is exported, then each of its
     * interfaces, then each of its public member classes, and stops at the first hit. Example: the
     * target class Impl implements Calc and only Calc is listed, so Impl is skipped and Calc's
     * methods are tried.
     */
    private final boolean processClass(Class c, String method, JSONArray params, HttpServletRequest request) {
        String cName = c.getName();

        if (contains(interfaces, cName)) {
            if (log.getDebug()) {
                log.debug(NLS.fmt(Messages.Json_DO_CLASS, cName), null);
            }

            // Read again on each lookup, unlike the static flags, which are read once.
            boolean useCache = PropertyUtils.getBoolean(null, "mbs.remote.json.cacheWrappers");

            // The cache holds methods that matched earlier anywhere in this wrapper's classes, so
            // a repeated call is tried against them before reflecting over c.getMethods().
            if (useCache && checkMethod(method, params, request, methods)) {
                return true;
            }

            if (checkMethod(method, params, request, Arrays.asList(c.getMethods()))) {
                if (useCache) {
                    // matchedMethod is the candidate that checkMethod has just accepted.
                    methods.add(matchedMethod);
                }

                return true;
            }
        } else {
            if (log.getDebug()) {
                log.debug(NLS.fmt(Messages.Json_SKIP_CLASS, cName), null);
            }
        }

        // Also reached after an exported class had no matching method, so its super-interfaces are
        // searched next.
        Class[] classes = c.getInterfaces();

        for (int i = 0; classes != null && i < classes.length; i++) {
            Class cl = classes[i];

            if (processClass(cl, method, params, request)) {
                return true;
            }
        }

        classes = c.getClasses();

        for (int i = 0; classes != null && i < classes.length; i++) {
            Class cl = classes[i];

            if (processClass(cl, method, params, request)) {
                return true;
            }
        }

        // A miss leaves these cleared; a hit in a deeper call returns true before this point, so
        // its values are kept.
        matchedMethod = null;
        args = null;

        return false;
    }

    /**
     * Per-wrapper cache of matched methods, used only when mbs.remote.json.cacheWrappers is set;
     * nothing in this class removes entries.
     */
    private final List methods = new ArrayList();

    /**
     * Tries candidates in list order; a candidate qualifies by name and by a parameter count that
     * excludes the session slot. Example: with passSessionMap set, save(Map, String, int) matches
     * a call with 2 JSON params, since 3 - 1 = 2. A candidate whose parameters fail to map is
     * logged and the next is tried; the first that maps wins.
     */
    private boolean checkMethod(String method, JSONArray params, HttpServletRequest request, List methods) {
        int additionalParam = passSessionMap ? 1 : 0;
        int paramsLen = params != null ? params.length() : 0;
        int methodsSize = methods.size();

        for (int j = 0; methods != null && j < methodsSize; j++) {
            // matchedMethod is set for each candidate, not only the winner; processClass clears it
            // if the whole search misses.
            matchedMethod = (Method) methods.get(j);

            Class[] types = matchedMethod.getParameterTypes();

            if (matchedMethod.getName().equals(method) && (types.length - additionalParam == paramsLen)) {
                if (log.getDebug()) {
                    log.debug(NLS.fmt(Messages.Json_METHOD_INVOKE, method), null);
                }

                try {
                    mapMethodParams(method, params, request, types);

                    return true;
                } catch (Throwable t) {
                    if (log.getLogLevel() >= 2) {
                        log.warning(NLS.fmt(Messages.Json_ERR_METHOD_INVOKE, method, target), t);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Whatever Introspector.map throws for an unconvertible parameter propagates, and checkMethod
     * treats it as rejecting this candidate.
     */
    private void mapMethodParams(String method, JSONArray params, HttpServletRequest request, Class[] types)
        throws Throwable {
        args = Introspector.map(passSessionMap, params, types);

        if (log.getDebug()) {
            log.debug(NLS.fmt(Messages.Json_METHOD_PARAMS_OK, method), null);
        }

        if (passSessionMap) {
            // Fills the slot reserved by the count check in checkMethod with a snapshot of the
            // session's attributes.
            args[0] = populateSessionParams(request);
        }
    }

    private Map populateSessionParams(HttpServletRequest request) {
        // getSession() creates a session when the request has none, so in that case the map is
        // empty rather than absent.
        HttpSession session = request.getSession();
        Enumeration attrNames = session.getAttributeNames();
        Hashtable result = new Hashtable(5);

        while (attrNames.hasMoreElements()) {
            String name = (String) attrNames.nextElement();

            result.put(name, session.getAttribute(name));
        }

        return result;
    }

    /**
     * Matches by identity or by equals; a null array gives false.
     */
    private static final boolean contains(Object[] s, Object data) {
        for (int i = 0; s != null && i < s.length; i++) {
            if (s[i] == data || s[i].equals(data)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests whether a method with the specified name is declared by the specified <code>class</code> or one of its
     * interfaces or member classes, among those listed as exported interfaces.
     * 
     * @param c the <code>class</code> to be tested
     * @param method the method name to be tested
     * @return true if and only if such a method is found
     */
    private final boolean hasWithTheSameName(Class c, String method) {
        String cName = c.getName();

        if (contains(interfaces, cName)) {
            // getDeclaredMethods covers only the methods declared on this class itself, whereas
            // the lookup uses getMethods, which includes inherited public ones.
            Method[] methods = c.getDeclaredMethods();

            for (int j = 0; methods != null && j < methods.length; j++) {
                Method candidate = methods[j];

                if (candidate.getName().equals(method)) {
                    return true;
                }
            }
        }

        Class[] classes = c.getInterfaces();

        for (int i = 0; classes != null && i < classes.length; i++) {
            Class cl = classes[i];

            if (hasWithTheSameName(cl, method)) {
                return true;
            }
        }

        classes = c.getClasses();

        for (int i = 0; classes != null && i < classes.length; i++) {
            Class cl = classes[i];

            if (hasWithTheSameName(cl, method)) {
                return true;
            }
        }

        return false;
    }
}
