/*
 * Lists blocked friends from a cursor, with one name and one unblock button per row, and reports
 * button clicks to an OnUnblockListListener. Each bound row stores its FriendData in the button's
 * tag, so one shared click listener can tell which friend was chosen. refresh reloads the block
 * list cursor from the friend DAO and closes the previous one.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.db.model.FriendModel;
import com.calnotro.mobile.ui.data.FriendData;

/**
 * 차단해제 목록 데이타 어댑터 클래스 
 *
 */
public class UnblockListAdapter extends CursorAdapter {
	/**
	 * 차단해제 버턴 클릭 인터페이스 
	 *
	 */
    public interface OnUnblockListListener {
        public void onUnblock(FriendData data);
    }
    ////////////////////////////////////////////////////////////////////////////
    // 클래스 멤버 
    ////////////////////////////////////////////////////////////////////////////
    private LayoutInflater mInflater;
    /**
     * Read at click time; clicks made before setListener is called are ignored.
     */
    private OnUnblockListListener mListener;
    
    ////////////////////////////////////////////////////////////////////////////
    // 이벤트 콜백
    ////////////////////////////////////////////////////////////////////////////
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the FriendData that bindView stored for the row owning this button.
			FriendData data = (FriendData)v.getTag();
			
			if (data != null && mListener != null) {
				mListener.onUnblock(data);
			}
		}
	};
	
	/**
	 * 차단해제 버턴 클릭 리스너 함수 
	 * @param listener
	 */
	public void setListener(final OnUnblockListListener listener) {
		mListener = listener;
	}

	/**
	 * 생성자 
	 * @param context
	 * @param c
	 */
    public UnblockListAdapter(Context context, Cursor c) {
        // The third argument turns on auto-requery, so the cursor is requeried when its content
        // changes.
        super(context, c, true);
        mInflater = LayoutInflater.from(context);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	TextView txt_name = (TextView) ListViewUtils.getView(view, R.id.txt_name);
        Button btn_unblock = (Button) ListViewUtils.getView(view, R.id.btn_unblock);

        FriendData data = getItem(cursor);
        
        // When data is null, the recycled row keeps the name and tag from its previous binding.
        if (data != null) {
        	txt_name.setText(data.call_name);
        	
        	btn_unblock.setTag(data);
        	btn_unblock.setOnClickListener(mClickListener);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with no parent, so layout params declared on the layout's root are not applied.
        final View view = mInflater.inflate(R.layout.cell_unblock_item, null);
        return view;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.widget.CursorAdapter#getItem(int)
     */
    @Override
	public FriendData getItem(int position) {
		// The base adapter positions its cursor on the row, which is then converted to FriendData.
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
	 * 차단해제 cursor 데이타를 이용한 데이타 획득 함수 
	 * @param cursor
	 * @return
	 */
    public FriendData getItem(Cursor cursor) {
    	// The cursor is not null-checked, so callers must pass one positioned on a row; the model
    	// is passed through the friend DAO's doDecrypt before it is converted to FriendData.
    	FriendModel model = new FriendModel();
    	
        model.setCursor(cursor);

        FriendDAO dao = DatabaseManager.getInstance().getFriendDAO();
        dao.doDecrypt(model);
        
        return model.toData();
    }
    
    /**
     * 차단해제 리스트 갱신 함수 
     */
    public void refresh() {
        FriendDAO dao = DatabaseManager.getInstance().getFriendDAO();
        // swapCursor returns the replaced cursor without closing it, so it is closed here;
        // exceptions from the DAO are not caught and reach the caller.
        Cursor old = swapCursor(dao.getBlockListCursor());
        
        if (old != null) {
            old.close();
        }
        
        notifyDataSetChanged();
    }
}
