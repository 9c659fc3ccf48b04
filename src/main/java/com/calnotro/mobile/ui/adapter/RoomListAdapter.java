/*
 * Binds chat room rows from a database cursor into a list, turning each cursor row into RoomData
 * through RoomModel before display. bindView chooses one of three content layouts by room type:
 * one-to-one rooms, group rooms, and all other types shown as a system notice row. After that it
 * computes a shared badge that shows N for a new room, or else the unread message count. Because
 * rows are recycled, each branch resets the timer views and the group count so state left from a
 * row's previous room does not linger. refresh installs a fresh room list query from the room DAO
 * and closes the cursor it replaces.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.RoomDAO;
import com.calnotro.mobile.db.model.RoomModel;
import com.calnotro.mobile.ui.custom.CircleImageView;
import com.calnotro.mobile.ui.data.RoomData;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 채팅방 목록 데이타 어댑터 클래스 
 *
 */
public class RoomListAdapter extends CursorAdapter {
	////////////////////////////////////////////////////////////////////////////
	// 데이타 멤버 
	////////////////////////////////////////////////////////////////////////////
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Shared helper that maps an invitation message type to the label inserted into the preview of
	 * a room received from another user.
	 */
	private ResourceTypeHelper mTypeHelper;
	
	////////////////////////////////////////////////////////////////////////////
	// 생성자 
	////////////////////////////////////////////////////////////////////////////	
	/**
	 * 생성자 
	 * @param context
	 * @param c
	 */
	public RoomListAdapter(Context context, Cursor c) {
		// The third argument turns on auto-requery, so the cursor is requeried when its content
		// changes.
		super(context, c, true);

		mContext = context;
		mInflater = LayoutInflater.from(context);
		mTypeHelper = ResourceTypeHelper.getInstance();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		CircleImageView img_icon = (CircleImageView) ListViewUtils.getView(v, R.id.img_icon);
		TextView txt_new = (TextView) ListViewUtils.getView(v, R.id.txt_new);
		TextView txt_name = (TextView) ListViewUtils.getView(v, R.id.txt_name);
		TextView txt_message = (TextView) ListViewUtils.getView(v, R.id.txt_message);
		TextView txt_group_count = (TextView) ListViewUtils.getView(v, R.id.txt_group_count);
		TextView txt_time = (TextView) ListViewUtils.getView(v, R.id.txt_time);
		TextView txt_timer = (TextView) ListViewUtils.getView(v, R.id.txt_timer);
		ImageView img_timer = (ImageView) ListViewUtils.getView(v, R.id.img_timer);

		mContext.getResources();
		// Converts the current cursor row; when the result is null, because the cursor is null or
		// the model rejects the row, the recycled row's views are left exactly as they were.
		RoomData room = getItem(cursor);

		if (room != null) {
			boolean isNewState = false;
			String count = null;
			
			if (room.room_type == 1) {
	        	// 1:1채팅의 경우 
	        	boolean bMine = (room.is_inviter == 1 ? true : false);
	        	String status = room.room_status;
	        	String user_name;
	        	
	        	// When this user created the room, the other side is shown by invitee_call_name,
	        	// falling back to the anonymous label if it is empty; otherwise the inviter's name
	        	// is shown as it is, even when empty.
	        	if (bMine) {
	        		user_name = room.invitee_call_name;
	        		
	        		if (TextUtils.isEmpty(user_name)) {
	        			user_name = mContext.getString(R.string.chat_room_anon_name);
	        		}
	        	} else {
	        		user_name = room.inviter_call_name;
	        	}
	        	
	            txt_name.setText(user_name);

	            int imgId = R.drawable.thum_list_anon;
	            
	            if (bMine) {
	            	imgId = R.drawable.thum_list_my;
	            }
	            
	            img_icon.setImageResource(imgId);
	            String lastMessage = room.lastMessage;
	     		// room_second_type chooses the preview text: for types 1 and 4, a room whose
	     		// status is empty or new shows the invitation text to its creator and a fixed
	     		// notice to the receiver, while types 2 and 3 use a fixed text only when lastIndex
	     		// is 0 and no message exists. Any other type keeps lastMessage unchanged.
	     		if (room.room_second_type == 1) {
	     			if (TextUtils.isEmpty(status) || "new".equals(status)) {
	     				if (bMine) {
	     					// 내가 생성한 방 
	     					lastMessage = room.invite_msg;
	     				} else {
	     					// 상대방에서 받은 방 
	     					String type = mTypeHelper.getChatType(room.invite_msg_type);
	     					// The received chat type label is passed as the format argument of the
	     					// list string resource.
	     					lastMessage = mContext.getString(R.string.chat_list_normal_text, type);
	     				}
	     			}
	     		} else if ((room.room_second_type == 2) ||
	     				(room.room_second_type == 3)) {
	     			if (room.lastIndex == 0 && TextUtils.isEmpty(lastMessage) ) {
     					lastMessage = mContext.getString(R.string.chat_list_someid_text);
	     			}
	     		} else if (room.room_second_type == 4) {
	     			if (TextUtils.isEmpty(status) || "new".equals(status)) {
	     				if (bMine) {
		     				// 내가 생성한 방 
	     					lastMessage = room.invite_msg;
		     			} else {
		     				// 상대방에서 받은 방 
		     				lastMessage = mContext.getString(R.string.chat_list_bbs_text);
		     			}
	     			}
				}
	     		
				// An empty or null preview becomes an empty string so the replaceAll below never
				// runs on null.
				if (TextUtils.isEmpty(lastMessage)) {
					lastMessage = "";
				}
				
				// Ordinary spaces become non-breaking spaces, so the TextView does not break lines
				// at word boundaries in the preview.
				lastMessage = lastMessage.replaceAll(" ", "\u00A0");
				
	     		txt_message.setText(lastMessage);
	     		
	     		// Any status other than chat_stayed, including null and new, is treated as
	     		// pending: the timer views become visible, the animation starts, and the badge
	     		// later shows N.
	     		if (!"chat_stayed".equals(status)) {
	     			// The sum is passed unchanged to TimeUtils.getHHMMSS; for example, invite_time
	     			// 1000 and time_out_period 300 give 1300.
	     			long remainTime = room.invite_time + room.time_out_period;
	     			String title = mContext.getString(R.string.chat_list_time_remaining);
	     			txt_time.setText(title);
	     			txt_time.setTextColor(Color.parseColor("#FFe14c3b"));
	     			
	     			txt_timer.setVisibility(View.VISIBLE);
	     			img_timer.setVisibility(View.VISIBLE);
	     			txt_timer.setText(TimeUtils.getHHMMSS(remainTime));
	     			
	     			// The timer ImageView's background must be an AnimationDrawable, or this cast
	     			// throws.
	     			AnimationDrawable aniDrawable = (AnimationDrawable)img_timer.getBackground();
	     			aniDrawable.start();
	     			
	     			isNewState = true;
	     		} else {
	     			String statusText = TimeUtils.getAdviceTimeFormat(mContext, room.updateTime);
	     			txt_time.setText(statusText);
	     			txt_time.setTextColor(Color.parseColor("#FF697689"));
	     			
	     			txt_timer.setVisibility(View.GONE);
	     			img_timer.setVisibility(View.GONE);
	     			
	     			// The row may be reused from a pending room whose animation is still running,
	     			// so the animation is stopped here before the row is shown as settled.
	     			AnimationDrawable aniDrawable = (AnimationDrawable)img_timer.getBackground();
	     			
	     			if (aniDrawable.isRunning()) {
	     				aniDrawable.stop();
	     			}
	     		}
	     		
	     		txt_group_count.setVisibility(View.GONE);
	        } else if (room.room_type == 2) {
	        	// 멀티채팅의 경우 
	            String room_title = room.room_title;
            
	          	txt_name.setText(room_title);
	
	           	List<RoomData.GroupMember> members = new ArrayList<RoomData.GroupMember>();
	           	StringBuilder memberString = new StringBuilder();
	           	
                // members holds a JSON array of group members; a parse error is swallowed, which
                // leaves the member list and the joined name string empty.
                if (!TextUtils.isEmpty(room.members)) {
                	JSONArray jsonMembers = null;
                	
                	try {
                		jsonMembers = new JSONArray(room.members);
                	} catch(JSONException e) {
                	}
                	
                	if (jsonMembers != null) {
                		ReflectionUtils.jsonArrayToList(jsonMembers, members, RoomData.GroupMember.class);
                		
                		// Nick names are joined with a comma and a space, so members A, B and C
                		// give "A, B, C"; this string becomes the preview only when the room has
                		// no last message.
                		for (int i=0; i<members.size(); i++) {
                			RoomData.GroupMember member = members.get(i);
                			
                			if (i != 0) {
                				memberString.append(", ");
                			}
                			
                			memberString.append(member.nick_name);
                		}
                	}
                }
				
	     		String lastMessage = room.lastMessage;
	     		
				if (TextUtils.isEmpty(lastMessage)) {
					lastMessage = memberString.toString();
				}
				
				lastMessage = lastMessage.replaceAll(" ", "\u00A0");
				txt_message.setText(lastMessage);
				
				int imageId = R.drawable.thum_list_group;
				// Any pending Glide load on this recycled view is cleared before the default group
				// image is set, so an earlier room's image cannot land in this row; when
				// room_image is present it then loads over the default.
				Glide.clear(img_icon);
				img_icon.setImageResource(imageId);

				if (!TextUtils.isEmpty(room.room_image)) {
					Glide.with(mContext).load(room.room_image).asBitmap().into(img_icon);
				}
				
				// Date
				String statusText = TimeUtils.getAdviceTimeFormat(mContext, room.updateTime);
				txt_time.setText(statusText);
				txt_time.setTextColor(Color.parseColor("#FF697689"));

				txt_timer.setVisibility(View.GONE);
				img_timer.setVisibility(View.GONE);

				AnimationDrawable aniDrawable = (AnimationDrawable)img_timer.getBackground();

				if (aniDrawable.isRunning()) {
					aniDrawable.stop();
				}

				// Participant Count
				txt_group_count.setText(String.valueOf(room.member_count));
				txt_group_count.setVisibility(View.VISIBLE);
				
				// A group room not yet entered is always new; once entered, it counts as new only
				// when exactly one message exists and none has been read.
				if (room.enter_flag == 0) {
					isNewState = true;
				} else {
					if (room.lastIndex == 1 && room.readIndex == 0) {
						isNewState = true;
					}
				}
	        } else {
	        	// 알림창의 경우 
				txt_name.setText(mContext.getString(R.string.chat_list_system_name));
				
				String lastMessage = room.lastMessage;
				
				if (TextUtils.isEmpty(lastMessage)) {
					lastMessage = "";
				}
				
				lastMessage = lastMessage.replaceAll(" ", "\u00A0");
				
				txt_message.setText(lastMessage);

				img_icon.setImageResource(R.drawable.thum_list_s);
				
				// A non-positive update time blanks the time text instead of formatting it.
				if (room.updateTime > 0) {
					String statusText = TimeUtils.getAdviceTimeFormat(mContext, room.updateTime);
					txt_time.setText(statusText);
					txt_time.setTextColor(Color.parseColor("#FF697689"));
				} else {
					txt_time.setText("");
				}
				
				txt_timer.setVisibility(View.GONE);
				img_timer.setVisibility(View.GONE);
				
				AnimationDrawable aniDrawable = (AnimationDrawable)img_timer.getBackground();
				
				if (aniDrawable.isRunning()) {
					aniDrawable.stop();
				}
				
				txt_group_count.setVisibility(View.GONE);
			}
			
			// 새 방이면 "N", 아니면 읽지 않은 메시지 수 
			if (isNewState) {
				count = "N";
			} else {
	            // The unread count is lastIndex minus readIndex, capped for display: 120 and 15
	            // give 105, shown as 99+; 7 and 4 give 3; equal or lower values leave count null,
	            // so the badge is hidden.
	            int cnt = room.lastIndex - room.readIndex;
	            
	            if (cnt > 0) { 
					if (cnt > 99) {
						count = "99+";
					} else {
						count = String.valueOf(cnt);
					}
	            }
            }
			
			if (TextUtils.isEmpty(count)) {
				txt_new.setVisibility(View.GONE);
			} else {
                txt_new.setText(count);
                txt_new.setVisibility(View.VISIBLE);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated against the parent without attaching, so the row gets layout params that suit
		// the list.
		View v = mInflater.inflate(R.layout.cell_room_item, parent, false);
		return v;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.widget.CursorAdapter#getItem(int)
	 */
	@Override
	public RoomData getItem(int position) {
		// The base adapter moves its cursor to the position and returns it; that row is then
		// converted to RoomData rather than returned as a raw cursor.
		Cursor cursor = (Cursor)super.getItem(position);
		return getItem(cursor);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.widget.CursorAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * 모델 데이타를 뷰 데이타로 변환 
	 * @param cursor
	 * @return
	 */
	private RoomData getItem(Cursor cursor) {
		RoomData data = null;
		
		if (cursor != null) {
			RoomModel model = new RoomModel();
			
			// setCursor reports whether the row could be read; on false the method returns null
			// instead of a partly filled RoomData.
			if (model.setCursor(cursor)) {
				data = model.toData();
			}
		}
		
		return data;
	}
	
	/**
	 * 리스트 갱신 
	 */
	public void refresh() {
		// Any failure, such as an error from the DAO query, is printed and swallowed, and the
		// current cursor stays in place.
		try {
	        RoomDAO dao = DatabaseManager.getInstance().getRoomDAO();
	        // swapCursor does not close the cursor it replaces, so the old one is closed here once
	        // the new query is installed.
	        Cursor old = swapCursor(dao.getListCursor());
	        
	        if (old != null) {
	            old.close();
	        }
	        
	        notifyDataSetChanged();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
