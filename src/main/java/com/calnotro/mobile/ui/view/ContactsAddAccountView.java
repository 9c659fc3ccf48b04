/*
 * Screen for finding another account by its ID and then adding it as a contact or opening a chat
 * with it. Typing is restricted to letters and digits, and each change toggles the create button,
 * the status text and the header search button. A search comes from the keyboard action or a
 * header click message; it sends SB_GET_CONTACT_REQ, and the ack fills the result row. The result
 * button either uploads a new private contact and stores it locally, or, for a known contact,
 * joins its existing room or asks the server to turn the anonymous contact into a named one and
 * then joins the returned room. Network replies are handled in onMessageReceive and dispatched by
 * ack type.
 */
package com.calnotro.mobile.ui.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.calnotro.mobile.MainActivity;
import com.calnotro.mobile.R;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.ContactsAddHeaderData;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.common.utils.ValidationUtils;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.db.dao.RoomDAO;
import com.calnotro.mobile.db.model.FriendModel;
import com.calnotro.mobile.db.model.RoomModel;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SB_GET_CONTACT_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_GET_CONTACT_REQ;
import com.calnotro.mobile.nets.tcp.message.SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK;
import com.calnotro.mobile.nets.tcp.message.SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ;
import com.calnotro.mobile.nets.tcp.message.SP_UPLOAD_CONTACT_LIST_ACK;
import com.calnotro.mobile.nets.tcp.message.SP_UPLOAD_CONTACT_LIST_REQ;
import com.calnotro.mobile.ui.ContactsAddActivity;
import com.calnotro.mobile.ui.SettingsAccountActivity;
import com.calnotro.mobile.ui.data.FriendData;
import com.calnotro.mobile.ui.data.RoomData;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsAddAccountView extends BaseView
{
    /**
     * These views are bound in initCommonView and initEditView after inflation and stay null until
     * onFinishInflate has run.
     */
    EditText edt_search;
    TextView txt_message;
    View rl_create;
    View rl_result;
    TextView txt_result_id;
    TextView txt_result_nickname;
    Button  btn_result;
    
    public ContactsAddAccountView(Context context)
    {
        super(context);
        initialize();
    }

    public ContactsAddAccountView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ContactsAddAccountView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * @see android.view.View#onFinishInflate()
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        try
        {
            initComponents();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initialize()
    {

    }

    private void initComponents()
    {
        initCommonView();
        initEditView();
        // The keyboard is opened in a post so it runs after the current UI pass, once the view is
        // attached and focused, not during inflation.
        edt_search.requestFocus();
        edt_search.post(new Runnable()
        {
            @Override
            public void run()
            {
                sKeyboard.showKeyboard(edt_search);
            }
        });
    }

    private void initCommonView()
    {
        txt_message = (TextView) findViewById(R.id.txt_message);
        // Hidden at start because the input is empty; the text watcher shows it once there is
        // text.
        txt_message.setVisibility(View.INVISIBLE);
        rl_create = findViewById(R.id.rl_create);
        findViewById(R.id.btn_create).setOnClickListener(mClickListener);
        rl_result = findViewById(R.id.rl_result);
        txt_result_id = (TextView) findViewById(R.id.txt_result_id);
        txt_result_nickname = (TextView) findViewById(R.id.txt_result_nickname);
        btn_result = (Button)findViewById(R.id.btn_result);
        btn_result.setOnClickListener(mClickListener);
    }

    private void initEditView()
    {
        edt_search = (EditText) findViewById(R.id.edt_search);
        edt_search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // hide search result
                rl_result.setVisibility(View.INVISIBLE);
                // show create button only while the input is empty
                if (s.length() == 0)
                {
                    rl_create.setVisibility(View.VISIBLE);
                    txt_message.setVisibility(View.INVISIBLE);
                }
                else
                {
                    rl_create.setVisibility(View.INVISIBLE);
                    txt_message.setVisibility(View.VISIBLE);
                }
                // update headerbar validation
                updateValidation();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Returning true consumes the action, so the search or done key triggers one
                    // search and no default handling.
                    doSearch();
                    return true;
                }
                return false;
            }
        });

        // Caps the ID at 32 characters. Filters run in array order, so charFilter sees the chunk
        // after this cap.
        InputFilter lengthFilter = new InputFilter.LengthFilter(32);
        InputFilter charFilter = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // Tests the whole inserted chunk. If any character is not an ASCII letter or
                // digit, the filter returns empty and drops the entire insertion; e.g. pasting
                // ab-c inserts nothing. Returning null accepts the chunk as it is. Deletions pass
                // an empty source, which matches and is allowed.
                Pattern ps = Pattern.compile("^[a-zA-Z0-9]*$");
                if (!ps.matcher(source).matches())
                {
                    return "";
                }
                return null;
            }
        };

        edt_search.setFilters(new InputFilter[] { lengthFilter, charFilter });

        // Private IME hint asking for English input mode, in line with the alphanumeric filter.
        edt_search.setPrivateImeOptions("defaultInputmode=english;");

        // Run once at setup so the header button starts out disabled for the empty field.
        updateValidation();
    }

    /**
     * Shared by btn_create and btn_result and dispatched by view ID.
     */
    private OnClickListener mClickListener = new OnClickListener()
                                   {
                                       @Override
                                       public void onClick(View v)
                                       {
                                           switch (v.getId())
                                           {
                                               case R.id.btn_create:
                                               {
                                                   doCreate();
                                                   break;
                                               }
                                               case R.id.btn_result:
                                               {
                                                   doAddOrSay();
                                                   break;
                                               }
                                           }
                                       }
                                   };

    private void doBack()
    {
        sMessage.send(MessageType.FINISH_ACTIVITY, null, ContactsAddActivity.class);
    }

    private void doSearch()
    {
        // The input filters have already limited this text to at most 32 letters or digits.
        String searchId = edt_search.getText().toString();
        if (checkIdValidation(searchId))
        {
            requestGetContact(searchId);
        }
    }

    private boolean checkIdValidation(String searchId)
    {
        if (TextUtils.isEmpty(searchId))
        {
            ToastUtils.showToast(getContext().getString(R.string.contact_account_error1));
            return false;
        }

        if (!ValidationUtils.checkSomeId(searchId))
        {
            ToastUtils.showToast(getContext().getString(R.string.contact_account_error1));
            return false;
        }

        // A search for the user's own account ID is rejected silently, with no toast and no
        // request.
        if (searchId.equals(sUser.getAccountId()))
        {
            return false;
        }

        return true;
    }

    private boolean updateValidation()
    {
        boolean isValidation = true;
        String searchId = edt_search.getText().toString();
        if (TextUtils.isEmpty(searchId))
        {
            isValidation = false;
        }

        // The header button's enabled state depends only on emptiness; the full ID rules are
        // checked at search time in checkIdValidation.
        ContactsAddHeaderData argv = new ContactsAddHeaderData(0, isValidation);
        sMessage.post(MessageType.CONTACTS_HEADER_RIGHT_ENABLE, argv, ContactsAddActivity.class);

        return isValidation;
    }

    private void updateResultView(String id, String nickname)
    {
        rl_result.setVisibility(View.VISIBLE);
        rl_create.setVisibility(View.INVISIBLE);
        txt_result_id.setText(id);
        txt_result_nickname.setText(nickname);
        FriendDAO dao = sDb.getFriendDAO();
        // The button label depends only on whether a local friend row with this ID exists: none
        // gives the add label, an existing row gives the say label.
        FriendModel friend = dao.getModelFromSomeId(id);
        if (friend == null)
        {
            btn_result.setText(getContext().getString(R.string.contact_account_button_add));
        }
        else
        {
            btn_result.setText(getContext().getString(R.string.contact_account_button_say));
        }
    }

    private void doCreate()
    {
        Context context = getContext();
        Intent i = new Intent(context, SettingsAccountActivity.class);
        context.startActivity(i);
    }

    private void doAddOrSay()
    {
        String id = txt_result_id.getText().toString();
        String nickname = txt_result_nickname.getText().toString();
        // Falls back to the anonymous label when the result row shows no nickname.
        if (TextUtils.isEmpty(nickname))
        {
            nickname = getContext().getString(R.string.chat_room_anon_name);
        }
        FriendDAO dao = sDb.getFriendDAO();
        FriendModel friend = dao.getModelFromSomeId(id);
        if (friend == null)
        {
            addAccount(id, nickname);
        }
        else
        {
            // Overwrites call_name in memory only, using the name shown in the result row.
            // sayAccount passes it on as the invitee call name if a new room is requested.
            friend.call_name = nickname;
            sayAccount(friend);
        }
    }

    private void addAccount(String id, String nickname)
    {
        showLoading();

        JSONObject json = new JSONObject();
        try
        {
            json.put("cmd", "add");
            // Index values are -1 here; responseUploadContactList sets friend.sindex from each
            // op_results entry.
            json.put("cindex", -1);
            json.put("name", nickname);
            json.put("some_id", id);
            json.put("private_flag", 1);
            json.put("favorite_flag", 0);
            json.put("block_flag", 0);
            json.put("int_pn", 0);
            // JSONObject.put with a null value removes the key, so the uploaded entry has no pn or
            // email fields.
            json.put("pn", null);
            json.put("email", null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Local copy of the contact, passed through the request as extra data so the ack handler
        // can store it without another lookup.
        FriendData friend = new FriendData();
        friend.sindex = "-1";
        friend.cindex = "-1";
        friend.call_name = nickname;
        friend.some_id = id;
        friend.someid_flag = 1;
        friend.private_flag = 1;
        friend.update_time = (int) TimeUtils.getNow();
        friend.primary_pn.int_pn = 0;
        friend.primary_pn.ipn = "";
        friend.extra_pns = new JSONArray();
        friend.primary_email.email = "";
        friend.extra_emails = new JSONArray();

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(json);
        // A one-element array, so only this contact is uploaded.
        requestUploadContactList(jsonArray, friend);
    }

    private void sayAccount(FriendModel friend)
    {
        RoomDAO roomDAO = sDb.getRoomDAO();
        // Looks for an existing room by the friend's ID, passed as the third argument with the
        // other two null.
        RoomModel model = roomDAO.get(null, null, friend.some_id);
        if (model != null)
        {
            // Joins first, then waits for the animationActivityDefaultTime duration before moving
            // MainActivity to page 1.
            sMessage.send(MessageType.CHAT_ROOM_JOIN, model.roomId, ChatsView.class);

            int delay = getResources().getInteger(R.integer.animationActivityDefaultTime);
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    sMessage.post(MessageType.MAIN_MOVE_PAGE, 1, MainActivity.class);
                }
            }, delay);
        }
        else
        {
            requestAnonymousContactToRealName(friend);
        }
    }

    private boolean requestGetContact(String id)
    {
        SB_GET_CONTACT_REQ req = new SB_GET_CONTACT_REQ();
        req.some_id = id;
        // The searched ID is sent as extra data and read back in responseGetContact through
        // getExtraData, which ties the ack to its ID.
        return sNetwork.sendWithTarget(req, getClass(), SB_GET_CONTACT_ACK.class, id);
    }

    private void responseGetContact(SB_GET_CONTACT_ACK res)
    {
        // A failed ack, or one whose extra ID is empty, is ignored without any message.
        if (res.isSuccess())
        {
            String checkId = (String) res.getExtraData();
            if (!TextUtils.isEmpty(checkId))
            {
                if (res.isExist())
                {
                    String anon = getContext().getString(R.string.chat_room_anon_name);
                    // An empty server nickname is shown as the anonymous label, so doAddOrSay
                    // later reads a non-empty name.
                    updateResultView(checkId, TextUtils.isEmpty(res.nick_name) ? anon : res.nick_name);
                }
                else
                {
                    ToastUtils.showToast(getContext().getString(R.string.contact_account_error1));
                }
            }
        }
    }

    private boolean requestUploadContactList(JSONArray json, Object extraData)
    {
        showLoading();

        SP_UPLOAD_CONTACT_LIST_REQ req = new SP_UPLOAD_CONTACT_LIST_REQ();
        req.pn_list = json;
        return sNetwork.sendWithTarget(req, getClass(), SP_UPLOAD_CONTACT_LIST_ACK.class, extraData);
    }

    private void responseUploadContactList(SP_UPLOAD_CONTACT_LIST_ACK res)
    {
        hideLoading();
        // On failure or missing FriendData, the local database and the result row stay unchanged.
        if (res.isSuccess() && res.getExtraData() != null)
        {
            FriendData friend = (FriendData) res.getExtraData();
            if (friend != null)
            {
                JSONArray jsonArray = null;
                try
                {
                    // If op_results does not parse, the array stays null and nothing is written
                    // locally, but the contacts list refresh and the result update below still
                    // run.
                    jsonArray = new JSONArray(res.op_results);
                }
                catch (JSONException e)
                {
                    
                }
                if( jsonArray != null )
                {
                    FriendDAO friendDAO = sDb.getFriendDAO();
                    int count = jsonArray.length();
                    // Each result entry reuses the same FriendData with its own sindex, and an
                    // entry without sindex keeps -1. Example: op_results [{"sindex":"57"}] inserts
                    // a row with sindex 57 if none exists; otherwise it only updates that row's
                    // call_name.
                    for( int i=0; i<count; i++ )
                    {
                        String sIndex = "-1";
                        try
                        {
                            sIndex = jsonArray.getJSONObject( i ).getString( "sindex" );
                        }
                        catch( JSONException e )
                        {
                            e.printStackTrace();
                        }
                        friend.sindex = sIndex;
                        FriendModel model = new FriendModel(friend);
                        if (friendDAO.get(model.sindex) == null)
                        {
                            friendDAO.insert(model);    
                        }
                        else
                        {
                            ContentValues values = new ContentValues();
                            values.put( "call_name", friend.call_name );
                            friendDAO.update(model.sindex, values);
                        }
                    }
                }
                
                sMessage.send(MessageType.CONTACTS_LIST_REFRESH, null, ContactsView.class);
                // With the friend now stored, updateResultView finds it by some_id and switches
                // the button to the say label, so the next click goes to sayAccount.
                updateResultView(friend.some_id, friend.call_name);
            }
        }
    }

    private void requestAnonymousContactToRealName(FriendModel friend)
    {
        showLoading();

        SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ req = new SC_ANONYMOUS_CONTACT_TO_REAL_NAME_REQ();
        req.target_some_id = friend.some_id;
        // No invite text is sent with this request.
        req.invite_msg_type = "none";
        req.invite_msg = "";
        req.inviter_relation = "some";
        req.invitee_call_name = friend.call_name;
        // Sent without extra data, because the ack handler needs nothing from this call.
        boolean isSuccess = sNetwork.sendWithTarget(req, getClass(), SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK.class);
        
        // Analytics events are sent only when sendWithTarget returned true. Any exception is
        // swallowed so tracking cannot interrupt the chat flow.
        try {
            Context context = UIApplication.getInstance().getApplicationContext();
            EasyTracker tracker = EasyTracker.getInstance(context);
            if (tracker != null && isSuccess == true ) {
                tracker.send(MapBuilder.createEvent( "chat", "send_anonymous", null, null).build());
                tracker.send(MapBuilder.createEvent( "chat", "send_relationship", "id", null).build());
                tracker.send(MapBuilder.createEvent( "chat", "send_message_type", req.invite_msg_type, null).build());
            }
        } catch ( Exception e ) {
        }
    }

    private void responseAnonymousContactToRealName(SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK res)
    {
        hideLoading();
        if (res.isSuccess() && res.room_chatters != null)
        {
            String roomInfo = null;
            // Takes the first chatter whose room_info is not the text []; an entry that fails to
            // parse is skipped and the loop continues.
            for (int i = 0; i < res.room_chatters.length(); i++)
            {
                try
                {
                    roomInfo = res.room_chatters.getJSONObject(i).getString("room_info");
                    if (roomInfo != null && roomInfo.equals("[]"))
                    {
                        roomInfo = null;
                    }
                    if (roomInfo != null)
                    {
                        break;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            
            // With no usable room info it returns without joining; loading has already been hidden
            // above.
            if ( roomInfo == null )
            {
                return;
            }
            
            RoomData data = new RoomData();
            // Fills RoomData from the room_info JSON; without a room_id there is nothing to store
            // or join.
            ReflectionUtils.jsonToObject( data, roomInfo );
            if( TextUtils.isEmpty( data.room_id ) )
            {
                return;
            }
            
            data.updateTime = data.invite_time;
            RoomDAO roomDAO = sDb.getRoomDAO();
            RoomModel model = new RoomModel();
            model.roomId = data.room_id;
            model.chatterId = data.chatter_id;
            model.invitee = data.invitee_ipn_email;
            model.data = roomInfo;
            model.readIndex = data.last_read_msg_index;
            model.status = data.room_status;
            model.updateTime = data.updateTime;
            // The new room is stored with lastIndex and readIndex both 0.
            model.lastIndex = 0;
            model.readIndex = 0;
            roomDAO.insert(model);
            
            sStack.finishAll(1);
            // Joins, refreshes the chats list, then moves MainActivity to page 1 after the
            // activity animation time, as sayAccount does.
            sMessage.send(MessageType.CHAT_ROOM_JOIN, model.roomId, ChatsView.class);
            
            sMessage.post(MessageType.CHATS_LIST_REFRESH, null, ChatsView.class);
            
            int delay = getResources().getInteger(R.integer.animationActivityDefaultTime);
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    sMessage.post(MessageType.MAIN_MOVE_PAGE, 1, MainActivity.class);
                }
            }, delay);
        }
    }

    @Override
    public void onMessageReceive(MessageData message)
    {
        // Calls the base handler first so KEYBOARD_CHANGE still reaches onKeyboardChange.
        super.onMessageReceive(message);
        if (message.type == MessageType.CONTACTS_HEADER_RIGHT_CLICK)
        {
            doSearch();
        }
        else if (message.type == MessageType.NETWORK_RESPONSE)
        {
            // NETWORK_RESPONSE data must be a BaseTcpResponse; any ack type other than the three
            // checked below is ignored.
            BaseTcpResponse res = (BaseTcpResponse) message.data;
            if (res instanceof SB_GET_CONTACT_ACK)
            {
                responseGetContact((SB_GET_CONTACT_ACK) res);
            }
            else if (res instanceof SP_UPLOAD_CONTACT_LIST_ACK)
            {
                responseUploadContactList((SP_UPLOAD_CONTACT_LIST_ACK) res);
            }
            else if (res instanceof SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK)
            {
                responseAnonymousContactToRealName((SC_ANONYMOUS_CONTACT_TO_REAL_NAME_ACK) res);
            }
        }
    }
}
