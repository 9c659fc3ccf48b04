/*
 * Stores one chat message as a row: the whole message object is kept as JSON in msg, and the room,
 * chatter, indexes and timestamp are copied out into columns.
 */
package com.calnotro.mobile.db.model;

import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.ui.data.ChatData;

public class ChatModel extends BaseModel {
	public String roomId;
	public String chatterId;
	public int msg_index;
	public int sub_index;
	public String msg;
	public int encrypt;
	public long ts;
	
	public ChatModel() {
	}
	
	public ChatModel(ChatData chatData) {
		roomId = chatData.msg.room_id;
		chatterId = chatData.msg.chatter_id;
		msg_index = chatData.msg_index;
		sub_index = chatData.sub_index;
		msg = ReflectionUtils.objectToJson(chatData.msg);
		ts = chatData.msg.ts;
	}

	/**
	 * Reads back only the indexes and the msg JSON; room, chatter and ts come from inside that
	 * JSON.
	 */
	public ChatData toData() {
		ChatData data = new ChatData();
		data.msg_index = msg_index;
		data.sub_index = sub_index;
		ReflectionUtils.jsonToObject(data.msg, msg);
		return data;
	}
	
}
