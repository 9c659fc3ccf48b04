/*
 * Lists chat types built from three parallel string arrays. When one is tapped, it opens
 * ContactsWriteActivity with the friend's name, ipn and email plus the chosen ChatTypeData. The
 * intent extras are read before the views because the header text uses the friend's name. The
 * header link opens ContactsWriteRuleActivity, and the back button finishes the screen.
 */
package com.calnotro.mobile.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.ui.adapter.ChatTypeListAdapter;
import com.calnotro.mobile.ui.data.ChatTypeData;

import java.util.ArrayList;
import java.util.List;

public class ContactsWriteTypeActivity extends BaseActivity {

	ListView lst_type;
	EditText edt_message;

	private ChatTypeListAdapter mAdapter;

	private String mFriendEmail;
	private String mFriendIpn;
	private String mFriendName;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(mIsRestart == false) {
			setContentView(R.layout.activity_contacts_write_type);

			initIntent();
			initCommonView();
			initListView();
		}
	}


	private void initIntent() {
		Bundle extras = getIntent().getExtras();
		// These three keys are passed on unchanged to ContactsWriteActivity. The launching intent
		// must carry extras.
		mFriendName = extras.getString("name");
		mFriendIpn = extras.getString("ipn");
		mFriendEmail = extras.getString("email");
	}

	private void initCommonView() {
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);

		TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.contact_send_type_title));

		TextView txt_to = (TextView) findViewById(R.id.txt_to);
		String to = getString(R.string.contact_send_type_to, mFriendName);
		// The string resource is formatted with the friend's name and then parsed as HTML for
		// display.
		txt_to.setText(Html.fromHtml(to));

		findViewById(R.id.txt_ment).setOnClickListener(mClickListener);
	}

	private void initListView() {
		Resources res = getResources();
		List<ChatTypeData> typelist = new ArrayList<ChatTypeData>();

		String[] keyArray = res.getStringArray(R.array.ChatTypeKey);
		String[] typeArray = res.getStringArray(R.array.ChatType);
		String[] hintArray = res.getStringArray(R.array.ChatTypeHint);

		// All three arrays are read by keyArray's index, so ChatType and ChatTypeHint need at
		// least as many entries. Entry i pairs keyArray[i] with typeArray[i] and hintArray[i].
		for(int i = 0; i < keyArray.length; i++) {
			typelist.add(new ChatTypeData(keyArray[i], typeArray[i], hintArray[i]));
		}

		lst_type = (ListView) findViewById(R.id.lst_type);
		mAdapter = new ChatTypeListAdapter(getBaseContext(), typelist);
		lst_type.setAdapter(mAdapter);
		lst_type.setOnItemClickListener(mItemClickListener);
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch(v.getId()) {
			case R.id.btn_header_left:
				doBack();
				break;

			case R.id.txt_ment:
				doRule();
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final ChatTypeData data = (ChatTypeData) mAdapter.getItem(position);

			if(data != null) {
				// The row is marked by its key first. The next screen is started from a posted
				// runnable, so it opens after this click handler returns.
				mAdapter.setSelect(data.key);

				mRootView.post(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(getBaseContext(), ContactsWriteActivity.class);

						i.putExtra("name", mFriendName);
						i.putExtra("ipn", mFriendIpn);
						i.putExtra("email", mFriendEmail);
						// Passed as a Serializable under "chatTypeData", the key
						// ContactsWriteActivity reads in friend mode for its hint and message
						// type.
						i.putExtra("chatTypeData", data);

						startActivity(i);
					}
				});
			}
		}
	};

	/**
	 * Unlike the search screen, this finishes with the default transition animation.
	 */
	private void doBack() {
		finish();
	}

	private void doRule() {
		Intent i = new Intent(getBaseContext(), ContactsWriteRuleActivity.class);
		startActivity(i);
	}
}
