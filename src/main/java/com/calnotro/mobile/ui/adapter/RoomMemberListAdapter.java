package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.ui.custom.CircleImageView;
import com.calnotro.mobile.ui.data.GroupMemberData;
import com.calnotro.mobile.ui.data.RoomData;

import java.util.List;

/**
 * Shows the members of one chat room in a list. Each row's name, default avatar and whether a
 * block button appears are chosen by comparing the member's data with the room passed at
 * construction. Block clicks go to an optional OnRoomMemberAdapterListener set through
 * setListener. Rows are inflated on demand and reused through convertView.
 */
public class RoomMemberListAdapter extends ArrayAdapter<GroupMemberData> {
	private Context mContext;
	private LayoutInflater mInflater;
	private RoomData mRoom;
	private OnRoomMemberAdapterListener mListener;
	/**
	 * 참가자 차단 리스너 인터페이스 
	 *
	 */
	public interface OnRoomMemberAdapterListener {
		void onBlock(GroupMemberData data);
	}
	
    /**
     * 생성자 
     * @param context
     * @param objects
     * @param room
     */
    public RoomMemberListAdapter(Context context, 
    		List<GroupMemberData> objects, RoomData room) {
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // base adapter's default view.
        super(context, 0, objects);
        
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mRoom = room;
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cell_room_member_item, null);
        }
        
        View v_div = ListViewUtils.getView(convertView, R.id.v_div);
        CircleImageView img_photo = (CircleImageView) ListViewUtils.getView(convertView, R.id.img_photo);
        TextView txt_name = (TextView) ListViewUtils.getView(convertView, R.id.txt_name);
        Button btn_block = (Button) ListViewUtils.getView(convertView, R.id.btn_block);

        final GroupMemberData data = getItem(position);
        
        if (data != null) {
        	// The divider is hidden only above the first row; INVISIBLE keeps its space in the
        	// layout.
        	if (position == 0) {
        		v_div.setVisibility(View.INVISIBLE);
        	} else {
        		v_div.setVisibility(View.VISIBLE);
        	}
        	
        	String name = data.nick_name;
        	// Compares the room's chatter_id with the member's, ignoring case; the room and its
        	// chatter_id must be non-null or this throws.
        	boolean bMine = mRoom.chatter_id.equalsIgnoreCase(data.chatter_id);
        	boolean bInvite = (mRoom.is_inviter == 1 ? true : false);
        	int imageId = R.drawable.thum_list_anon;
        	
        	// name 옵션 설정 
        	if (bMine) {
        		// The viewer's own row gets the my avatar, and in a one-to-one room the viewer
        		// created, the viewer's own name is replaced by the anonymous label.
        		imageId = R.drawable.thum_list_my;
        		if (bInvite && mRoom.room_type == 1) {
        			name = mContext.getString(R.string.chat_room_anon_name);
        		}
        	} else if (bInvite && mRoom.room_type == 1) {
        		// In a one-to-one room the viewer created, the other member gets the know avatar
        		// instead of the anonymous one.
        		imageId = R.drawable.thum_list_know;
        	}
        	
        	// image 설정 
        	Glide.clear(img_photo);
        	// The default image is set after any earlier Glide request on this reused view has
        	// been cleared, and is replaced by the member's image when nick_image is set.
        	img_photo.setImageResource(imageId);

        	if (!TextUtils.isEmpty(data.nick_image)) {
				Glide.with(mContext).load(data.nick_image).asBitmap().into(img_photo);
            }
			 
        	// An empty name, whether from the data or left after the rules above, falls back to
        	// the anonymous label.
        	if (TextUtils.isEmpty(name)) {
        		name = mContext.getString(R.string.chat_room_anon_name);
        	}
        	
        	txt_name.setText(name);
        	
        	// Block is offered in two cases: in a one-to-one room the viewer did not create, on
        	// the other member; and in a group room of second type 7 that the viewer created, on
        	// every other member. All other rows hide the button.
        	if ((mRoom.room_type == 1) && !bMine && !bInvite) {
        		// 1:1채팅방에서 초대받은 쪽이 보는 상대방의 경우 
        		btn_block.setVisibility(View.VISIBLE);
        		btn_block.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onBlock(data);
						}
					}
				});
        	} else if ((mRoom.room_type == 2) && 
        			(mRoom.room_second_type == 7) && !bMine && bInvite) {
        		btn_block.setVisibility(View.VISIBLE);
        	  	btn_block.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onBlock(data);
						}
					}
				});
        	} else {
        		btn_block.setVisibility(View.GONE);
        	}
        }
        
        return convertView;
    }
    
    /**
     * Each click reads the current listener, so this may be set at any time.
     */
    public void setListener(OnRoomMemberAdapterListener listener) {
    	mListener = listener;
    }
}
