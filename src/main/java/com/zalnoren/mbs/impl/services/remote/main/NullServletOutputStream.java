/*
 * Drops every byte written and always reports ready, so writes never wait.
 */
package com.zalnoren.mbs.impl.services.remote.main;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Discards everything written to it.
 */
final class NullServletOutputStream extends ServletOutputStream {

	public void write(int b) {}

	public boolean isReady() {
		return true;
	}

	public void setWriteListener(WriteListener writeListener) {}
}
