package com.zalnoren.mbs.services.remote;

/**
 * The interface defines constants shared by the remote service exports. The protocol specific
 * interfaces, such as the JSON-RPC one, extend it with their own constants.
 */
public interface RemoteServiceConstants {
}
