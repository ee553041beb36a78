/*
 * Stand-in for the platform's PlatformState service API (not served by any registry).
 */
package com.zalnoren.mbs.services.platform;

/**
 * The state of the platform: 100 is running.
 */
public interface PlatformState {

    public int getPlatformState();
}
