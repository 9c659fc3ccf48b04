/*
 * Binds each row of a chat-message cursor to one shared row layout that holds five sections: a
 * date header, a system line, a text bubble, a picture and a file card. Each bind hides all five,
 * then shows only what the chosen handler draws. bindView decrypts the row into a ChatData through
 * getItem(Cursor). It sends rows with a system payload to processSystemMessage, which may in turn
 * draw a file card, a text bubble or a push bubble. Other rows have their body parsed as JSON and
 * go to picture or text drawing, and a date header is added when the day differs from the previous
 * row's. Picture and file rows read transfer state from the picture DAO and FilePeerManager, some
 * branches write status back, and every user action goes to the registered OnChatListListener.
 */
package com.calnotro.mobile.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.utils.BitmapUtils;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.ChatDAO;
import com.calnotro.mobile.db.dao.PictureDAO;
import com.calnotro.mobile.db.model.ChatModel;
import com.calnotro.mobile.db.model.FileModel;
import com.calnotro.mobile.db.model.PictureModel;
import com.calnotro.mobile.nets.webrtc.FilePeerManager;
import com.calnotro.mobile.ui.custom.AnimationTextView;
import com.calnotro.mobile.ui.data.ChatData;
import com.calnotro.mobile.ui.data.FileData;
import com.calnotro.mobile.ui.data.RoomData;
import com.calnotro.mobile.ui.view.ColorPickerView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Throughout, a row counts as the user's own when its chatter_id equals mRoom.chatter_id, ignoring
 * case. Own rows are mirrored to the right and use the upload-side file card.
 */
public class ChatListAdapter extends CursorAdapter {
    /**
     * Callbacks for the hosting screen. Every handler below checks mListener for null first, so
     * taps on rows bound before setListener, or after it is set to null, do nothing.
     */
    public interface OnChatListListener {
        /**
         * Installed on the whole row on every bind, including rows that end up showing nothing, so
         * it fires for taps that no inner view consumes.
         */
        public void onItemClick();

        public void onTextItemClick(ChatData data);

        public void onTextItemLongClick(ChatData data);

        public void onImageRetryClick(ChatData data);

        public void onImageItemClick(ChatData data, String path);

        public void onFileUploadItemClick(ChatData data, FileData fileData);

        public void onFileDownloadClick(ChatData data, FileData fileData);

        public void onFilePlayClick(ChatData data, FileData fileData);

        public void onFileDownloadCancelClick(ChatData data, FileData fileData);

        public void onFileDownloadResumeClick(ChatData data, FileData fileData);

        public void onFileDownloadPauseClick(ChatData data, FileData fileData);

        public void onPushItemClick(ChatData data, JSONObject pushData);
    }

    /**
     * Singletons fetched once in the constructor. mDB supplies the chat, picture and file DAOs
     * used for decrypting, for picture upload state and for file status writes.
     */
    private DatabaseManager mDB;
    private UserManager mUser;
    private FilePeerManager mFilePeer;
    /**
     * The room this list shows. Its chatter_id marks own rows, room_type and is_inviter pick the
     * naming rules in updateProfile, and room_status sets the delays for the sending notice.
     */
    private RoomData mRoom;
    private LayoutInflater mInflater;
    private Context mContext;
    private Resources mResource;
    /**
     * Read once at construction and used as the key into a system message's texts object; a later
     * language change is only seen by a newly built adapter.
     */
    private String mLanguage;

    /**
     * True only when room_type is 2. Enter, leave and stay notices are drawn only in such rooms.
     */
    private boolean mIsGroup;
    private OnChatListListener mListener;

    /**
     * The third argument true turns on CursorAdapter's auto-requery, so content changes on the
     * cursor trigger a reload without calling refresh.
     */
    public ChatListAdapter(Context context, Cursor cursor, RoomData room) {
        super(context, cursor, true);

        this.mContext = context;
        this.mResource = context.getResources();
        this.mInflater = LayoutInflater.from(context);

        this.mDB = DatabaseManager.getInstance();
        this.mUser = UserManager.getInstance();
        this.mFilePeer = FilePeerManager.getInstance();

        this.mRoom = room;

        if (this.mRoom.room_type == 2) {
            this.mIsGroup = true;
        }

        this.mLanguage = this.mUser.getLanguageCode();
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        View rl_date = ListViewUtils.getView(v, R.id.rl_date);
        rl_date.setVisibility(View.GONE);

        View rl_system = ListViewUtils.getView(v, R.id.rl_system);
        rl_system.setVisibility(View.GONE);

        View rl_text = ListViewUtils.getView(v, R.id.rl_text);
        rl_text.setVisibility(View.GONE);

        View rl_picture = ListViewUtils.getView(v, R.id.rl_picture);
        rl_picture.setVisibility(View.GONE);

        View rl_file = ListViewUtils.getView(v, R.id.rl_file);
        rl_file.setVisibility(View.GONE);

        // A null decoded row leaves the recycled view blank, with all sections hidden and no click
        // handler replaced.
        final ChatData data = getItem(cursor);
        if (data == null) {
            return;
        }

        // Set by whichever handler runs; false means nothing meaningful was shown, and in that
        // case no date header is added either.
        boolean isShowMessage = false;

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick();
                }
            }
        });

        // system_msg is tested before the body, so a row carrying both is routed purely by its
        // system type. A row with neither returns right after the row click is set, leaving all
        // sections hidden.
        if (data.msg.system_msg != null) {
            isShowMessage = processSystemMessage(v, data);
        } else if (data.msg.msg == null) {
            return;
        } else {
            // After parsing, json is normally non-null: either the parsed object or a one-key
            // wrapper around the raw body, e.g. the body Hello becomes {"text":"Hello"}.
            JSONObject json = null;

            try {
                json = new JSONObject(data.msg.msg);
            } catch (JSONException e1) {
                // Plain text messages are wrapped into a text JSON
                try {
                    json = new JSONObject();
                    json.put("text", data.msg.msg);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }

            // A picture key wins over a text key. A JSON body with neither, such as {"x":1},
            // matches no branch, so the row stays empty and gets no date header.
            if (json != null && !json.isNull("picture")) {
                isShowMessage = processPictureMesage(v, data, json);
            } else if (json == null || !json.isNull("text")) {
                isShowMessage = processTextMesage(v, data, json);
            }
        }

        // The first row always gets a header when it shows something, because position 0 leaves
        // oldDateString null. Later rows compare yyyy.MM.dd strings, so two messages on the same
        // local day share one header. The previous row is compared even if it rendered nothing
        // itself.
        if (isShowMessage) {
            String oldDateString = null;

            int position = cursor.getPosition();
            if (position > 0) {
                // super.getItem moves the adapter's cursor to the earlier row. The current row was
                // already read into data and its position saved, so this has to come after those
                // steps.
                ChatData oldData = getItem(position - 1);
                if (oldData != null) {
                    long oldTs = oldData.msg.ts;
                    oldDateString = getDateFormat(oldTs);
                }
            }

            long ts = data.msg.ts;
            String dateString = getDateFormat(ts);
            if (oldDateString == null || !oldDateString.equals(dateString)) {
                TextView txt_date = (TextView) ListViewUtils.getView(v, R.id.txt_date);
                txt_date.setText(dateString);

                rl_date.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // One layout serves every message kind; bindView switches sections by visibility instead
        // of using separate view types.
        View view = this.mInflater.inflate(R.layout.cell_chat_item, parent, false);
        return view;
    }

    @Override
    public ChatData getItem(int position) {
        Cursor cursor = (Cursor) super.getItem(position);
        return getItem(cursor);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void setListener(OnChatListListener listener) {
        this.mListener = listener;
    }

    /**
     * Copies the cursor's current row into a new ChatModel, decrypts it in place through the chat
     * DAO, then converts it. This runs on every bind and every previous-row lookup, so scrolling
     * decrypts each row again.
     */
    public ChatData getItem(Cursor cursor) {
        ChatModel model = new ChatModel();
        model.setCursor(cursor);

        ChatDAO dao = this.mDB.getChatDAO();
        dao.doDecrypt(model);

        return model.toData();
    }

    /**
     * Requeries the room's messages and swaps them in. swapCursor hands back the prior cursor
     * without closing it, so the close here releases it, and the notify asks the list to rebind.
     */
    public void refresh() {
        ChatDAO dao = this.mDB.getChatDAO();
        Cursor oldCursor = swapCursor(dao.getListCursor(this.mRoom.room_id));
        if (oldCursor != null) {
            oldCursor.close();
        }

        notifyDataSetChanged();
    }

    /**
     * Returns true only when something was drawn. A payload without a type returns false after the
     * localized-text step has already run.
     */
    private boolean processSystemMessage(View v, ChatData data) {
        boolean isShowMessage = false;
        String sysType = null;
        JSONObject systemMsg = data.msg.system_msg;

        // getString throws when type is absent, which leaves sysType null and ends the method at
        // the null check below.
        try {
            sysType = systemMsg.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Localized text for the user's language, if present
        try {
            String multiText = null;
            if (systemMsg.has("texts")) {
                JSONObject multiTexts = systemMsg.getJSONObject("texts");
                // getString throws when the texts object lacks this language, and the empty catch
                // keeps the original body. A match overwrites data.msg.msg on the shared object,
                // so the file, text and sending branches below and the delayed task all see the
                // localized text; e.g. {"en":"Hi"} with language en makes the body Hi.
                multiText = multiTexts.getString(this.mLanguage);
            }

            if (!TextUtils.isEmpty(multiText)) {
                data.msg.msg = multiText;
            }
        } catch (Exception e) {

        }

        if (sysType == null) {
            return false;
        }

        // Upload and aborted-upload notices both render the same file card, whose state comes from
        // stored file records rather than from the type. A missing msg object leaves fileMsg null,
        // and processFileMessage then returns false with the card hidden.
        if ("upload_p2p_file".equals(sysType) || "abort_upload_p2p_file".equals(sysType)) {
            JSONObject fileMsg = null;

            try {
                fileMsg = systemMsg.getJSONObject("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            isShowMessage = processFileMessage(v, data, fileMsg);
        } else if ("invite_1to1_chat_room".equals(sysType)) {
            JSONObject textJson = new JSONObject();
            try {
                textJson.put("text", data.msg.msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            isShowMessage = processTextMesage(v, data, textJson);
        } else if ("push".equals(sysType)) {
            isShowMessage = processPushMesage(v, data, systemMsg);
        } else {
            // Presence notices are dropped outside group rooms, and inside group rooms when the
            // own chatter is the one entering, leaving or staying. Each of these early returns
            // leaves the system section hidden.
            if ("enter_chat_room".equals(sysType)
                    || "leave_chat_room".equals(sysType)
                    || "stay_chat_room".equals(sysType)) {
                if (!this.mIsGroup) {
                    return isShowMessage;
                }

                // Requires a non-null mRoom.chatter_id; the message's chatter_id may be null,
                // which just counts as not own.
                boolean isMyChat = this.mRoom.chatter_id.equalsIgnoreCase(data.msg.chatter_id);

                if (isMyChat) {
                    return isShowMessage;
                }
            } else if ("accept_chat_room".equals(sysType)) {
                // Acceptance notices are dropped only for the own chatter's acceptance, in any
                // room type.
                boolean isMyChat = this.mRoom.chatter_id.equalsIgnoreCase(data.msg.chatter_id);

                if (isMyChat) {
                    return isShowMessage;
                }
            }

            View rl_system = ListViewUtils.getView(v, R.id.rl_system);
            rl_system.setVisibility(View.VISIBLE);

            AnimationTextView txt_system_message = (AnimationTextView) ListViewUtils.getView(v, R.id.txt_system_message);

            TextPaint paint = txt_system_message.getPaint();

            // The text is pre-wrapped to the screen width minus 130dp, measured with the view's
            // own paint. For example, a 1080px screen where 130dp converts to 390px wraps at
            // 690px.
            int widthPixel = DeviceUtils.getDisplayWidth(mContext);
            int dpToPixel = (int) DeviceUtils.convertDpToPixel(130, mContext);
            widthPixel = widthPixel - dpToPixel;

            // Final because the delayed task for the sending state shows this wrapped text once it
            // marks the row sent.
            final String message = StringUtils.breakText(paint, data.msg.msg, widthPixel);

            // The sending state shows a label plus one trailing space, and the animated image span
            // covers exactly that space, from sending.length() to sending.length() + 1.
            if ("sending".equals(sysType)) {
                final String sending = mResource.getString(R.string.chat_room_send_text1);
                SpannableString spannable = new SpannableString(sending + " ");

                AnimationDrawable draw = (AnimationDrawable) mResource.getDrawable(R.drawable.anim_chats_sending);

                int left = (int) DeviceUtils.convertDpToPixel(7, mContext);
                int top = (int) DeviceUtils.convertDpToPixel(0, mContext);

                int right = (int) DeviceUtils.convertDpToPixel(27, mContext);
                int bottom = (int) DeviceUtils.convertDpToPixel(6, mContext);

                // setBounds takes right and bottom coordinates, so right and bottom act as a width
                // of 27dp and a height of 6dp, offset 7dp from the left.
                draw.setBounds(left, top, left + right, top + bottom);
                spannable.setSpan(new ImageSpan(draw, ImageSpan.ALIGN_BASELINE), sending.length(), sending.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                txt_system_message.setText(spannable);

                long delayApplyMessageTime = 0;
                long delayNewMessageTime = 0;

                // An empty or new room status waits 1200ms before marking the row sent, then a
                // further 300ms before refreshing. Any other status uses 0, which still runs the
                // task on a later pass of the main thread's message loop, after this bind returns.
                if (TextUtils.isEmpty(this.mRoom.room_status) || "new".equals(this.mRoom.room_status)) {
                    delayApplyMessageTime = 1200;
                    delayNewMessageTime = 300;
                }

                final long finNewMessageTime = delayNewMessageTime;
                rl_system.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Mark the message as sent and add the follow-up message once
                        JSONObject newSystemJSON = new JSONObject();

                        try {
                            newSystemJSON.put("type", "sent");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Saving the row with type sent means later binds take the plain branch,
                        // so the animation and this task only recur while the stored type is still
                        // sending.
                        data.msg.system_msg = newSystemJSON;

                        ChatDAO chatDAO = mDB.getChatDAO();

                        ChatModel model = new ChatModel(data);
                        chatDAO.update(model);

                        txt_system_message.setText(message);
                        // data now holds the sent type and the send_text3 body, and the follow-up
                        // row below is built from it, so it inherits both.
                        data.msg.msg = mResource.getString(R.string.chat_room_send_text3);

                        ChatModel addModel = new ChatModel(data);
                        // The follow-up shares the sent row's msg_index and takes the next
                        // sub_index, e.g. sub_index 0 gives 1.
                        addModel.sub_index = model.sub_index + 1;

                        // The existence check on room, msg_index and sub_index stops repeated
                        // binds of the same row from inserting the follow-up twice. Only an actual
                        // insert schedules the refresh that brings the new row into the list.
                        if (chatDAO.get(addModel.roomId, addModel.msg_index, addModel.sub_index) == null) {
                            chatDAO.insert(addModel);

                            rl_system.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            }, finNewMessageTime);
                        }
                    }
                }, delayApplyMessageTime);
            } else {
                // Every system type other than sending shows the wrapped text as it is.
                txt_system_message.setText(message);
            }

            isShowMessage = true;
        }

        return isShowMessage;
    }

    /**
     * Draws the file card from the notice's msg object. Own files show the upload overlay, driven
     * by the file peer manager's record, peer count and speed. Others show the download overlay,
     * driven by the stored download status and byte counts. isOverTime hides the countdown and
     * stops the timer animation, and isThumbnailOver skips loading the thumbnail. Returns false
     * only when fileMsg is null.
     */
    private boolean processFileMessage(View v, final ChatData data, JSONObject fileMsg) {
        boolean isShowMessage = false;

        if (fileMsg == null) {
            return isShowMessage;
        }

        final FileData file = new FileData();
        // The FileData fields read below are file_name, file_size, start_time, peer_id and
        // thumbnail_image_url.
        ReflectionUtils.jsonToObject(file, fileMsg.toString());

        View rl_file = ListViewUtils.getView(v, R.id.rl_file);
        rl_file.setVisibility(View.VISIBLE);

        boolean isMyChat = this.mRoom.chatter_id.equalsIgnoreCase(data.msg.chatter_id);

        ImageView img_file_profile = (ImageView) ListViewUtils.getView(v, R.id.img_file_profile);
        TextView txt_file_nickname = (TextView) ListViewUtils.getView(v, R.id.txt_file_nickname);
        View rl_file_container = ListViewUtils.getView(v, R.id.rl_file_container);

        boolean isShowProfile = updateProfile(isMyChat, data, img_file_profile, txt_file_nickname, rl_file_container);
        updateProfileView(isShowProfile, isMyChat, img_file_profile, txt_file_nickname, rl_file_container);

        ImageView img_file = (ImageView) ListViewUtils.getView(v, R.id.img_file);

        // The card is half the screen width at a 4:3 shape; a 1080px wide screen gives 540 by 405.
        int width = DeviceUtils.getDisplayWidth(this.mContext);
        int imageWidth = (int) (width * 0.5f);
        int imageHeight = (int) (imageWidth * 0.75f);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(imageWidth, imageHeight);

        TextView txt_file_time = (TextView) ListViewUtils.getView(v, R.id.txt_file_time);
        Spanned timeSpanned = getTimeFormat(data.msg.ts);
        txt_file_time.setText(timeSpanned);

        View ll_file_time = ListViewUtils.getView(v, R.id.ll_file_time);
        View ll_file_remaining = ListViewUtils.getView(v, R.id.ll_file_remaining);

        RelativeLayout.LayoutParams timeLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams timeTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams framTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Own cards sit to the right of the time block with right-aligned time text; others place
        // the time block to the right of the card, left-aligned. In both cases the time block's
        // bottom lines up with the card's. New params are built on every bind, so rules from a
        // recycled row never carry over.
        if (isMyChat) {
            param.addRule(RelativeLayout.RIGHT_OF, ll_file_time.getId());
            timeTextLayout.gravity = Gravity.RIGHT;
            framTextLayout.gravity = Gravity.RIGHT;
        } else {
            timeLayout.addRule(RelativeLayout.RIGHT_OF, img_file.getId());
            timeTextLayout.gravity = Gravity.LEFT;
            framTextLayout.gravity = Gravity.LEFT;
        }

        timeLayout.addRule(RelativeLayout.ALIGN_BOTTOM, img_file.getId());

        ll_file_time.setLayoutParams(timeLayout);
        ll_file_remaining.setLayoutParams(framTextLayout);
        txt_file_time.setLayoutParams(timeTextLayout);
        img_file.setLayoutParams(param);

        ImageView img_file_timer = (ImageView) ListViewUtils.getView(v, R.id.img_file_timer);

        // countHour is compared with FILE_DEPLOY_EXPIRE inclusively, so reaching the limit exactly
        // already counts as expired.
        long countHour = TimeUtils.getUpdateTime(file.start_time);
        boolean isOverTime = false;

        // Files expire 24 hours after the upload started
        if (Constants.FILE_DEPLOY_EXPIRE <= countHour) {
            isOverTime = true;
        }

        boolean isThumbnailOver = false;

        View rl_file_upload = ListViewUtils.getView(v, R.id.rl_file_upload);
        View rl_file_download = ListViewUtils.getView(v, R.id.rl_file_download);

        if (isMyChat) {
            rl_file_upload.setVisibility(View.VISIBLE);
            rl_file_upload.setLayoutParams(param);

            rl_file_download.setVisibility(View.GONE);

            TextView txt_file_upload_name = (TextView) ListViewUtils.getView(v, R.id.txt_file_upload_name);
            txt_file_upload_name.setText(file.file_name);

            TextView txt_file_upload = (TextView) ListViewUtils.getView(v, R.id.txt_file_upload);
            txt_file_upload.setTextColor(this.mResource.getColor(R.color.white));

            // The second argument is true here and false on the download side. A null result is
            // drawn as cancelled, with a gray blank card, no click handler, no countdown and no
            // thumbnail load.
            FileModel model = this.mFilePeer.getFileFromDB(file.file_name, true);
            if (model != null) {
                model.isInvalidate = true;

                int count = this.mFilePeer.getUploadFileCount(file.file_name);

                // Elapsed time is checked before stored status. It stores deploy status 6, which
                // later binds show through the status 6 branch. Status 6 shows the timeout label
                // and status 5 the cancel label; any other status shows the peer count and current
                // speed as two lines, for example a count line above a speed line ending in /s.
                if (isOverTime) {
                    txt_file_upload.setText(mContext.getString(R.string.chat_file_status_timeout));

                    this.mDB.getFileDAO().updateDeployStatus(model.fileName, 6L);

                    isOverTime = true;
                    isThumbnailOver = true;
                } else if (model.status == 6) {
                    txt_file_upload.setText(mContext.getString(R.string.chat_file_status_timeout));

                    isOverTime = true;
                    isThumbnailOver = true;
                } else if (model.status == 5) {
                    txt_file_upload.setText(mContext.getString(R.string.chat_file_status_cancel));

                    isOverTime = true;
                    isThumbnailOver = true;
                } else {
                    long speed = this.mFilePeer.getUploadFileSpeed(model.fileName);
                    String speedString = String.format("%s/s", StringUtils.readableFileSize(speed));

                    String countString = mContext.getString(R.string.chat_file_user_count, count);
                    String speedText = mContext.getString(R.string.chat_file_upload_speed, speedString);

                    String uploadText = String.format("%s\n%s", countString, speedText);
                    txt_file_upload.setText(uploadText);
                }

                // The upload click is installed only when a record exists; the null branch clears
                // it, so a recycled card does not keep an old handler.
                rl_file_upload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onFileUploadItemClick(data, file);
                        }
                    }
                });
            } else {
                rl_file_upload.setOnClickListener(null);
                txt_file_upload.setText(this.mContext.getString(R.string.chat_file_status_cancel));

                img_file.setImageDrawable(null);
                img_file.setBackgroundColor(Color.GRAY);

                isOverTime = true;
                isThumbnailOver = true;
            }
        } else {
            rl_file_upload.setVisibility(View.GONE);

            rl_file_download.setVisibility(View.VISIBLE);
            rl_file_download.setLayoutParams(param);

            int color = this.mResource.getColor(R.color.black_70);
            rl_file_download.setBackgroundColor(color);

            TextView txt_file_download_name = (TextView) ListViewUtils.getView(v, R.id.txt_file_download_name);
            txt_file_download_name.setText(file.file_name);

            View rl_file_download_prepare = ListViewUtils.getView(v, R.id.rl_file_download_prepare);
            View rl_file_progress = ListViewUtils.getView(v, R.id.rl_file_progress);
            View rl_file_downloading = ListViewUtils.getView(v, R.id.rl_file_downloading);

            TextView txt_file_download = (TextView) ListViewUtils.getView(v, R.id.txt_file_download);

            ImageButton btn_file_pause = (ImageButton) ListViewUtils.getView(v, R.id.btn_file_pause);
            ImageButton btn_file_cancel = (ImageButton) ListViewUtils.getView(v, R.id.btn_file_cancel);

            // With no download record the status defaults to 11, so an unknown file shows the
            // download button with its size, and both byte counts stay 0.
            int status = 11;
            long readSize = 0;
            long fileSize = 0;

            FileModel model = this.mFilePeer.getFileFromDB(file.file_name, false);
            if (model != null) {
                status = model.status;
                readSize = model.downloadSize;
                fileSize = model.fileSize;
            }

            // Elapsed time overrides every stored status and stores 16, the value the next branch
            // shows as timed out. Status 15 shows cancelled, 11 offers download, 14 offers play,
            // and any other value is drawn as in progress.
            if (isOverTime) {
                rl_file_download_prepare.setVisibility(View.GONE);
                rl_file_progress.setVisibility(View.GONE);
                rl_file_downloading.setVisibility(View.GONE);

                txt_file_download.setVisibility(View.VISIBLE);
                txt_file_download.setText(mContext.getString(R.string.chat_file_status_timeout));

                this.mDB.getFileDAO().updateStatus(file.file_name, 16L);

                isOverTime = true;
                isThumbnailOver = true;
            } else if (status == 16) {
                rl_file_download_prepare.setVisibility(View.GONE);
                rl_file_progress.setVisibility(View.GONE);
                rl_file_downloading.setVisibility(View.GONE);

                txt_file_download.setVisibility(View.VISIBLE);
                txt_file_download.setText(mContext.getString(R.string.chat_file_status_timeout));

                isOverTime = true;
                isThumbnailOver = true;
            } else if (status == 15) {
                rl_file_download_prepare.setVisibility(View.GONE);
                rl_file_progress.setVisibility(View.GONE);
                rl_file_downloading.setVisibility(View.GONE);

                txt_file_download.setVisibility(View.VISIBLE);
                txt_file_download.setText(mContext.getString(R.string.chat_file_status_cancel));

                isOverTime = true;
                isThumbnailOver = true;
            } else if (status == 11) {
                rl_file_download_prepare.setVisibility(View.VISIBLE);
                rl_file_progress.setVisibility(View.GONE);
                rl_file_downloading.setVisibility(View.GONE);

                txt_file_download.setVisibility(View.GONE);

                // When the stored record is flagged as invalidated, the flag is cleared in the
                // database while the card is drawn; the same happens in the status 14 branch.
                if (model != null && model.isInvalidate == true) {
                    this.mDB.getFileDAO().updateInvalidate(model.fileName, false);
                }

                TextView txt_file_download_prepare = (TextView) ListViewUtils.getView(v, R.id.txt_file_download_prepare);

                String sizeString = StringUtils.readableFileSize(file.file_size);
                txt_file_download_prepare.setText(sizeString);
                txt_file_download_prepare.setVisibility(View.VISIBLE);

                ImageButton btn_file_download = (ImageButton) ListViewUtils.getView(v, R.id.btn_file_download);
                btn_file_download.setImageResource(R.drawable.button_chats_file_download);
                btn_file_download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onFileDownloadClick(data, file);
                        }
                    }
                });
            } else if (status == 14) {
                // The overlay was set to black_70 above for every status. This branch swaps it to
                // black_40, and the next bind of a recycled card sets black_70 again before any
                // branch runs.
                color = this.mResource.getColor(R.color.black_40);
                rl_file_download.setBackgroundColor(color);

                rl_file_download_prepare.setVisibility(View.VISIBLE);
                rl_file_progress.setVisibility(View.GONE);
                rl_file_downloading.setVisibility(View.GONE);

                txt_file_download.setVisibility(View.GONE);

                if (model != null && model.isInvalidate == true) {
                    this.mDB.getFileDAO().updateInvalidate(model.fileName, false);
                }

                TextView txt_file_download_prepare = (TextView) ListViewUtils.getView(v, R.id.txt_file_download_prepare);
                txt_file_download_prepare.setVisibility(View.GONE);

                ImageButton btn_file_download = (ImageButton) ListViewUtils.getView(v, R.id.btn_file_download);
                btn_file_download.setImageResource(R.drawable.button_chats_file_play);
                btn_file_download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onFilePlayClick(data, file);
                        }
                    }
                });
            } else {
                rl_file_download_prepare.setVisibility(View.GONE);

                rl_file_progress.setVisibility(View.VISIBLE);
                rl_file_downloading.setVisibility(View.VISIBLE);

                txt_file_download.setVisibility(View.GONE);

                // Stays true unless the status is 12, a record exists and the peer lookup for this
                // file and peer_id fails. In that case the size line reads offline instead of read
                // over total.
                boolean isPeerLive = true;

                btn_file_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onFileDownloadCancelClick(data, file);
                        }
                    }
                });

                // Status 12 offers pause and 13 offers resume. Any other in-progress status leaves
                // the pause button's image and handler untouched.
                if (status == 12) {
                    if (model != null) {
                        isPeerLive = this.mFilePeer.isExistDownloadFilePeer(file.file_name, file.peer_id);
                    }

                    btn_file_pause.setImageResource(R.drawable.button_chats_pause);
                    btn_file_pause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onFileDownloadPauseClick(data, file);
                            }
                        }
                    });
                } else if (status == 13) {
                    btn_file_pause.setImageResource(R.drawable.button_chats_retry);
                    btn_file_pause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onFileDownloadResumeClick(data, file);
                            }
                        }
                    });
                }

                TextView txt_file_downloading = (TextView) ListViewUtils.getView(v, R.id.txt_file_downloading);
                View v_file_progress = ListViewUtils.getView(v, R.id.v_file_progress);

                // Progress is readSize over fileSize as a whole percent, applied as a 0 to 1
                // horizontal scale pinned at the left edge; e.g. 3 MB of 12 MB gives 25 and scale
                // 0.25. With both sizes 0 the float quotient is NaN, and the int cast yields 0.
                int percent = (int) (((float) readSize / (float) fileSize) * 100);

                String fileSizeString;

                if (isPeerLive) {
                    fileSizeString = String.format("%s / %s", StringUtils.readableFileSize(readSize), StringUtils.readableFileSize(fileSize));
                } else {
                    fileSizeString = this.mContext.getString(R.string.chat_file_status_offline);
                }
                txt_file_downloading.setText(fileSizeString);

                float scaleX = (float) percent / (float) 100;

                v_file_progress.setPivotX(0);
                v_file_progress.setScaleX(scaleX);
            }
        }

        // The timer image's background must be an AnimationDrawable or the cast fails. Expired
        // cards stop it only if it is running. Live cards show the time remaining from start_time
        // and start it; start does nothing if the animation is already running.
        if (isOverTime) {
            ll_file_remaining.setVisibility(View.GONE);

            AnimationDrawable timerAnimation = (AnimationDrawable) img_file_timer.getBackground();

            if (timerAnimation.isRunning()) {
                timerAnimation.stop();
            }
        } else {
            TextView txt_file_remaining_time = (TextView) ListViewUtils.getView(v, R.id.txt_file_remaining_time);

            String remainingTime = TimeUtils.getFileRemainingTime(file.start_time);
            txt_file_remaining_time.setText(remainingTime);

            ll_file_remaining.setVisibility(View.VISIBLE);

            AnimationDrawable timerAnimation = (AnimationDrawable) img_file_timer.getBackground();
            timerAnimation.start();
        }

        // Thumbnails load only for cards that are still live. An empty URL clears the image, so a
        // recycled card does not show another file's thumbnail.
        if (!isThumbnailOver) {
            if (TextUtils.isEmpty(file.thumbnail_image_url)) {
                img_file.setImageDrawable(null);
            } else {
                String url = file.thumbnail_image_url;
                Glide.with(mContext).load(url).asBitmap().into(img_file);
            }
        }

        isShowMessage = true;

        return isShowMessage;
    }

    /**
     * Draws a picture message from the picture object in the body. A row sub_index above zero
     * marks a local copy, whose paths get the file scheme and whose upload state comes from the
     * picture DAO. Returns true only for pictures that are not expired. An expired one still shows
     * its timeover overlay but gets no date header, while a remote picture whose stored record has
     * status 7 is hidden entirely.
     */
    private boolean processPictureMesage(View v, ChatData data, JSONObject textMsg) {
        boolean isShowMessage = false;

        View rl_picture = ListViewUtils.getView(v, R.id.rl_picture);
        rl_picture.setVisibility(View.VISIBLE);

        String picture = null;
        String thumbnail = null;

        BitmapUtils.SampleSize picture_sampleSize = new BitmapUtils.SampleSize();
        BitmapUtils.SampleSize thumbnail_sampleSize = new BitmapUtils.SampleSize();

        int msg_index = 0;
        int sub_index = 0;

        // picture and thumbnail are required. If either is missing, getString throws and skips
        // every key after it, so the dimensions and indexes that follow keep their zero defaults.
        try {
            JSONObject textJson = textMsg.getJSONObject("picture");

            picture = textJson.getString("picture");
            if (textJson.has("picture_width")) {
                picture_sampleSize.width = textJson.getInt("picture_width");
            }

            if (textJson.has("picture_height")) {
                picture_sampleSize.height = textJson.getInt("picture_height");
            }

            thumbnail = textJson.getString("thumbnail");
            if (textJson.has("thumbnail_width")) {
                thumbnail_sampleSize.width = textJson.getInt("thumbnail_width");
            }

            if (textJson.has("thumbnail_height")) {
                thumbnail_sampleSize.height = textJson.getInt("thumbnail_height");
            }

            if (textJson.has("msg_index")) {
                msg_index = textJson.getInt("msg_index");
            }

            if (textJson.has("sub_index")) {
                sub_index = textJson.getInt("sub_index");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean isLocalImage = false;
        if (data.sub_index > 0) {
            isLocalImage = true;
        }

        PictureDAO pictureDAO = this.mDB.getPictureDAO();

        // Only remote rows whose embedded sub_index is above zero are looked up; a stored record
        // for them with status 7 hides the whole section and returns false.
        if (isLocalImage == false && sub_index > 0) {
            PictureModel pictureModel = pictureDAO.get(this.mRoom.room_id, msg_index, sub_index);
            if (pictureModel != null) {
                if (pictureModel.status == 7) {
                    rl_picture.setVisibility(View.GONE);
                    return isShowMessage;
                }
            }
        }

        boolean isMyChat = this.mRoom.chatter_id.equalsIgnoreCase(data.msg.chatter_id);

        ImageView img_picture_profile = (ImageView) ListViewUtils.getView(v, R.id.img_picture_profile);
        TextView txt_picture_nickname = (TextView) ListViewUtils.getView(v, R.id.txt_picture_nickname);
        View rl_picture_container = ListViewUtils.getView(v, R.id.rl_picture_container);

        boolean isShowProfile = updateProfile(isMyChat, data, img_picture_profile, txt_picture_nickname, rl_picture_container);
        updateProfileView(isShowProfile, isMyChat, img_picture_profile, txt_picture_nickname, rl_picture_container);

        ImageView img_picture = (ImageView) ListViewUtils.getView(v, R.id.img_picture);

        DisplayMetrics display = DeviceUtils.getDisplaySize(this.mContext);

        int widthPixels = display.widthPixels;
        int heightPixels = display.heightPixels;

        int imageWidth = 0;
        int imageHeight = 0;

        // Without thumbnail dimensions the frame is half the width at 4:3. Otherwise, landscape
        // images use half the width, ratios from 0.5 to 1 use 40% of the width, and taller images
        // use 60% of the screen height. For example, on a 1080 by 1920 screen a 200 by 800
        // thumbnail has ratio 0.25, height 1152 and width 288, and the width is then raised to the
        // 324 minimum.
        if (thumbnail_sampleSize.width == 0 && thumbnail_sampleSize.height == 0) {
            imageWidth = (int) (widthPixels * 0.5f);
            imageHeight = (int) (imageWidth * 0.75f);
        } else {
            // If only the width is 0 the ratio is 0 and the width computes to 0. If only the
            // height is 0 the ratio is infinite, so the height computes to 0. In both cases the
            // minimums below restore a visible frame.
            float ratio = (float) thumbnail_sampleSize.width / (float) thumbnail_sampleSize.height;

            if (ratio > 1) {
                imageWidth = (int) (widthPixels * 0.5f);
                imageHeight = (int) (imageWidth / ratio);
            } else if (ratio >= 0.5) {
                imageWidth = (int) (widthPixels * 0.4f);
                imageHeight = (int) (imageWidth / ratio);
            } else {
                imageHeight = (int) (heightPixels * 0.6f);
                imageWidth = (int) (imageHeight * ratio);
            }

            int minimumWidth = (int) (widthPixels * 0.3f);
            // The height floor is derived from the screen width as well, so the smallest frame is
            // a square of 30% of the width.
            int minimumHeight = (int) (widthPixels * 0.3f);

            if (imageWidth < minimumWidth) {
                imageWidth = minimumWidth;
            }

            if (imageHeight < minimumHeight) {
                imageHeight = minimumHeight;
            }
        }

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(imageWidth, imageHeight);

        TextView txt_picture_time = (TextView) ListViewUtils.getView(v, R.id.txt_picture_time);
        Spanned timeSpanned = getTimeFormat(data.msg.ts);
        txt_picture_time.setText(timeSpanned);

        View ll_picture_time = ListViewUtils.getView(v, R.id.ll_picture_time);

        View ll_picture_remaining = ListViewUtils.getView(v, R.id.ll_picture_remaining);
        RelativeLayout.LayoutParams timeLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams timeTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams framTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (isMyChat) {
            param.addRule(RelativeLayout.RIGHT_OF, ll_picture_time.getId());
            timeTextLayout.gravity = Gravity.RIGHT;
            framTextLayout.gravity = Gravity.RIGHT;
        } else {
            timeLayout.addRule(RelativeLayout.RIGHT_OF, img_picture.getId());
            timeTextLayout.gravity = Gravity.LEFT;
            framTextLayout.gravity = Gravity.LEFT;
        }

        timeLayout.addRule(RelativeLayout.ALIGN_BOTTOM, img_picture.getId());

        ll_picture_time.setLayoutParams(timeLayout);
        ll_picture_remaining.setLayoutParams(framTextLayout);
        txt_picture_time.setLayoutParams(timeTextLayout);
        img_picture.setLayoutParams(param);

        if (isLocalImage) {
            picture = String.format("file://%s", picture);
            thumbnail = String.format("file://%s", thumbnail);
        }

        View rl_picture_timeover = ListViewUtils.getView(v, R.id.rl_picture_timeover);

        ImageView img_picture_timer = (ImageView) ListViewUtils.getView(v, R.id.img_picture_timer);

        // Picture age counts from the message timestamp, unlike file cards, which count from
        // start_time. The check against CHATS_PICTURE_EXPIRE is inclusive.
        long countHour = TimeUtils.getUpdateTime(data.msg.ts);
        // Pictures expire 24 hours after being sent
        if (Constants.CHATS_PICTURE_EXPIRE <= countHour) {
            AnimationDrawable timerAnimation = (AnimationDrawable) img_picture_timer.getBackground();
            if (timerAnimation.isRunning()) {
                timerAnimation.stop();
            }

            rl_picture_timeover.setLayoutParams(param);
            rl_picture_timeover.setVisibility(View.VISIBLE);
            ll_picture_remaining.setVisibility(View.GONE);
        } else {
            rl_picture_timeover.setVisibility(View.GONE);
            ll_picture_remaining.setVisibility(View.VISIBLE);

            TextView txt_picture_remaining_time = (TextView) ListViewUtils.getView(v, R.id.txt_picture_remaining_time);

            String remainingTime = TimeUtils.getPictureRemainingTime(data.msg.ts);
            txt_picture_remaining_time.setText(remainingTime);

            AnimationDrawable timerAnimation = (AnimationDrawable) img_picture_timer.getBackground();
            timerAnimation.start();

            if (thumbnail != null) {
                // The override makes Glide decode the thumbnail at exactly the frame size set in
                // the layout params above.
                Glide.with(mContext).load(thumbnail).asBitmap().override(imageWidth, imageHeight).into(img_picture);
            }

            View rl_picture_progress = ListViewUtils.getView(v, R.id.rl_picture_progress);
            View rl_picture_progress_overay = ListViewUtils.getView(v, R.id.rl_picture_progress_overay);
            View v_picture_progress = ListViewUtils.getView(v, R.id.v_picture_progress);

            TextView txt_picture_percent = (TextView) ListViewUtils.getView(v, R.id.txt_picture_percent);

            // The progress and retry overlays are hidden first because the view is recycled; only
            // a local picture's stored status turns one back on.
            rl_picture_progress_overay.setVisibility(View.GONE);
            rl_picture_progress.setVisibility(View.GONE);

            ImageButton btn_picture_retry = (ImageButton) ListViewUtils.getView(v, R.id.btn_picture_retry);
            View rl_picture_retry = ListViewUtils.getView(v, R.id.rl_picture_retry);
            rl_picture_retry.setVisibility(View.GONE);

            if (isLocalImage) {
                PictureModel pictureModel = pictureDAO.get(this.mRoom.room_id, data.msg_index, data.sub_index);
                if (pictureModel != null) {
                    // Status below 2 shows upload progress, e.g. percent 40 gives the label 40%
                    // and a bar scaled to 0.4. Status 3 shows a retry button over the frame, and
                    // status 7 switches the click path to the record's picture. The progress and
                    // retry states also hide the countdown.
                    if (pictureModel.status < 2) {
                        txt_picture_percent.setText(pictureModel.percent + "%");

                        float scaleX = (float) (pictureModel.percent) / (float) 100;

                        v_picture_progress.setPivotX(0);
                        v_picture_progress.setScaleX(scaleX);

                        rl_picture_progress_overay.setVisibility(View.VISIBLE);
                        rl_picture_progress.setVisibility(View.VISIBLE);

                        ll_picture_remaining.setVisibility(View.GONE);
                    } else if (pictureModel.status == 3) {
                        rl_picture_retry.setVisibility(View.VISIBLE);
                        rl_picture_retry.setLayoutParams(param);

                        btn_picture_retry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mListener != null) {
                                    mListener.onImageRetryClick(data);
                                }
                            }
                        });

                        ll_picture_remaining.setVisibility(View.GONE);
                    } else if (pictureModel.status == 7) {
                        picture = pictureModel.picture;
                    }
                }
            }

            // Captures the full picture path rather than the thumbnail, after any status 7
            // replacement above.
            final String clickPath = picture;
            img_picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onImageItemClick(data, clickPath);
                    }
                }
            });

            isShowMessage = true;
        }

        return isShowMessage;
    }

    /**
     * Draws a bubble with the text and optional color from textMsg, aligned by sender, and always
     * returns true.
     */
    private boolean processTextMesage(View v, ChatData data, JSONObject textMsg) {
        boolean isShowMessage = false;

        View rl_text = ListViewUtils.getView(v, R.id.rl_text);
        rl_text.setVisibility(View.VISIBLE);

        String text = null;
        String color = null;

        try {
            // A missing text key throws before color is read, so the bubble shows empty text with
            // the default color for its side.
            text = textMsg.getString("text");

            if (textMsg.has("color")) {
                color = textMsg.getString("color");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean isMyChat = this.mRoom.chatter_id.equalsIgnoreCase(data.msg.chatter_id);

        ImageView img_text_profile = (ImageView) ListViewUtils.getView(v, R.id.img_text_profile);
        TextView txt_text_nickname = (TextView) ListViewUtils.getView(v, R.id.txt_text_nickname);
        LinearLayout ll_text_container = (LinearLayout) ListViewUtils.getView(v, R.id.ll_text_container);

        boolean isShowProfile = updateProfile(isMyChat, data, img_text_profile, txt_text_nickname, ll_text_container);
        updateProfileView(isShowProfile, isMyChat, img_text_profile, txt_text_nickname, ll_text_container);

        TextView txt_text_time = (TextView) ListViewUtils.getView(v, R.id.txt_text_time);
        Spanned timeSpanned = getTimeFormat(data.msg.ts);
        txt_text_time.setText(timeSpanned);

        // The time label is moved inside the container on each bind. Index 0 puts it before the
        // bubble for own rows and index 1 after it for others. Removing it first is needed because
        // adding a view that already has a parent throws.
        ll_text_container.removeView(txt_text_time);
        if (isMyChat) {
            ll_text_container.addView(txt_text_time, 0);
        } else {
            ll_text_container.addView(txt_text_time, 1);
        }

        TextView txt_text_message = (TextView) ListViewUtils.getView(v, R.id.txt_text_message);

        int bubbleResource;
        if (isMyChat) {
            bubbleResource = R.drawable.bubble_chats_right;
        } else {
            bubbleResource = R.drawable.bubble_chats_left;
        }

        txt_text_message.setBackgroundResource(bubbleResource);

        int bgColor;
        if (TextUtils.isEmpty(color)) {
            if (isMyChat) {
                bgColor = ColorPickerView.getDefaultColor();
            } else {
                bgColor = ColorPickerView.getFriendDefaultColor();
            }
        } else {
            // The "color" value must be a form Color.parseColor accepts, such as #RRGGBB or
            // #AARRGGBB. Anything else falls back to the default color.
            try {
                bgColor = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                bgColor = isMyChat ? ColorPickerView.getDefaultColor() : ColorPickerView.getFriendDefaultColor();
            }
        }

        // The text and link colors are both taken from getTextColor for the chosen background, so
        // links match the body text.
        int textColor = ColorPickerView.getTextColor(bgColor);

        // SRC_ATOP tints only the bubble drawable's opaque pixels, so the bubble shape and its
        // tail stay while the color changes.
        txt_text_message.getBackground().setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);
        txt_text_message.setTextColor(textColor);
        txt_text_message.setLinkTextColor(textColor);
        txt_text_message.setText(text);

        txt_text_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTextItemClick(data);
                }
            }
        });

        txt_text_message.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onTextItemLongClick(data);
                }

                // Returning true consumes the long press, so the plain click handler does not also
                // fire.
                return true;
            }
        });

        isShowMessage = true;

        return isShowMessage;
    }

    /**
     * Draws a notice bubble attributed to a section chosen by push_data.t, always on the left with
     * a profile. Returns false only when the body is empty.
     */
    private boolean processPushMesage(View v, final ChatData data, JSONObject pushMsg) {
        boolean isShowMessage = false;

        String msg = data.msg.msg;
        if (TextUtils.isEmpty(msg)) {
            return isShowMessage;
        }

        String text;

        String type = null;

        try {
            // A missing push_data object throws here and leaves type null, which falls into the
            // plain-notice branch below.
            JSONObject pushJson = pushMsg.getJSONObject("push_data");

            if (pushJson.has("t")) {
                type = pushJson.getString("t");
            }

            if (pushJson.has("r")) {
                pushJson.getString("r");
            }

            if (pushJson.has("id")) {
                pushJson.getString("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        text = msg;

        View rl_text = ListViewUtils.getView(v, R.id.rl_text);
        rl_text.setVisibility(View.VISIBLE);

        ImageView img_text_profile = (ImageView) ListViewUtils.getView(v, R.id.img_text_profile);
        TextView txt_text_nickname = (TextView) ListViewUtils.getView(v, R.id.txt_text_nickname);
        LinearLayout ll_text_container = (LinearLayout) ListViewUtils.getView(v, R.id.ll_text_container);

        updateProfileView(true, false, img_text_profile, txt_text_nickname, ll_text_container);

        int profileId = R.drawable.thum_list_s;
        String nickname = mContext.getString(R.string.chat_room_system_name);

        boolean isPush = true;

        // The t value picks the avatar and sender label. Values in the first group match ignoring
        // case, while ig, dn and the bbs_ values must match exactly. Anything else, including a
        // null type, keeps the system avatar and name and is drawn as a plain notice.
        if ("an".equalsIgnoreCase(type)
                || "sc".equalsIgnoreCase(type)
                || "ac".equalsIgnoreCase(type)
                || "ag".equalsIgnoreCase(type)
                || "ss".equalsIgnoreCase(type)
                || "awe".equalsIgnoreCase(type)
                || "awes".equalsIgnoreCase(type)
                || "awr".equalsIgnoreCase(type)
                || "awrs".equalsIgnoreCase(type)
                || "dre".equalsIgnoreCase(type)
                || "drr".equalsIgnoreCase(type)
                || "bc".equalsIgnoreCase(type)
                || "blc".equalsIgnoreCase(type)
                || "l".equalsIgnoreCase(type)) {
            profileId = R.drawable.chats_push_chat_icon;
            nickname = mContext.getString(R.string.main_menu_chats);
        } else if ("ig".equals(type)) {
            profileId = R.drawable.chats_push_vote_icon;
            nickname = mContext.getString(R.string.main_menu_vote);
        } else if ("dn".equals(type)) {
            profileId = R.drawable.chats_push_discover_icon;
            nickname = mContext.getString(R.string.chat_discover_title);
        } else if ("bbs_acc".equals(type)
                || "bbs_acl".equals(type)
                || "bbs_r".equals(type)
                || "bbs_rr".equals(type)
                || "bbs_p".equals(type)) {
            profileId = R.drawable.chats_push_board_icon;
            nickname = mContext.getString(R.string.main_menu_advice);
        } else {
            isPush = false;
        }

        img_text_profile.setImageResource(profileId);
        txt_text_nickname.setText(nickname);

        TextView txt_text_time = (TextView) ListViewUtils.getView(v, R.id.txt_text_time);
        Spanned timeSpanned = getTimeFormat(data.msg.ts);
        txt_text_time.setText(timeSpanned);

        ll_text_container.removeView(txt_text_time);
        ll_text_container.addView(txt_text_time, 1);

        TextView txt_text_message = (TextView) ListViewUtils.getView(v, R.id.txt_text_message);

        // Recognized pushes get no autolinking and a click that passes the whole system message to
        // onPushItemClick. Plain notices autolink their text and clear any click handler left on
        // the recycled view.
        if (isPush == true) {
            txt_text_message.setAutoLinkMask(0);
        } else {
            txt_text_message.setAutoLinkMask(3);
        }

        int bubbleResource;
        if (isPush) {
            bubbleResource = R.drawable.button_chats_push_bubble;
        } else {
            bubbleResource = R.drawable.chats_push_bubble_n;
        }

        txt_text_message.setBackgroundResource(bubbleResource);

        int textColor;
        if (isPush) {
            textColor = Color.parseColor("#FF5188b7");
        } else {
            textColor = Color.BLACK;
        }

        txt_text_message.setTextColor(textColor);
        txt_text_message.setLinkTextColor(textColor);

        // Non-breaking spaces keep words from being wrapped apart
        String pushText = text.replaceAll(" ", "\u00A0");

        txt_text_message.setText(pushText);

        if (isPush) {
            txt_text_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onPushItemClick(data, pushMsg);
                    }
                }
            });
        } else {
            txt_text_message.setOnClickListener(null);
        }

        // The long press is forwarded to onTextItemLongClick for both recognized and plain
        // notices.
        txt_text_message.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onTextItemLongClick(data);
                }

                return true;
            }
        });

        isShowMessage = true;

        return isShowMessage;
    }

    /**
     * ts is in seconds and is multiplied by 1000 for SimpleDateFormat. The pattern comes from a
     * string resource and the formatted output is parsed as HTML, so the pattern may carry markup
     * such as line breaks.
     */
    private Spanned getTimeFormat(long ts) {
        String formatString = mContext.getString(R.string.chat_room_time_format);
        SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.getDefault());

        String format = formatter.format(ts * 1000);
        return Html.fromHtml(format);
    }

    /**
     * Produces the day key that bindView compares between neighboring rows, in the default time
     * zone and locale. The multiplication is done in long arithmetic.
     */
    private String getDateFormat(long ts) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        String dateString = formatter.format(ts * 1000);

        return dateString;
    }

    /**
     * Picks the name, avatar and visibility for a message header and returns whether the profile
     * is shown. In room type 1 with is_inviter 1, own rows are labeled anonymous with no picture
     * and others take invitee_call_name. Without is_inviter, own rows hide the profile and others
     * take inviter_call_name with no picture. Room type 0 labels own rows anonymous and fills an
     * empty sender name with the system name; any other type keeps the message's own name and
     * picture.
     */
    private boolean updateProfile(boolean isMyChat, ChatData data, ImageView imageView, TextView textView, View containerView) {
        String nickName = data.msg.disp_name;
        String profileUrl = data.msg.profile_image;

        String anonymous = mContext.getString(R.string.chat_room_anon_name);

        boolean isShowProfile = true;

        boolean isOneToOneFriends = false;
        if (this.mRoom.is_inviter == 1) {
            isOneToOneFriends = true;
        }

        if (this.mRoom.room_type == 1) {
            if (isOneToOneFriends) {
                if (isMyChat) {
                    nickName = anonymous;
                    profileUrl = "";
                } else {
                    nickName = this.mRoom.invitee_call_name;
                }
            } else {
                if (isMyChat) {
                    isShowProfile = false;
                } else {
                    nickName = this.mRoom.inviter_call_name;
                    profileUrl = "";
                }
            }
        } else if (this.mRoom.room_type == 0) {
            if (isMyChat) {
                nickName = anonymous;
            } else {
                if (TextUtils.isEmpty(nickName)) {
                    nickName = mContext.getString(R.string.chat_room_system_name);
                }
            }
        }

        if (isShowProfile) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(nickName);

            imageView.setVisibility(View.VISIBLE);

            // Own rows use the my avatar in every room type. Others get the system avatar in type
            // 0, the know avatar in type 1 with is_inviter, and the anon avatar otherwise. Any
            // profile URL loads over this placeholder.
            int profileId = R.drawable.thum_list_anon;

            if (isMyChat) {
                profileId = R.drawable.thum_list_my;
            } else {
                if (this.mRoom.room_type == 0) {
                    profileId = R.drawable.thum_list_s;
                } else {
                    if (this.mRoom.room_type == 1) {
                        if (isOneToOneFriends) {
                            profileId = R.drawable.thum_list_know;
                        }
                    }
                }
            }

            // Clearing cancels any Glide load still bound to this recycled view, so a late image
            // for an earlier row cannot replace the placeholder or the new picture.
            Glide.clear(imageView);
            imageView.setImageResource(profileId);

            if (!TextUtils.isEmpty(profileUrl)) {
                Glide.with(mContext).load(profileUrl).into(imageView);
            }
        } else {
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
        }

        return isShowProfile;
    }

    /**
     * Builds fresh RelativeLayout params for the avatar, nickname and bubble container on every
     * bind. The avatar is a 33dp square, the nickname sits 7dp from it, and the bubble gets a 3dp
     * top margin and a 3dp side margin. Own rows mirror everything to the right. When the profile
     * is hidden, the bubble attaches to the parent edge instead of to the avatar, and it is always
     * placed below the nickname.
     */
    private void updateProfileView(boolean isShowProfile, boolean isMyChat, ImageView img_profile, TextView txt_nickname, View rl_text_container) {
        int profileSize = (int) DeviceUtils.convertDpToPixel(33, this.mContext);
        int nicknameMargin = (int) DeviceUtils.convertDpToPixel(7, this.mContext);
        int nicknameTopMargin = (int) DeviceUtils.convertDpToPixel(3, this.mContext);
        int bubbleMargin = (int) DeviceUtils.convertDpToPixel(3, this.mContext);

        RelativeLayout.LayoutParams profileLayout = new RelativeLayout.LayoutParams(profileSize, profileSize);
        RelativeLayout.LayoutParams nicknameLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams bubbleLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (isMyChat) {
            profileLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            nicknameLayout.addRule(RelativeLayout.LEFT_OF, img_profile.getId());
            nicknameLayout.setMargins(0, 0, nicknameMargin, 0);

            if (isShowProfile) {
                bubbleLayout.addRule(RelativeLayout.LEFT_OF, img_profile.getId());
                bubbleLayout.setMargins(0, nicknameTopMargin, bubbleMargin, 0);
            } else {
                bubbleLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                bubbleLayout.setMargins(0, nicknameTopMargin, 0, 0);
            }
        } else {
            profileLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            nicknameLayout.addRule(RelativeLayout.RIGHT_OF, img_profile.getId());
            nicknameLayout.setMargins(nicknameMargin, 0, 0, 0);

            if (isShowProfile) {
                bubbleLayout.addRule(RelativeLayout.RIGHT_OF, img_profile.getId());
                bubbleLayout.setMargins(bubbleMargin, nicknameTopMargin, 0, 0);
            } else {
                bubbleLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                bubbleLayout.setMargins(0, nicknameTopMargin, 0, 0);
            }
        }

        img_profile.setLayoutParams(profileLayout);
        txt_nickname.setLayoutParams(nicknameLayout);

        bubbleLayout.addRule(RelativeLayout.BELOW, txt_nickname.getId());
        rl_text_container.setLayoutParams(bubbleLayout);
    }
}
