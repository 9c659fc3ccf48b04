/*
 * Two-page screen for adding a contact, with header tab buttons bound to a ViewPager and a shared
 * right header button whose label and enabled state depend on the page. Tapping a tab moves the
 * pager; a page change reselects the tabs and refreshes the header button. The header button does
 * no work itself: it sends CONTACTS_HEADER_RIGHT_CLICK to the view class of the current page.
 * Those views report back through CONTACTS_HEADER_RIGHT_ENABLE messages that set per-page flags,
 * and FINISH_ACTIVITY closes the screen.
 */
package com.calnotro.mobile.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.ContactsAddHeaderData;
import com.calnotro.mobile.ui.adapter.ContactsAddPagerAdapter;
import com.calnotro.mobile.ui.view.ContactsAddAccountView;
import com.calnotro.mobile.ui.view.ContactsAddAddressView;

public class ContactsAddActivity extends BaseActivity {

	Button btn_header_right;

	/**
	 * Per-page enable flags for the header button, for page 0 and page 1; both start false, so the
	 * button stays disabled until a page reports otherwise.
	 */
	private boolean mIsAccountEnable;
	private boolean mIsAddressEnable;

	private ViewPager mPager;
	private ContactsAddPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Nothing is built on a restart, and mPager and btn_header_right then stay null.
		if (!mIsRestart) {
			setContentView(R.layout.activity_contacts_add);
			initCommonView();
			initMenuView();
			initViewPager();
		}
	}

	private void initCommonView() {
		// Header
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);

		TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.contact_new_title));

		// Header Right
		btn_header_right = (Button) findViewById(R.id.btn_header_right);
		btn_header_right.setOnClickListener(mClickListener);

		findViewById(R.id.rl_header_bottom_div).setVisibility(View.INVISIBLE);
	}

	private void initMenuView() {
		ViewGroup menuGroup = (ViewGroup) findViewById(R.id.ll_header_menu);
		for (int i = 0; i < menuGroup.getChildCount(); i++) {
			Button child = (Button) menuGroup.getChildAt(i);
			// The tag is the child's position, so tab order must match page order; tapping the
			// second tab selects page 1.
			child.setTag(i);
			child.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					mPager.setCurrentItem(index, true);
				}
			});
		}
	}

	@SuppressLint("InflateParams")
	private void initViewPager() {
		mPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new ContactsAddPagerAdapter(getBaseContext(), mPager);
		// Keeps every other page alive while off screen; if getCount returns 2, the limit is 1.
		mPager.setOffscreenPageLimit(mAdapter.getCount() - 1);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				updateMenu(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// ViewPager does not call onPageSelected for the initial page, so the first tab and header
		// state are set here.
		updateMenu(0);
	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	private void doBack() {
		finish();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_right:
				// Only pages 0 and 1 are routed; any other index sends nothing.
				int index = mPager.getCurrentItem();
				if (index == 0) {
					sMessage.send(MessageType.CONTACTS_HEADER_RIGHT_CLICK,
							null, ContactsAddAccountView.class);
				} else if (index == 1) {
					sMessage.send(MessageType.CONTACTS_HEADER_RIGHT_CLICK,
							null, ContactsAddAddressView.class);
				}
				break;
			case R.id.btn_header_left:
				doBack();
				break;
			}

		}
	};

	// ///////////////////////////////////////////////////////////////////////////////////
	// UPDATE VIEW
	// ///////////////////////////////////////////////////////////////////////////////////

	private void updateMenu(int index) {
		ViewGroup menuGroup = (ViewGroup) findViewById(R.id.ll_header_menu);
		for (int i = 0; i < menuGroup.getChildCount(); i++) {
			Button menu = (Button) menuGroup.getChildAt(i);
			if (index == i) {
				menu.setSelected(true);
			} else {
				menu.setSelected(false);
			}
		}
		updateHeaderButton(index);
	}

	private void updateHeaderButton(int index) {
		// Indices other than 0 and 1 leave the button's label and state unchanged.
		if (index == 0) {
			btn_header_right.setText(getString(R.string.contact_new_button_search));
			btn_header_right.setEnabled(mIsAccountEnable);
		} else if (index == 1) {
			btn_header_right.setText(getString(R.string.contact_new_button_save));
			btn_header_right.setEnabled(mIsAddressEnable);
		}
	}

	private void updateHeaderButton(ContactsAddHeaderData data) {
		// The message may concern a page that is not showing: its flag is stored and the button is
		// redrawn for the current page, e.g. page 1 enabling while page 0 is shown leaves the
		// button at page 0's state.
		if (data.page == 0) {
			mIsAccountEnable = data.enable;
		} else if (data.page == 1) {
			mIsAddressEnable = data.enable;
		}
		updateHeaderButton(mPager.getCurrentItem());
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// MESSAGE
	// ///////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onMessageReceive(final MessageData message) {
		super.onMessageReceive(message);

		if (message.type == MessageType.FINISH_ACTIVITY) {
			doBack();
		} else if (message.type == MessageType.CONTACTS_HEADER_RIGHT_ENABLE) {
			// The payload is cast without a check, so senders of this type must attach
			// ContactsAddHeaderData.
			updateHeaderButton((ContactsAddHeaderData) message.data);
		}
	}
}
