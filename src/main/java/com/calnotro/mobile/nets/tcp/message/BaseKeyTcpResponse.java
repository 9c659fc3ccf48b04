/*
 * Base for key-exchange responses that read their fields from a binary buffer instead of JSON.
 */
package com.calnotro.mobile.nets.tcp.message;

import java.nio.ByteBuffer;

abstract public class BaseKeyTcpResponse extends BaseTcpResponse {
	abstract public void setBuffer(ByteBuffer buffer);
}
