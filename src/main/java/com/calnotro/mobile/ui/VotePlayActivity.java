/*
 * Lets the user choose one friend from the local friend list as the answer to a vote question,
 * sends that vote to the server, and on success records it locally and opens the ranking screen.
 * onCreate reads the current question and the full question list from the intent, then builds the
 * header, the friend list with its footer spacer, and the search box. List taps and the cancel
 * button pass friends to the adapter's selection, and updateView redraws the single name slot and
 * the vote button from that selection. doVote and requestVote send the selected friends. The
 * acknowledgement comes back through onMessageReceive to responseVote.
 */
package com.calnotro.mobile.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.db.dao.VoteFriendDAO;
import com.calnotro.mobile.db.model.VoteFriendModel;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SG_IMAGE_GAME_VOTE_ACK;
import com.calnotro.mobile.nets.tcp.message.SG_IMAGE_GAME_VOTE_REQ;
import com.calnotro.mobile.ui.adapter.VoteSelectListAdapter;
import com.calnotro.mobile.ui.custom.ClearableBackPressEditText;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.data.HeaderListItemData;
import com.calnotro.mobile.ui.data.VoteGameData;
import com.calnotro.mobile.ui.view.VoteGameListView;
import com.calnotro.mobile.ui.view.VoteRankListView;
import com.calnotro.mobile.ui.view.VoteView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VotePlayActivity extends BaseActivity {
	private VoteGameData mGameData;
	private ArrayList<VoteGameData> mGameList;
	
	private ListView mListView;
	private View mBottomView;
	private VoteSelectListAdapter mAdapter;
	
	View rl_bottom;
	TextView txt_question;
	Button btn_vote;
	
	ClearableBackPressEditText edt_search;
	View v_search_overlay;
	View rl_search_hint;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views are built only when mIsRestart is false; otherwise onCreate does nothing beyond
		// the base class.
		if (mIsRestart == false) {
			setContentView(R.layout.activity_vote_play);
			
			// If either extra is missing the activity finishes without building views, so
			// updateView never runs against unset fields.
			if (initIntent() == false) {
				doBack();
			}
			else {
				initCommonView();
				initListView();
				initSearchView();
				updateView();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Each back press undoes one layer in order: first the keyboard, then an open search, and
		// only then the screen closes.
		if (hideKeyboard() == false) {
			if (closeSearchView() == false) {
				doBack();
			}
		}
	}
	
	/**
	 * Returns true only when both the question and the question list are present in the extras.
	 */
	private boolean initIntent() {
		boolean result = false;
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mGameData = (VoteGameData) bundle.getSerializable("gameData");
			mGameList = (ArrayList<VoteGameData>) bundle.getSerializable("gameList");

			if (mGameData != null && mGameList != null) {
				result = true;
			}
		}
		
		return result;
	}
	
	private void initCommonView() {
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
		
		TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.vote_play_title));
		
		txt_question = (TextView) findViewById(R.id.txt_question);
		
		rl_bottom = findViewById(R.id.rl_bottom);
		btn_vote = (Button) findViewById(R.id.btn_vote);
		btn_vote.setOnClickListener(mClickListener);
		
		findViewById(R.id.btn_name_1).setOnClickListener(mClickListener);
	}
	
	private void initListView() {
		FriendDAO dao = sDb.getFriendDAO();
		
		mListView = (ListView) findViewById(R.id.lst_friends);
		
		// The footer's rl_padding child is a spacer whose height updateBottomView changes; it
		// stays hidden until a friend is selected.
		View footerView = getLayoutInflater().inflate(R.layout.view_vote_list_footer, null);
		mBottomView = footerView.findViewById(R.id.rl_padding);
		mListView.addFooterView(footerView);
		mBottomView.setVisibility(View.GONE);
		
		mAdapter = new VoteSelectListAdapter(getBaseContext(), dao.getListCursor(null));
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mItemClickListener);
	}
	
	private void initSearchView() {
		edt_search = (ClearableBackPressEditText) findViewById(R.id.edt_search);
		rl_search_hint = findViewById(R.id.rl_search_hint);
        
		v_search_overlay = findViewById(R.id.v_search_overlay);
		v_search_overlay.setVisibility(View.GONE);
		v_search_overlay.setOnClickListener(mClickListener);
		        
        // Every edit re-runs the adapter filter, which ends in runQuery below. The overlay shows
        // only while the field is focused and empty, so tapping it can dismiss an unused search.
        edt_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mAdapter.getFilter().filter(s);
				
				if (edt_search.hasFocus() && TextUtils.isEmpty(s.toString())) {
					v_search_overlay.setVisibility(View.VISIBLE);
				}
				else {
					v_search_overlay.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        
        // While focused the hint is hidden. On losing focus the hint returns only if no text
        // remains, so a typed query stays readable.
        edt_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					rl_search_hint.setVisibility(View.GONE);
					v_search_overlay.setVisibility(View.VISIBLE);
				}
				else {
					if (TextUtils.isEmpty(edt_search.getText().toString())) {
						rl_search_hint.setVisibility(View.VISIBLE);
					}
					else {
						rl_search_hint.setVisibility(View.GONE);
					}
					
					v_search_overlay.setVisibility(View.GONE);
				}
			}
		});
        
        // Filtering replaces the adapter's rows with the cursor getFilterCursor returns for the
        // typed text.
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence c) {
				return mAdapter.getFilterCursor(c.toString());
			}
		});
	}
	
	private void doBack() {
		finish();
	}
	
	/**
	 * Redraws the question text, the vote button, the footer spacer and the name slot from the
	 * adapter's current selection.
	 */
	private void updateView() {
		if (mGameData != null) {
			List<FriendData> list = mAdapter.getSelectedList();
			final int COUNT = list.size();
			
			String text = String.format("Q. %s", mGameData.text);
			txt_question.setText(text);
			
			//vote button show or hide
			if (COUNT < 1) {
				btn_vote.setVisibility(View.GONE);
				updateBottomView(51);
				mBottomView.setVisibility(View.GONE);
			}
			else {
				btn_vote.setVisibility(View.VISIBLE);
				updateBottomView(14);
				mBottomView.setVisibility(View.VISIBLE);
			}
			
			//update buttons
			Resources res = getResources();
			String pkg = getPackageName();
			final int MAX_COUNT = 1;
			
			// MAX_COUNT is 1, so the loop only resolves ids built from index 1, e.g. i=0 gives
			// "rl_name_1", "txt_name_1" and "btn_name_1".
			for (int i=0; i<MAX_COUNT; i++) {
				int rl_view_id = res.getIdentifier(String.format("rl_name_%d", i+1), "id", pkg);
				int txt_view_id = res.getIdentifier(String.format("txt_name_%d", i+1), "id", pkg);
				int btn_view_id = res.getIdentifier(String.format("btn_name_%d", i+1), "id", pkg);
				
				View rl_view = findViewById(rl_view_id);
				TextView txt_view = (TextView) findViewById(txt_view_id);
				ImageButton btn_view = (ImageButton) findViewById(btn_view_id);
				
				FriendData friend = null;
				if (COUNT > i) {
					friend = list.get(i);
				}
				
				ViewGroup.LayoutParams lp = txt_view.getLayoutParams();
				
				// A filled slot shows the name in normal weight with its cancel button. The friend
				// is stored as the slot's tag, which cancelSelect reads back.
				if (friend != null) {
					txt_view.setText(friend.call_name);
					txt_view.setTypeface(null, Typeface.NORMAL);
					txt_view.setSelected(true);
					
					btn_view.setVisibility(View.VISIBLE);
					rl_view.setTag(friend);
				}
				else {
					// An empty slot shows a bold "?" and an INVISIBLE cancel button, which still
					// keeps its layout space.
					txt_view.setText("?");
					txt_view.setTypeface(null, Typeface.BOLD);
					txt_view.setSelected(false);
					
					btn_view.setVisibility(View.INVISIBLE);
					rl_view.setTag(null);
				}
				
				// Reapplying the same params requests a new layout pass so the slot re-measures
				// for the changed text.
				txt_view.setLayoutParams(lp);
			}
		}
	}
	
	/**
	 * Looks up slot num by resource name and acts only when a friend is tagged there and at most
	 * one friend is selected.
	 */
	private void cancelSelect(int num) {
		Resources res = getResources();
		String pkg = getPackageName();
		
		int rl_view_id = res.getIdentifier(String.format("rl_name_%d", num), "id", pkg);
		View rl_view = findViewById(rl_view_id);

		FriendData friend = (FriendData)rl_view.getTag();
		if (friend != null) {
			final int COUNT = mAdapter.getSelectedCount();
			if (COUNT <= 1) {
				mAdapter.setSelect(friend, true);
				updateView();
			}
		}
	}
	
	/**
	 * Builds one JSON object per selected friend with call_name, ipn and email. A JSONException is
	 * only logged, and the object is still appended. Nothing is sent when the selection is empty.
	 */
	private void doVote() {
		List<FriendData> list = mAdapter.getSelectedList();
		final int COUNT = list.size();
		
		if (COUNT >= 1) {
			JSONArray targets = new JSONArray();
			
			for (int i=0; i<COUNT; i++) {
				FriendData data = list.get(i);
				JSONObject friend = new JSONObject();
				
				try {
					friend.put("call_name", data.call_name);
					friend.put("ipn", data.getIpn());
					friend.put("email", data.getEmail());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				targets.put(friend);
			}
			
			requestVote(targets, list);
		}
	}
	
	/**
	 * Returns true when the keyboard was visible and a hide was requested, so onBackPressed stops
	 * there.
	 */
	private boolean hideKeyboard() {
		boolean result = false;
		
		if (sKeyboard.isVisible()) {
			sKeyboard.hideKeyboard(edt_search);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Returns true only if the search field had focus; it is cleared and unfocused.
	 */
	private boolean closeSearchView() {
		boolean result = false;
		
		if (edt_search.hasFocus()) {
			edt_search.setText("");
			edt_search.clearFocus();
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Converts dp to pixels with DeviceUtils and sets that as the spacer's height.
	 */
	private void updateBottomView(int dp) {
		int pixel = (int) DeviceUtils.convertDpToPixel(dp, getBaseContext());
		ViewGroup.LayoutParams lp = mBottomView.getLayoutParams();
		lp.height = pixel;
		mBottomView.setLayoutParams(lp);
	}
	
	@Override
	protected void onKeyboardChange(boolean p_isVisible) {
		if (p_isVisible == false) {
			rl_bottom.post(new Runnable() {
				@Override
				public void run() {
					updateBottomView(14);
					rl_bottom.setVisibility(View.VISIBLE);
				}
			});
		}
		else {
			updateBottomView(51);
			rl_bottom.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Dismisses keyboard and search, shows loading, and sends the question number as a string. The
	 * selected list is handed to sendWithTarget, and responseVote reads the ACK's extra data back
	 * as that list.
	 */
	private void requestVote(JSONArray p_targets, List<FriendData> p_list) {
		if (mGameData != null) {
			hideKeyboard();
			closeSearchView();
			showLoading(getString(R.string.vote_play_loading_text));
			
			SG_IMAGE_GAME_VOTE_REQ req = new SG_IMAGE_GAME_VOTE_REQ();
			req.target_question_index = String.valueOf(mGameData.no);
			req.targets = p_targets;
			
			sNetwork.sendWithTarget(req, getClass(), SG_IMAGE_GAME_VOTE_ACK.class, p_list);
		}
	}
	
	/**
	 * On failure only the loading indicator is hidden and the user stays on this screen. This
	 * method does not hide it on success.
	 */
	private void responseVote(SG_IMAGE_GAME_VOTE_ACK p_res) {
		if (p_res.isSuccess() == false) {
			hideLoading();
		}
		else {
			Object obj = p_res.getExtraData();
			if (obj != null) {
				List<FriendData> list = (List<FriendData>)obj;
				if (list != null) {
					VoteFriendDAO voteDAO = sDb.getVoteFriendDAO();
					FriendDAO friendDAO = sDb.getFriendDAO();
					
					// Each voted friend is stored as a VoteFriendModel for this question, and the
					// friend's vote count is updated by ipn and email.
					for (FriendData data : list) {
						VoteFriendModel vote = new VoteFriendModel();
						vote.no = mGameData.no;
						vote.name = data.call_name;
						vote.ipn = data.getIpn();
						vote.email = data.getEmail();
						
						voteDAO.insert(vote);
						friendDAO.updateVoteCount(vote.ipn, vote.email);
					}
				}
			}
			
			// VOTE_START_COMPLETE goes to VoteView only while the user has not completed it.
			// Reloads are posted to both list views.
			if (sUser.isVoteStartComplete() == false) {
				sMessage.send(MessageType.VOTE_START_COMPLETE, null, VoteView.class);
			}
			
			sMessage.post(MessageType.VOTE_LIST_RELOAD, null, VoteGameListView.class);
			sMessage.post(MessageType.VOTE_LIST_RELOAD, null, VoteRankListView.class);
			
			//next question
			VoteGameData nextQuestion = null;
			// Marks the current question as done (status 1) and keeps the last other status-0
			// question in list order. Example: questions 3, 5 (current) and 7, all status 0, end
			// with 5 set to 1 and 7 as next. If none remain, nextQuestion stays null.
			for (VoteGameData item : mGameList) {
				if (item.status == 0) {
					if (item.no != mGameData.no) {
						nextQuestion = item;
					}
					else {
						item.status = 1;
					}
				}
			}
			
			// The updated list, with the current question marked done, goes to VoteRankActivity
			// along with the question number and the next question.
			Intent intent = new Intent(this, VoteRankActivity.class);
			intent.putExtra("gameNumber", mGameData.no);
			intent.putExtra("nextQuestion", nextQuestion);
			intent.putExtra("gameList", mGameList);
			start(intent, true);
		}
	}
	
	@Override
	public void onMessageReceive(MessageData p_message) {
		super.onMessageReceive(p_message);
		
		// Only network responses that are vote acknowledgements are handled here; everything else
		// is left to the base class.
		if (p_message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse)p_message.data;
			if (res instanceof SG_IMAGE_GAME_VOTE_ACK) {
				responseVote((SG_IMAGE_GAME_VOTE_ACK)res);
			}
		}
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	switch(v.getId()) {
        	// A tap on the overlay cancels the search: clears the text, drops focus and hides the
        	// keyboard.
        	case R.id.v_search_overlay:
        		edt_search.setText("");
        		edt_search.clearFocus();
        		
        		sKeyboard.hideKeyboard(edt_search);
        		break;
        		
        	case R.id.btn_name_1:
        		cancelSelect(1);
        		break;
        		
        	case R.id.btn_vote:
        		doVote();
        		break;
        		
        	case R.id.btn_header_left:
        		doBack();
        		break;
        	}
        }
    };
    
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// Header rows are ignored. A friend row is passed to setSelect only while at most one
        	// friend is selected, and then the slot is redrawn.
        	HeaderListItemData item = (HeaderListItemData) mAdapter.getItem(position);
        	
        	if (item != null && item.isHeader == false) {
        		FriendData data = (FriendData) item;
        		final int COUNT = mAdapter.getSelectedCount();
        		
        		if (COUNT <= 1) {
        			mAdapter.setSelect(data, true);
        			updateView();
        		}
        	}
        }
    };
}
