/*
 * Publishes exported OSGi services over JSON-RPC, with one ServiceTracker following both the
 * services that carry service.exported.interfaces and the HttpServices. Accepted remote services
 * are indexed by each of their service PIDs in remoteServices. Once that table is non-empty, a
 * Servlet over it is registered at the configured alias on each tracked HttpService that lacks
 * one. As a ManagedService, updated passes new configuration to the servlets and, when the alias
 * changes, restarts the tracker so that the servlets move to the new path. start also records
 * whether a security manager is installed, which the JSON wrappers read.
 */
package com.zalnoren.mbs.impl.services.remote.main;

import com.zalnoren.mbs.impl.services.remote.json.Introspector;
import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator
        implements
        BundleActivator,
        ServiceTrackerCustomizer,
        Constants,
        ManagedService,
        RemoteServiceConstants {
    // configuration ====================================================================================================

    /**
     * The PID for the configuration of MBS implementation Remote Service JSON-RPC.
     */
    private static final String PID = "mbs.remote.json-rpc";
    /**
     * Configuration key that sets the servlet path; when it is absent, DEFAULT_ALIAS is used.
     */
    private static final String ALIAS_KEY = "alias";

    private static final String DEFAULT_ALIAS = "/remote/json-rpc";
    /**
     * Only these values may appear in a service's service.exported.configs.
     */
    private static final String[] CONFIGS = new String[] { "json-rpc" };
    /**
     * Allowed values for a service's service.exported.intents and service.exported.intents.extra.
     */
    private static final String[] INTENTS = new String[] { "json-rpc", "service.secure.custom", "service.secure.https",
            "service.secure.ipfilter", "service.secure.rolefilter" };
    /**
     * Matches any service with service.exported.interfaces, or any HttpService.
     */
    private static final String FILTER = new StringBuffer().append("(|(service.exported.interfaces=*)(objectClass=")
            .append(HttpService.class.getName()).append("))").toString();
    /**
     * Indexes into the two-slot array kept for each HttpService in https: the HttpService itself,
     * and the Servlet registered on it, which is null while none is registered.
     */
    private static final int SERVICE = 0;
    private static final int SERVLET = 1;

    // attributes =======================================================================================================

    private final Hashtable remoteServices = new Hashtable(10);
    private Log log;
    private ServiceTracker tracker;
    private BundleContext context;
    /**
     * Keyed by HttpService reference; each value is the array described by SERVICE and SERVLET.
     */
    private Hashtable https = new Hashtable(5);
    private Dictionary configuration;
    /**
     * Registration properties of the ManagedService; alias is rewritten here when the
     * configuration changes it.
     */
    final Hashtable regProperties = new Hashtable(5);
    private ServiceRegistration reg;
    private String alias = DEFAULT_ALIAS;
    /**
     * PlatformState looked up once in start; it stays null if none was registered at that moment.
     */
    static PlatformState pss;
    /**
     * Set on each start; when true, the wrappers do their lookups inside
     * AccessController.doPrivileged.
     */
    public static boolean security;

    // activator ========================================================================================================

    public void start(BundleContext context) throws Exception {
        this.context = context;
        log = new Log(context);
        security = System.getSecurityManager() != null;

        ServiceReference pssRef = context.getServiceReference(PlatformState.class.getName());

        if (pssRef != null) {
            pss = (PlatformState) context.getService(pssRef);
        }

        // Opening the tracker calls addingService for every service that already matches FILTER,
        // so servlets can be registered before start returns.
        tracker = new ServiceTracker(context, context.createFilter(FILTER), this);
        tracker.open();
        regProperties.put(Constants.SERVICE_PID, PID);
        regProperties.put("remote.configs.supported", CONFIGS);
        regProperties.put("remote.intents.supported", INTENTS);
        regProperties.put(ALIAS_KEY, alias);
        // Registered after the tracker is open, since updated may close and reopen it.
        reg = context.registerService(ManagedService.class.getName(), this, regProperties);
    }

    public void stop(BundleContext context) throws Exception {
        if (tracker != null) {
            // Closing the tracker runs removedService for each tracked service, which unregisters
            // the servlets and ungets the services.
            tracker.close();
            tracker = null;
        }

        if (reg != null) {
            reg.unregister();
            reg = null;
        }

        pss = null;

        if (log != null) {
            log.close();
            log = null;
        }
    }

    // customizer =======================================================================================================

    public void modifiedService(ServiceReference reference, Object service) {
        // Ungets and re-adds the service so that changed export properties or PIDs are checked
        // again; the value returned by addingService is dropped here.
        removedService(reference, service);
        addingService(reference);
    }

    /**
     * Returns the service to keep it tracked, or null after ungetting it when it is neither an
     * HttpService nor an exported service with a PID; ServiceTracker does not track a reference
     * for which null is returned.
     */
    public synchronized Object addingService(ServiceReference reference) {
        Object service = context.getService(reference);
        HttpService http = null;
        boolean used = false;

        // A reference that is already in https is not added twice.
        if (service instanceof HttpService && !https.containsKey(reference)) {
            http = (HttpService) service;
            https.put(reference, new Object[] { http, null });
            used = true;
        }

        // A service may be both an HttpService and an exported remote service; the two roles are
        // handled independently.
        if (isSupportedRemoteService(reference, log)) {
            // service.pid may be one string, an array or a Collection; each PID becomes a key for
            // the same reference, and a later service with the same PID replaces the earlier
            // entry.
            Object pid = reference.getProperty(SERVICE_PID);

            used = true;

            if (pid instanceof String) {
                remoteServices.put(pid, reference);

                if (log.getDebug()) {
                    log.debug(NLS.fmt(Messages.EXPORTED_REMOTE_SVC, pid), null);
                }
            } else if (pid instanceof String[]) {
                String[] pids = (String[]) pid;

                for (int i = 0; i < pids.length; i++) {
                    remoteServices.put(pids[i], reference);

                    if (log.getDebug()) {
                        log.debug(NLS.fmt(Messages.EXPORTED_REMOTE_SVC, pids[i]), null);
                    }
                }
            } else if (pid instanceof Collection) {
                Collection pids = (Collection) pid;
                Iterator i = pids.iterator();

                while (i.hasNext()) {
                    String s = (String) i.next();

                    remoteServices.put(s, reference);

                    if (log.getDebug()) {
                        log.debug(NLS.fmt(Messages.EXPORTED_REMOTE_SVC, s), null);
                    }
                }
            } else {
                // An exported service without a usable PID cannot be addressed, so it is kept only
                // if it is also an HttpService.
                used = http != null;
            }
        }

        // Runs after every addition, so a new HttpService gets a servlet as soon as any remote
        // service exists, and the first remote service triggers servlets on all known
        // HttpServices.
        if (remoteServices.size() > 0) {
            addServlets();
        }

        if (!used) {
            context.ungetService(reference);
            service = null;
        }

        return service;
    }

    /**
     * Registers a servlet on each HttpService that has none; a failed registration leaves the slot
     * null, so the next call tries again.
     */
    private void addServlets() {
        Enumeration e = https.keys();

        while (e.hasMoreElements()) {
            ServiceReference reference = (ServiceReference) e.nextElement();

            if (((Object[]) https.get(reference))[SERVLET] == null) {
                HttpService http = (HttpService) ((Object[]) https.get(reference))[SERVICE];

                try {
                    HttpContext httpContext = http.createDefaultHttpContext();
                    // The servlet receives the remoteServices table and the current configuration;
                    // later configurations reach it through updated.
                    Servlet servlet = new Servlet(context, httpContext, remoteServices, log);

                    servlet.configuration = configuration;

                    Hashtable initParams = new Hashtable(3);

                    initParams.put("mbs.http.ignorePlatformState", "true");
                    // Registered with an EmptyHttpContext, while the default context from
                    // createDefaultHttpContext goes to the Servlet constructor.
                    http.registerServlet(alias, servlet, initParams, new EmptyHttpContext());
                    ((Object[]) https.get(reference))[SERVLET] = servlet;
                } catch (Throwable t) {
                    log.error(Messages.FAIL_REG_JSONRPC, t);
                }
            }
        }
    }

    /**
     * An HttpService reference has its servlet unregistered from the current alias and is dropped
     * from https. Any reference's PIDs are then removed from remoteServices, and Introspector's
     * cache is cleared only for references that were not in https.
     */
    public synchronized void removedService(ServiceReference reference, Object service) {
        boolean clearCache = true;
        Object[] arr = (Object[]) https.get(reference);

        if (arr != null) {
            try {
                if (arr[SERVLET] != null) {
                    ((HttpService) arr[SERVICE]).unregister(alias);
                }
            } catch (Throwable t) {
                log.warning(Messages.FAIL_UNREG_JSONRPC, t);
            }

            https.remove(reference);
            clearCache = false;
        }

        Object pid = reference.getProperty(SERVICE_PID);

        if (pid instanceof String) {
            remoteServices.remove(pid);
        } else if (pid instanceof String[]) {
            String[] pids = (String[]) pid;

            for (int i = 0; i < pids.length; i++) {
                remoteServices.remove(pids[i]);
            }
        } else if (pid instanceof Collection) {
            Collection pids = (Collection) pid;
            Iterator i = pids.iterator();

            while (i.hasNext()) {
                remoteServices.remove(i.next());
            }
        }

        if (clearCache) {
            Introspector.clearCache();
        }

        // Balances the getService call that addingService made for a tracked reference.
        context.ungetService(reference);
    }

    // configuration ====================================================================================================

    /**
     * @see ManagedService#updated(Dictionary)
     */
    public void updated(Dictionary properties) {
        // Set before taking the lock; servlets registered later pick it up in addServlets.
        configuration = properties;

        synchronized (this) {
            if (https.size() > 0) {
                Enumeration e = https.keys();

                while (e.hasMoreElements()) {
                    Object[] httpData = (Object[]) https.get(e.nextElement());

                    if (httpData[SERVLET] != null) {
                        ((Servlet) httpData[SERVLET]).configuration = configuration;
                    }
                }

            }
        }

        // A missing alias property, or null properties, falls back to DEFAULT_ALIAS; a value that
        // is not a String fails the cast.
        String newAlias = null == properties ? null : (String) properties.get(ALIAS_KEY);

        if (null == newAlias) {
            newAlias = DEFAULT_ALIAS;
        }

        synchronized (this) {
            // The tracker is closed while alias still holds the old path, so removedService
            // unregisters the servlets there; reopening re-adds every service and registers new
            // servlets at the new path. Example: with "/rpc" changed to "/api/rpc", all servlets
            // leave "/rpc" and appear again at "/api/rpc".
            if (!newAlias.equals(alias)) {
                tracker.close();
                alias = newAlias;
                tracker.open();

                regProperties.put(ALIAS_KEY, alias);
                // Publishes the current alias among the ManagedService's properties.
                reg.setProperties(regProperties);
            }
        }
    }

    // util =============================================================================================================

    /**
     * @return true if the provided remote service reference is supported by this JSON-RPC export
     */
    private static final boolean isSupportedRemoteService(ServiceReference ref, Log log) {
        // The exported interfaces must be among the service's own objectClass names; intents and
        // configs are optional, but when present they must be among INTENTS and CONFIGS.
        String[] objectClasses = (String[]) ref.getProperty(Constants.OBJECTCLASS);

        return checkProp("service.exported.interfaces", ref, objectClasses, true, log)
                && checkProp("service.exported.intents", ref, INTENTS, false, log)
                && checkProp("service.exported.intents.extra", ref, INTENTS, false, log)
                && checkProp("service.exported.configs", ref, CONFIGS, false, log);
    }

    /**
     * Example: service.exported.configs = "json-rpc" becomes {"json-rpc"} and passes, "other-rpc"
     * fails, an absent value passes because configs are optional, and an Integer fails as not a
     * String array. An empty array passes, since nothing in it is disallowed.
     */
    private static final boolean checkProp(String name, ServiceReference ref, String[] allowedValues,
            boolean mandatory, Log log) {
        Object value = asArray(ref.getProperty(name));

        if (value == null) {
            if (mandatory && log.getDebug()) {
                log.debug(NLS.fmt(Messages.ERR_MISSING_REG_PROP, name, ref), null);
            }

            return !mandatory;
        } else if (!(value instanceof String[])) {
            if (log.getDebug()) {
                log.debug(NLS.fmt(Messages.ERR_INVALID_REG_PROP, name, ref), null);
            }

            return false;
        }

        String[] s = (String[]) value;

        // a single "*" accepts any value
        if (s.length == 1 && "*".equals(s[0])) {
            return true;
        }

        for (int i = 0; i < s.length; i++) {
            if (!contains(allowedValues, s[i])) {
                if (log.getDebug()) {
                    log.debug(NLS.fmt(Messages.ERR_UNKN_REG_PROP, name, s[i], ref), null);
                }

                return false;
            }
        }

        return true;
    }

    /**
     * @return a single String as a String[] of one, as the remote services properties allow; any
     *         other value as it is
     */
    static Object asArray(Object value) {
        return value instanceof String ? new String[] { (String) value } : value;
    }

    /**
     * @param s array for search
     * @param data data to search
     * @return true if and only if the data is contained into the specified array
     */
    private static final boolean contains(Object[] s, Object data) {
        for (int i = 0; s != null && i < s.length; i++) {
            if (s[i] == data || s[i].equals(data)) {
                return true;
            }
        }

        return false;
    }
}
