/*
 * Stand-in for the platform's sign-in service API (not served by any registry).
 */
package com.zalnoren.mbs.services.useradmin;

import org.osgi.service.useradmin.Authorization;

public interface SimpleLogin {

    /**
     * @return the user's Authorization, or null when the user or password is wrong
     */
    public Authorization login(String user, String password);
}
