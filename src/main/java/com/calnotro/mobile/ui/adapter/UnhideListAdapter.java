/*
 * Lists hidden friends from a cursor, each row showing a name and a restore button, and passes
 * button clicks to an OnUnhideListListener. bindView puts the row's FriendData into the button's
 * tag, which lets the one shared click listener know which friend was chosen. refresh swaps in the
 * hide list cursor from the friend DAO and closes the one it replaces.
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
 * 복구 목록 데이타 어댑터 클래스 
 *
 */
public class UnhideListAdapter extends CursorAdapter {
	/**
	 * 복구 버턴 클릭 인터페이스 
	 *
	 */
    public interface OnUnhideListListener {
        public void onUnhide(FriendData data);
    }
    ////////////////////////////////////////////////////////////////////////////
    // 클래스 멤버 
    ////////////////////////////////////////////////////////////////////////////
    private LayoutInflater mInflater;
    /**
     * Looked up only when a button is clicked; clicks before setListener is called do nothing.
     */
    private OnUnhideListListener mListener;
    
    ////////////////////////////////////////////////////////////////////////////
    // 이벤트 콜백
    ////////////////////////////////////////////////////////////////////////////
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Holds the FriendData that bindView attached to the row owning this button.
			FriendData data = (FriendData)v.getTag();
			
			if (data != null && mListener != null) {
				mListener.onUnhide(data);
			}
		}
	};
	
	/**
	 * 복구 버턴 클릭 리스너 함수 
	 * @param listener
	 */
	public void setListener(final OnUnhideListListener listener) {
		mListener = listener;
	}

	/**
	 * 생성자 
	 * @param context
	 * @param c
	 */
    public UnhideListAdapter(Context context, Cursor c) {
        // Auto-requery is enabled through the third argument, so the cursor is requeried when its
        // content changes.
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
        Button btn_unhide = (Button) ListViewUtils.getView(view, R.id.btn_unhide);

        FriendData data = getItem(cursor);
        
        // If no data is produced, the reused row keeps the name and tag from its previous binding.
        if (data != null) {
        	txt_name.setText(data.call_name);
        	
        	btn_unhide.setTag(data);
        	btn_unhide.setOnClickListener(mClickListener);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // No parent is given, so layout params declared on the layout's root are not applied.
        final View view = mInflater.inflate(R.layout.cell_unhide_item, null);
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
	 * 복구 cursor 데이타를 이용한 데이타 획득 함수 
	 * @param cursor
	 * @return
	 */
    public FriendData getItem(Cursor cursor) {
    	// No null check is made on the cursor, so it must be positioned on a valid row; the friend
    	// DAO's doDecrypt runs on the model before it becomes FriendData.
    	FriendModel model = new FriendModel();
    	
        model.setCursor(cursor);

        FriendDAO dao = DatabaseManager.getInstance().getFriendDAO();
        dao.doDecrypt(model);
        
        return model.toData();
    }
    
    /**
     * 복구 리스트 갱신 함수 
     */
    public void refresh() {
        FriendDAO dao = DatabaseManager.getInstance().getFriendDAO();
        // The replaced cursor is not closed by swapCursor, so it is closed here; any exception
        // from the DAO propagates to the caller.
        Cursor old = swapCursor(dao.getHideListCursor());
        
        if (old != null) {
            old.close();
        }
        
        notifyDataSetChanged();
    }
}
