/*
 * Shows a searchable list of friends backed by a database cursor, narrows it as the user types,
 * and hands a picked friend to MainActivity. The list must be built before the search box, because
 * the search box's filter provider calls back into the adapter. Each text change runs the
 * adapter's filter, which asks the FilterQueryProvider for a new cursor from getFilterCursor. An
 * overlay covers the list while the query is empty and closes the screen when tapped. Choosing a
 * row sends a profile message to MainActivity and finishes this screen without an exit animation.
 */
package com.calnotro.mobile.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.calnotro.mobile.MainActivity;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.ui.adapter.FriendSearchListAdapter;
import com.calnotro.mobile.ui.custom.BackPressEditText;
import com.calnotro.mobile.ui.custom.ClearableBackPressEditText;
import com.calnotro.mobile.ui.data.FriendData;

public class ContactsSearchActivity extends BaseActivity {


	ClearableBackPressEditText edt_search;
	ListView lst_friends;
	View v_search_overlay;


	private FriendSearchListAdapter mAdapter;
	/**
	 * Set on the first window focus so the keyboard is raised only once per instance, not every
	 * time focus returns.
	 */
	private boolean mIsFirstFocus;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout, list and search box are built only when mIsRestart is false.
		if(mIsRestart == false) {
			setContentView(R.layout.activity_contacts_search);

			initCommonView();
			// initListView must run first: initSearchView calls setFilterQueryProvider on
			// mAdapter, which is created here.
			initListView();
			initSearchView();
		}
	}

	@Override
	protected void onDestroy() {
		if(mAdapter != null) {
			// Passing null to changeCursor drops the adapter's current cursor when the screen is
			// destroyed.
			mAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onKeyboardChange(boolean isVisible) {

	}

	@Override
	public void onBackPressed() {
		// With the keyboard open, the first back press only hides it, and a second press closes
		// the screen.
		if(sKeyboard.isVisible()) {
			sKeyboard.hideKeyboard(edt_search);
		} else {
			doBack();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus && mIsFirstFocus == false) {
			mIsFirstFocus = true;

			// Posting defers showKeyboard until after this focus callback has returned.
			edt_search.post(new Runnable() {
				@Override
				public void run() {
					sKeyboard.showKeyboard(edt_search);
				}
			});
		}
	}

	private void initCommonView() {

	}

	private void initListView() {
		FriendDAO dao = sDb.getFriendDAO();

		lst_friends = (ListView) findViewById(R.id.lst_friends);
		// The first cursor comes from the DAO with a null argument. Every later cursor comes from
		// the filter provider set in initSearchView.
		mAdapter = new FriendSearchListAdapter(getBaseContext(), dao.getListCursor(null));
		lst_friends.setAdapter(mAdapter);

		lst_friends.setOnItemClickListener(mItemClickListener);
	}

	private void initSearchView() {

		edt_search = (ClearableBackPressEditText) findViewById(R.id.edt_search);
		edt_search.setOnBackPressListener(new BackPressEditText.OnBackPressListener() {
			@Override
			public void onBackPress() {
				onBackPressed();
			}
		});

		v_search_overlay = findViewById(R.id.v_search_overlay);
		v_search_overlay.setOnClickListener(mClickListener);

		edt_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filter runs runQuery off the UI thread and then swaps the returned cursor into
				// the adapter.
				mAdapter.getFilter().filter(s);

				// Deleting the last character makes the text empty, so the overlay shows again
				// over the list.
				if(TextUtils.isEmpty(s.toString())) {
					v_search_overlay.setVisibility(View.VISIBLE);
				} else {
					v_search_overlay.setVisibility(View.GONE);
				}
			}
		});

		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence c) {

				String searchText = c.toString();
				return mAdapter.getFilterCursor(searchText);
			}
		});
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch(v.getId()) {
			case R.id.v_search_overlay:
				doBack();
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FriendData data = (FriendData) mAdapter.getItem(position);

			if(data != null) {
				if(sKeyboard.isVisible()) {
					sKeyboard.hideKeyboard(edt_search);
				}

				// The chosen friend's data goes to MainActivity before this screen finishes.
				sMessage.send(MessageType.MAIN_SHOW_PROFILE, data, MainActivity.class);
				doBack();
			}
		}
	};

	private void doBack() {
		finish();
		// Passing zero for both animations right after finish closes the screen without a
		// transition.
		overridePendingTransition(0, 0);
	}

}
