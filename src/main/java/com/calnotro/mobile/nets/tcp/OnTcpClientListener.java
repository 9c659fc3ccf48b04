/*
 * Callbacks a TCP client raises on connect, each received response, key exchange, disconnect and
 * errors.
 */
package com.calnotro.mobile.nets.tcp;

import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;

public interface OnTcpClientListener {
	public void onConnect();

	public void onReceive(BaseTcpResponse response);

	public void onKeyExchange();

	public void onDisconnect();

	public void onError(String errorMessage);
}
