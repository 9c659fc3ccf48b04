/*
 * Shows a three-page pager of file lists (download, upload and complete layouts) under a header
 * row of menu buttons that switch pages. A button click moves the pager, and the pager's
 * page-change callback calls updateMenu, which marks the matching button and list as selected.
 * Both paths rely on menu child i matching list i in mViewList. The opening page comes from
 * sUser.getFileLastAction(), and leaving plays a zoom-out transition.
 */
package com.calnotro.mobile.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.ui.adapter.FileInfoPagerAdapter;
import com.calnotro.mobile.ui.view.FileBaseListView;

import java.util.ArrayList;
import java.util.List;

public class ChatsFileInfoActivity extends BaseActivity {

	private ViewPager mPager;
	private List<FileBaseListView> mViewList;

	public enum FileListType {
		DOWNLOAD, UPLOAD, COMPLETE
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs only when mIsRestart is false. The layout must be set before the init calls,
		// since each of them looks up views by id.
		if (!mIsRestart) {
			setContentView(R.layout.activity_chats_file_info);
			overridePendingTransition(R.anim.anim_window_zoom_in, R.anim.anim_window_dummy);
			initCommonView();
			initMenuView();
			initViewPager();
		}
	}

	private void initCommonView() {
		// header
		TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.chat_file_title));
		ImageButton btn_right = (ImageButton) findViewById(R.id.btn_header_right);
		btn_right.setOnClickListener(mClickListener);
	}

	private void initMenuView() {
		ViewGroup menuGroup = (ViewGroup) findViewById(R.id.ll_header_menu);
		for (int i = 0; i < menuGroup.getChildCount(); i++) {
			Button child = (Button) menuGroup.getChildAt(i);
			// The child's position is stored as its tag so the shared listener can read which page
			// to show; e.g. the second button gets tag 1 and selects pager item 1. The cast
			// requires every child of the menu group to be a Button.
			child.setTag(i);
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					// A page change here fires onPageSelected, which updates the menu highlight,
					// so the click handler does not call updateMenu itself.
					mPager.setCurrentItem(index, true);
				}
			});
		}
	}

	@SuppressLint("InflateParams")
	private void initViewPager() {
		mViewList = new ArrayList<>();
		LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		// Index i maps to a fixed layout: 0 is download, 1 is upload and 2 is complete. This order
		// must match the order of the header menu buttons, because updateMenu pairs them by index.
		for (int i = 0; i < 3; i++) {
			FileBaseListView list = null;
			switch (i) {
			case 0:
				list = (FileBaseListView) inflater.inflate(R.layout.view_file_download_list, null);
				break;
			case 1:
				list = (FileBaseListView) inflater.inflate(R.layout.view_file_upload_list, null);
				break;
			case 2:
				list = (FileBaseListView) inflater.inflate(R.layout.view_file_complete_list, null);
				break;
			}
			mViewList.add(list);
		}
		mPager = (ViewPager) findViewById(R.id.pager);
		FileInfoPagerAdapter adapter = new FileInfoPagerAdapter(getBaseContext(), mViewList);
		// For three pages this gives a limit of 2, so every page stays alive when jumping from one
		// end to the other instead of being rebuilt.
		mPager.setOffscreenPageLimit(adapter.getCount() - 1);
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int index) {
				updateMenu(index, true);
			}
		});
		// The stored page is used unchecked as an index into both the pager and mViewList, so it
		// must be 0 to 2. updateMenu is called directly so the selection is applied even if the
		// pager does not report the initial page through onPageSelected.
		int startPage = sUser.getFileLastAction();
		updateMenu(startPage, true);
		mPager.setCurrentItem(startPage, false);
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_right:
				doBack();
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		doBack();
	}

	private void doBack() {
		// The transition override follows finish() so it applies to this exit, pairing a dummy
		// enter animation with the zoom-out.
		finish();
		overridePendingTransition(R.anim.anim_window_dummy, R.anim.anim_window_zoom_out);
	}

	/**
	 * Walks every menu button and pairs it with the list at the same index: the pair at index is
	 * selected and all others are cleared. With isListSelected false only the button states would
	 * change; both calls here pass true. mViewList must hold at least as many views as the menu
	 * has buttons, or get(i) throws.
	 */
	private void updateMenu(int index, boolean isListSelected) {
		ViewGroup menuGroup = (ViewGroup) findViewById(R.id.ll_header_menu);
		for (int i = 0; i < menuGroup.getChildCount(); i++) {
			Button menu = (Button) menuGroup.getChildAt(i);
			FileBaseListView list = mViewList.get(i);
			if (index == i) {
				if (isListSelected) {
					list.setSelect(true);
				}
				menu.setSelected(true);
			} else {
				if (isListSelected) {
					list.setSelect(false);
				}
				menu.setSelected(false);
			}
		}
	}

	@Override
	public void onMessageReceive(MessageData message) {
		super.onMessageReceive(message);
		if (message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse data = (BaseTcpResponse) message.data;
		}
	}
}
