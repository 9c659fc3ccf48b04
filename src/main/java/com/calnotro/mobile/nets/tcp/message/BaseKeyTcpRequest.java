/*
 * Base for key-exchange requests that build their own binary body in getBuffer and turn
 * compression off.
 */
package com.calnotro.mobile.nets.tcp.message;

import java.nio.ByteBuffer;

public abstract class BaseKeyTcpRequest extends BaseTcpRequest {
	@Override
	public boolean useCompress() {
		return false;
	}	
	abstract public ByteBuffer getBuffer();
}
