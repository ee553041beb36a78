/*
 * Stand-in for the platform's own bundles (not served by any registry): registers a plain
 * PlatformState and a plain SimpleLogin.
 */
package stubs;

import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.util.StringTokenizer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.Authorization;

/**
 * PlatformState answers the system property stubs.platform.state, read on each call, 100
 * (running) when unset. SimpleLogin knows the accounts of the system property stubs.login.accounts,
 * "user:password:role1|role2" separated by commas; there is no built-in account.
 */
public class StubsActivator implements BundleActivator, PlatformState, SimpleLogin {

    public void start(BundleContext context) {
        context.registerService(PlatformState.class.getName(), this, null);
        context.registerService(SimpleLogin.class.getName(), this, null);
    }

    public void stop(BundleContext context) {}

    public int getPlatformState() {
        return Integer.getInteger("stubs.platform.state", 100).intValue();
    }

    public Authorization login(String user, String password) {
        StringTokenizer accounts = new StringTokenizer(System.getProperty("stubs.login.accounts", ""), ",");

        while (accounts.hasMoreTokens()) {
            String[] account = accounts.nextToken().trim().split(":", 3);

            if (account.length == 3 && account[0].equals(user) && account[1].equals(password)) {
                return new Login(user, account[2].split("\\|"));
            }
        }

        return null;
    }

    static final class Login implements Authorization {
        private final String name;
        private final String[] roles;

        Login(String name, String[] roles) {
            this.name = name;
            this.roles = roles;
        }

        public String getName() {
            return name;
        }

        public boolean hasRole(String role) {
            for (int i = 0; i < roles.length; i++) {
                if (roles[i].equals(role)) {
                    return true;
                }
            }

            return false;
        }

        public String[] getRoles() {
            return roles;
        }
    }
}
