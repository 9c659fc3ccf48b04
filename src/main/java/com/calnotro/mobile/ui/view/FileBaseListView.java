/*
 * Base view for file transfer lists. After inflation it builds the list from three subclass hooks:
 * getAdapter, getListener and getCursor. It then starts a one-second timer whose ticks are handed
 * to the UI thread to redraw the visible rows. The timer stops when the view leaves the window. A
 * FILE_LIST_INVALIDATE message re-queries the cursor through refresh, so changes made from either
 * list reach every list that is attached.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.AttributeSet;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.ui.adapter.FileInfoListAdapter;
import com.calnotro.mobile.ui.custom.ScrollListView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ファイル共通リストビュー
 * 
 * ※ 下記のファイルリストがこの族を参照しています。
 *  ① FileDownloadListView
 *  ② FileCompleteListView
 * 
 * initialize() : ファイルリストビュー初期化関数
 * initComponents() : ファイルリストビューのイニシャライザ 
 * initCommonView() : ファイルリストビューの共通イニシャライズ処理
 * initListView() : ファイルリスト部分のイニシャライズ
 * initEmptyView() : リストの値が無い場合の処理
 * 
 */
public class FileBaseListView extends BaseView {

    protected ScrollListView mListView;
    protected FileInfoListAdapter mAdapter;
    /**
     * Set only by setSelect(true) and reset only by clearSelected.
     */
    protected boolean mIsSelected;
    
    private Timer mTimer;
    private Handler mHandler;

    public FileBaseListView(Context context) {
        this(context, null);
    }

    public FileBaseListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileBaseListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            initComponents();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    protected void initialize() {

    }
    
    /**
     * initListView must run before initEmptyView, because subclasses attach their empty view to
     * mListView.
     */
    protected void initComponents() {
        initCommonView();
        initListView();
        initEmptyView();
        
        startTimer();
    }

    protected void initCommonView() {

    }
    
    /**
     * The base getAdapter returns null, so any subclass used here must override it.
     */
    protected void initListView() {
        mListView = (ScrollListView) findViewById(R.id.listview);
        mAdapter = getAdapter();
        mAdapter.setListener(getListener());
        mListView.setAdapter(mAdapter);
    }
    
    protected void initEmptyView() {

    }
    
	/**
	 * Passing false does nothing; clearSelected is the only way to reset the flag.
	 */
	public void setSelect(boolean isSelected) {
		if(isSelected && !mIsSelected) {
			mIsSelected = true;
		}
	}
	
	public void clearSelected() {
		mIsSelected = false;
	}
    
    /**************************/
	/*     Timer Business     */
	/**************************/
	
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        stopTimer();
    }
    
    //ファイルリストのリフレッシュ関数
    protected void refresh() {
        // Unlike invalidateList, this hands the adapter a fresh cursor, so added or removed files
        // appear.
        if(mAdapter != null)
            mAdapter.refresh(getCursor());
    }
    
    protected FileInfoListAdapter getAdapter() {
        return null;
    }
    
    protected FileInfoListAdapter.OnFileInfoListListener getListener() {
        return null;
    }
    
    protected Cursor getCursor() {
        return null;
    }
    
	private void startTimer() {
		// The Handler is bound to the thread that creates it here, the UI thread during inflation.
		// Timer ticks run on a background thread and must post through it before touching views.
		mHandler = new Handler();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onTimer();
					}
				});
			}
		}, 0, 1000);
	}
	
	private void stopTimer() {
		mTimer.cancel();
	}
	
	protected void onTimer() {
        // Skips empty lists and lists being scrolled. invalidateViews only redraws the existing
        // rows and does not re-query the cursor.
        if(mListView != null && mListView.getCount() != 0 && !mListView.isScrolling())
            invalidateList();
	}
	
	protected void invalidateList() {
	    if(mListView != null) {
            mListView.invalidateViews();
        }
	}
	
    /**************************/
	/*     Message Events     */
	/**************************/

	@Override
	public void onMessageReceive(MessageData message) {
	    super.onMessageReceive(message);
        if(message.type == MessageType.FILE_LIST_INVALIDATE) {
            refresh();
        }
    }
	
    
}
