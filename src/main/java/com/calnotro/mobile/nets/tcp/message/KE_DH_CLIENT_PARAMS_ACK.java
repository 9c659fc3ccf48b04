/*
 * Reads the last key-exchange reply from a binary buffer in the layout its header comment gives;
 * each read advances the buffer, so the four reads must stay in this order. Because isSuccess is
 * not overridden, success means the responseCode read here is 0.
 */
package com.calnotro.mobile.nets.tcp.message;

import com.calnotro.mobile.common.type.Int128;
import com.calnotro.mobile.common.utils.BufferUtils;
import com.calnotro.mobile.nets.tcp.packet.RawPacket;

import java.nio.ByteBuffer;

/**
 * 
int[response_code], 128[authId], string[authId62Bin], long[server_time] 
 *
 */
public class KE_DH_CLIENT_PARAMS_ACK extends BaseKeyTcpResponse {
	public Int128 authId;
	public String authId62Bin;
	public long serverTime;
	
	@Override
	public void setBuffer(ByteBuffer buffer) {
		responseCode = buffer.getInt();
		authId = BufferUtils.getInt128(buffer);
		authId62Bin = RawPacket.deserializeString(buffer);
		serverTime = buffer.getLong();
	}

}
