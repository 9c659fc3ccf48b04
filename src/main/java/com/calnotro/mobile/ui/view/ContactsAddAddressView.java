/*
 * Shows a form for adding one contact by hand and saves it through the server, then to the local
 * friend table. Each change to the name or phone fields re-checks that both are filled and posts
 * the result to ContactsAddActivity, which enables or disables the header's right button. A click
 * on that button arrives as a message and runs doSave. doSave validates the input, builds a
 * one-entry upload request and sends it with a FriendData attached as extra data. When the
 * matching acknowledgement arrives as a NETWORK_RESPONSE message, responseUploadContactList stores
 * the contact under the index the server returned, refreshes ContactsView and closes the activity.
 */
package com.calnotro.mobile.ui.view;

import android.content.ContentValues;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.contact.ContactHelper;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.ContactsAddHeaderData;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.common.utils.ValidationUtils;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.db.model.FriendModel;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SP_UPLOAD_CONTACT_LIST_ACK;
import com.calnotro.mobile.nets.tcp.message.SP_UPLOAD_CONTACT_LIST_REQ;
import com.calnotro.mobile.ui.ContactsAddActivity;
import com.calnotro.mobile.ui.data.FriendData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsAddAddressView extends BaseView {

    /**
     * Name fields whose roles getName swaps for Japanese, so the order shown on screen and the
     * order combined into the saved name can differ.
     */
    EditText edt_name_first;
    EditText edt_name_last;
    /** 電話番号*/
    EditText edt_phone;
    /**　メール　*/
    EditText edt_email;

    public ContactsAddAddressView(Context context) {
        super(context);
        initialize();
    }

    public ContactsAddAddressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactsAddAddressView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    	
    	// Views are looked up only here, after inflation, because findViewById needs the inflated
    	// children; any failure is printed and leaves the fields unset.
    	try {
    		initComponents();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    private void initialize() {
    	
    }
    
    private void initComponents() {
    	initCommonView();
    	
    	edt_name_first.requestFocus();
		// Posting defers the keyboard request to a later pass of the UI thread, after the current
		// layout work, so the focused field is on screen when the keyboard opens.
		edt_name_first.post(new Runnable() {
			@Override
			public void run() {
				sKeyboard.showKeyboard(edt_name_first);
			}
		});
    }
    
    private void initCommonView() {
    	edt_name_first = (EditText) findViewById(R.id.edt_name_first);
    	// Every keystroke in a name or phone field re-runs updateValidation, so the header button
    	// always matches the current field contents.
    	edt_name_first.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateValidation();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
    	edt_name_last = (EditText) findViewById(R.id.edt_name_last);
    	edt_name_last.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateValidation();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
    	// If the resource contact_address_hint_name_last is empty, the whole row holding the
    	// last-name field is hidden and only the first field feeds the name.
    	String firstHint = getContext().getString(R.string.contact_address_hint_name_last);
    	if(TextUtils.isEmpty(firstHint))
    		findViewById(R.id.rl_edit_name_last).setVisibility(View.GONE);
    	edt_phone = (EditText) findViewById(R.id.edt_phone);
    	edt_phone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateValidation();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
    	// Email gets no watcher because it does not affect the button state; it is checked only in
    	// doSave and may be left empty.
    	edt_email = (EditText) findViewById(R.id.edt_email);
    }
    
    private void doBack() {
    	sMessage.send(MessageType.FINISH_ACTIVITY, null, ContactsAddActivity.class);
    }
    
    /**
     * Checks run in a fixed order and stop at the first failure with a toast: the name must not be
     * blank; the phone must not be empty; the phone must pass the format check and convert to a
     * global number; the number must not be the user's own; a given email must be well formed.
     */
    private void doSave() {
    	String name = getName();
    	String phone = edt_phone.getText().toString();
    	String email = edt_email.getText().toString();
    	String countryCode = sUser.getCountryCode();
    	// The global number is built from the typed phone and the user's country code; it is empty
    	// when the conversion fails, which the check below rejects.
    	String ipn = DeviceUtils.getGlobalPhoneNumber(getContext(), phone, countryCode);
    	// A whitespace-only name clears both fields, and the watchers then re-run updateValidation
    	// for the cleared text.
    	if(TextUtils.isEmpty(name.trim())) {
    		edt_name_first.setText("");
    		edt_name_last.setText("");
    		ToastUtils.showToast(getContext().getString(R.string.contact_address_error1));
    		return;
    	}
    	
    	if(TextUtils.isEmpty(phone)) {
    		ToastUtils.showToast(getContext().getString(R.string.contact_address_error1));
    		return;
    	}
    	
    	if(!ValidationUtils.checkPhoneNumber(phone) || TextUtils.isEmpty(ipn)) {
    		ToastUtils.showToast(getContext().getString(R.string.contact_address_error2));
    		return;
    	}
    	
    	// Both numbers are compared in global form, so the user's own number is rejected even if
    	// it was typed without the country prefix.
    	if(ipn.equals(sUser.getGlobalPhoneNumber())) {
    		ToastUtils.showToast(getContext().getString(R.string.contact_address_error2));
    		return;
    	}
    	
    	if(!TextUtils.isEmpty(email)) {
    		if(!ValidationUtils.checkEmail(email)) {
    			ToastUtils.showToast(getContext().getString(R.string.contact_address_error3));
    			return;
    		}
    	}
    	
    	showLoading();
    	
    	// A put failure is only printed, so the request still goes out with whatever keys were set
    	// before it.
    	JSONObject json = new JSONObject();
    	try {
    		json.put("name", name);
    		json.put("int_pn", 1);
    		json.put("pn", ipn);
    		json.put("email", email);
    		json.put("cmd", "add");
    		json.put("cindex", -1);
    		json.put("private_flag", 1);
    		json.put("favorite_flag", 0);
    		json.put("block_flag", 0);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	// A local copy of the same contact, with "-1" indexes; responseUploadContactList
    	// overwrites sindex with each index the server returns before writing to the database.
    	FriendData friend = new FriendData();
    	friend.sindex = "-1";
    	friend.cindex = "-1";
    	friend.call_name = name;
    	friend.private_flag = 1;
    	friend.update_time = (int) TimeUtils.getNow();
    	friend.primary_pn.int_pn = 1;
    	friend.primary_pn.ipn = ipn;
    	friend.extra_pns = new JSONArray();
    	friend.primary_email.email = email;
    	friend.extra_emails = new JSONArray();
    	
    	// The request takes a list, but this form always sends a single entry.
    	JSONArray jsonArray = new JSONArray();
    	jsonArray.put(json);

    	// The FriendData rides along as extra data so the acknowledgement hands it back without
    	// keeping it in a field.
    	requestUploadContactList(jsonArray, friend);
    }
    
    /**
     * Returns true only when both the combined name and the phone are non-empty. The result is
     * posted to ContactsAddActivity, not sent directly, so the header updates after the current
     * event.
     */
    private boolean updateValidation() {
    	boolean isValidation = true;
    	
    	String name = getName();
    	if(TextUtils.isEmpty(name))
    		isValidation = false;
    	
    	String phone = edt_phone.getText().toString();
    	if(TextUtils.isEmpty(phone))
    		isValidation = false;
    	
    	ContactsAddHeaderData argv = new ContactsAddHeaderData(1, isValidation);
    	sMessage.post(MessageType.CONTACTS_HEADER_RIGHT_ENABLE, argv, ContactsAddActivity.class);
    	
    	return isValidation;
    }
    
    private String getName() {
    	UserManager user = UserManager.getInstance();
		String language = user.getLanguageCode();
		String name_first, name_last;
		// In Japanese the first field holds the family name
		if("ja".equalsIgnoreCase(language)){
			name_first = edt_name_last.getText().toString();
			name_last = edt_name_first.getText().toString();
		} else {
			name_first = edt_name_first.getText().toString();
			name_last = edt_name_last.getText().toString();
		}
    	
		// The two parts are combined by ContactHelper in first-then-last order after the language
		// swap above.
		return ContactHelper.getInstance(getContext()).getGlobalName(name_first, name_last);
    }
    
    /**
     * Sends the request with this class as the target and the acknowledgement class it expects, so
     * the reply returns here through onMessageReceive. Returns the send result.
     */
    private boolean requestUploadContactList(JSONArray json, Object extraData) {
    	showLoading();
    	SP_UPLOAD_CONTACT_LIST_REQ req = new SP_UPLOAD_CONTACT_LIST_REQ();
    	req.pn_list = json;
    	
		return sNetwork.sendWithTarget(req, getClass(), SP_UPLOAD_CONTACT_LIST_ACK.class, extraData);
	}
    
    /**
     * Acts only on a successful acknowledgement that still carries its FriendData; otherwise only
     * the loading indicator is hidden and the form stays open.
     */
    private void responseUploadContactList(SP_UPLOAD_CONTACT_LIST_ACK res) {
    	hideLoading();
    	if(res.isSuccess()) {
    		if(res.getExtraData() != null) {
    			FriendData friend = (FriendData) res.getExtraData();
    			if(friend != null) {
    				JSONArray jsonArray = null;
    				try {
    					// If op_results does not parse, the array stays null, and the database
    					// step is skipped while the list refresh and close still happen.
    					jsonArray = new JSONArray(res.op_results);
    				} catch (JSONException e) {
    				}
    				
    				boolean isUpdate = false;
    				
    				if(jsonArray != null) {
    					FriendDAO friendDAO = sDb.getFriendDAO();
    					int count = jsonArray.length();
    					// The same FriendData is reused for each result with that entry's sindex;
    					// a result without sindex keeps "-1".
    					for(int i=0; i<count; i++) {
    						String sIndex = "-1";
    						try {
    							sIndex = jsonArray.getJSONObject(i).getString("sindex");
							} catch (JSONException e) {
								e.printStackTrace();
							}

    						friend.sindex = sIndex;
    						FriendModel model = new FriendModel(friend);
    						// A new sindex inserts a full row. An existing one only has its
    						// call_name replaced, so the stored phone and email stay as they were.
    						if(friendDAO.get(model.sindex) == null) {
    							friendDAO.insert(model);
    						} else {
    							isUpdate = true;
    							ContentValues values = new ContentValues();
    							values.put("call_name", friend.call_name);
    							friendDAO.update(model.sindex, values);
    						}
    					}
    				}
    				
    				// The list is refreshed before the activity is closed, so ContactsView shows
    				// the new contact when it returns.
    				sMessage.send(MessageType.CONTACTS_LIST_REFRESH, null, ContactsView.class);
    				doBack();
    			}
    		}
    	}
    }
    
    /**************************/
	/*     Message Events     */
	/**************************/
	
	@Override
	public void onMessageReceive(MessageData message) {
		super.onMessageReceive(message);
		// The header click and the network reply both arrive as messages, so saving and its result
		// are handled in two separate calls.
		if(message.type == MessageType.CONTACTS_HEADER_RIGHT_CLICK) {
			doSave();
		} else if(message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse) message.data;
			if(res instanceof SP_UPLOAD_CONTACT_LIST_ACK) {
				responseUploadContactList((SP_UPLOAD_CONTACT_LIST_ACK) res);
			}
		}
	}
}
