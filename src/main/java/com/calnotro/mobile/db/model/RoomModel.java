/*
 * Row model for a chat room whose data column holds the room's full JSON form.
 */
package com.calnotro.mobile.db.model;

import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.ui.data.RoomData;

public class RoomModel extends BaseModel {
	public String roomId;
	public String data;
	public long updateTime;
	public String lastMessage;
	public int lastIndex;
	public int readIndex;
	public int hidden;
	public String invitee;
	public String status;
	public String chatterId;
	
	/**
	 * Parses data first and then overwrites the update time, last message, indexes and room_status
	 * from columns, so the columns win over the JSON copies.
	 */
	public RoomData toData() {
		RoomData room = new RoomData();
		ReflectionUtils.jsonToObject(room, data);
		room.updateTime = updateTime;
		room.lastMessage = lastMessage;
		room.lastIndex = lastIndex;
		room.readIndex = readIndex;
		room.room_status = status;
		return room;
	}
}
