/*
 * Lets the user pick a category for an advice post, then publishes it; the post's text, image
 * paths and two settings arrive as intent extras. Tapping a list item stores the category code and
 * enables the header complete button. Pressing complete shows the loading popup and uploads the
 * images one at a time, and each finished upload starts the next. When no images remain, a
 * BBS_POST_REQ is sent with the text and upload results as JSON. The BBS_POST_ACK reply arrives
 * through onMessageReceive, which hides loading and, on success, notifies AdviceView and closes
 * activities through the stack manager.
 */
package com.calnotro.mobile.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.AdviceWriteResult;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.PreferencesStaticUtil;
import com.calnotro.mobile.db.model.PictureModel;
import com.calnotro.mobile.nets.tcp.PictureClient;
import com.calnotro.mobile.nets.tcp.message.BBS_POST_ACK;
import com.calnotro.mobile.nets.tcp.message.BBS_POST_REQ;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.ui.adapter.AdviceSelectListAdapter;
import com.calnotro.mobile.ui.data.AdviceImageData;
import com.calnotro.mobile.ui.data.AdviceProfileItemData;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;
import com.calnotro.mobile.ui.view.AdviceView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceWriteCategoryActivity extends BaseActivity {

    /**
     * Preference key for the time, in milliseconds since the epoch, of the last sent post in the
     * "anonymity" category.
     */
    public static final String PREF_ANONOMOUS_WRITTEN_TIME_KEY = "anonomous_written_time_key";

    ListView lst_select;
    Button btn_header_right;

    private AdviceSelectListAdapter mAdapter;

    /**
     * Code of the chosen category. It stays null until a list item is tapped, and the complete
     * button is disabled while it is empty.
     */
    private String mCategory;

    private String mText;
    private List<String> mImageList;
    /**
     * Image and thumbnail pairs from finished uploads, in upload order; reqeustBbsPost turns them
     * into the JSON images array.
     */
    private List<AdviceImageData> mUploadList;

    /**
     * Both settings are copied unchanged from the extras into the request's friend_push_on and
     * deny_chat fields.
     */
    private int mFriendPushOn;
    private int mDenyChat;

    private List<AdviceProfileItemData> mSelectList;
    private ResourceTypeHelper mTypeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class set mIsRestart, the layout, extras, views and listeners below are
        // not set up at all.
        if (!mIsRestart) {
            setContentView(R.layout.activity_advice_write_category);

            // A missing int extra reads as 0 and a missing string extra reads as null.
            Bundle extras = getIntent().getExtras();
            mText = extras.getString("text");
            mImageList = extras.getStringArrayList("imageList");
            mFriendPushOn = extras.getInt("friend_push_on");
            mDenyChat = extras.getInt("deny_chat");
            // Starts empty and is only appended to, so results from a failed attempt carry over to
            // the next press of complete.
            mUploadList = new ArrayList<AdviceImageData>();

            mTypeHelper = ResourceTypeHelper.getInstance();

            // initCommonView must run before the list is built because it assigns
            // btn_header_right, which updateValidation enables or disables.
            initCommonView();
            initListView();
        }
    }

    private void initCommonView() {
        findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);

        TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
        txt_title.setText(getString(R.string.board_write_category_title));

        btn_header_right = (Button) findViewById(R.id.btn_header_right);
        btn_header_right.setText(getString(R.string.board_write_category_button_complete));
        btn_header_right.setOnClickListener(mClickListener);

        // No category is chosen yet at this point, so the complete button starts disabled.
        updateValidation();
    }

    private void initListView() {
        // Data
        mSelectList = mTypeHelper.getCategoryList(true);
        // Adapter
        lst_select = (ListView) findViewById(R.id.lst_select);
        // The adapter is built over mSelectList, so getItem(position) in onItemClick returns the
        // tapped category entry.
        mAdapter = new AdviceSelectListAdapter(getBaseContext(), mSelectList);
        lst_select.setAdapter(mAdapter);
        lst_select.setOnItemClickListener(mItemClickListener);
    }

    private void doBack() {
        finish();
    }

    /**
     * The loading popup stays up until an upload error or the BBS_POST_ACK hides it.
     */
    private void doDone() {
        showLoading();
        // Results from an earlier attempt are kept; mImageList holds only images not yet uploaded.

        uploadPicture();
    }

    /**
     * Returns true only when a category is set (null or "" gives false) and mirrors that result in
     * the complete button's enabled state.
     */
    private boolean updateValidation() {
        // Validation
        boolean isValidation = true;
        if (TextUtils.isEmpty(mCategory)) {
            isValidation = false;
        }
        // View
        btn_header_right.setEnabled(isValidation);

        return isValidation;
    }

    /**
     * 이미지 업로드
     */
    private void uploadPicture() {
        // Each call handles at most one image, and the upload callback calls back in here. With
        // three images this gives three uploads followed by one post request.
        int imageCount = mImageList.size();
        if (imageCount == 0) {
            reqeustBbsPost();
        } else {
            // 뒤에서 부터 하나씩 처리한다
            final String image = mImageList.remove(imageCount - 1);
            PictureModel model = new PictureModel();
            model.picture = image;
            model.percent = 0;

            // The upload completes through the listener, so nothing after this call waits for it;
            // the chain continues only from onCompleted.
            sNetwork.uploadPicture(4, Constants.ADVICE_THUMBNAIL_WIDTH, model, new PictureClient.OnPictureClientListener() {

                @Override
                public void onError(PictureModel model, String message) {
                    Debug.d(TAG, "onError = " + message);
                    // On an error the chain stops and no post is sent. The image is put back for a
                    // later attempt and the loading popup is cleared.
                    mImageList.add(image);
                    hideLoading();
                }

                @Override
                public void onProgress(PictureModel model) {
                    Debug.d(TAG, "onProgress = " + model.percent);
                }

                @Override
                public void onCompleted(PictureModel model) {
                    // Keeps the picture and thumnail values that the upload client set on the
                    // model, as the image and thumbnail entries of the post.
                    mUploadList.add(new AdviceImageData(model.picture, model.thumnail));
                    // Recursing moves on to the next remaining image, or sends the post once
                    // mImageList is empty.
                    uploadPicture();
                }
            });
        }
    }

    /**
     * Builds a body shaped like {"text": ..., "images": [{"image": ..., "thumbnail": ...}]} and
     * returns what sendWithTarget returned. That result says whether the request was sent, not
     * whether the post was stored.
     */
    private boolean reqeustBbsPost() {
        String text = mText;
        // 사진 Data
        JSONObject body = new JSONObject();
        try {
            body.put("text", text);

            JSONArray images = new JSONArray();
            for (AdviceImageData item : mUploadList) {
                JSONObject image = new JSONObject();
                image.put("image", item.image);
                image.put("thumbnail", item.thumbnail);
                images.put(image);
            }
            body.put("images", images);

        } catch (JSONException e) {
            // On a JSONException the body keeps only the fields put before the failure, and the
            // request is still sent.
            e.printStackTrace();
        }

        // Request
        String countryCode = sUser.getAdviceProfileCountry();
        // The nation code comes from the country stored in the user's advice profile.
        String nationCode = DeviceUtils.getCountryPrefix(getBaseContext(), countryCode);

        BBS_POST_REQ req = new BBS_POST_REQ();
        req.nation_code = nationCode;
        req.category = mCategory;
        req.subject = "";
        req.body2 = body.toString();

        // 설정
        req.friend_push_on = mFriendPushOn;
        req.deny_chat = mDenyChat;

        // Passes this activity's class as the target and BBS_POST_ACK as the expected reply type;
        // the reply is handled in onMessageReceive.
        boolean isSuccess = sNetwork.sendWithTarget(req, getClass(), BBS_POST_ACK.class);

        // Tracker
        EasyTracker tracker = EasyTracker.getInstance(getBaseContext());
        // The three analytics events, carrying the profile's sex, job and age, are sent only when
        // the request went out.
        if (tracker != null && isSuccess) {
            String job = sUser.getAdviceProfileJob();
            String sex = sUser.getAdviceProfileSex();
            String age = String.valueOf(sUser.getAdviceProfileAge());

            tracker.send(MapBuilder.createEvent("board", "post_sex", sex, null).build());
            tracker.send(MapBuilder.createEvent("board", "post_job", job, null).build());
            tracker.send(MapBuilder.createEvent("board", "post_age", age, null).build());
        }

        // 익명게시판"만" 경우 시간 저장
        if (isSuccess && "anonymity".equals(mCategory)) {
            PreferencesStaticUtil.putPreferences(this, PREF_ANONOMOUS_WRITTEN_TIME_KEY,
                    System.currentTimeMillis());
        }
        
        return isSuccess;
    }

    /**
     * Loading is hidden for any ACK. A failed ACK leaves this screen open with its category and
     * finished uploads kept.
     */
    private void responseBbsPost(BBS_POST_ACK res) {
        hideLoading();
        if (res.isSuccess()) {
            // The post id comes from the ACK and is sent to AdviceView with the fixed flag false.
            sMessage.send(MessageType.ADVICE_WRITE_COMPLETE, new AdviceWriteResult(res.post_id, false),
                    AdviceView.class);
            sStack.finishAll(1);
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_header_right:
                doDone();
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
            // If getItem returns null, the tap is ignored and the selection stays as it was.
            AdviceProfileItemData data = (AdviceProfileItemData) mAdapter.getItem(position);
            if (data != null) {
                // A new tap overwrites mCategory, so only one category is kept at a time.
                mCategory = data.code;
                mAdapter.setSelect(data.code);

                updateValidation();
            }
        }

    };

    @Override
    public void onMessageReceive(MessageData message) {
        // The base method handles keyboard and network messages. Its early return while paused
        // only leaves that method, so the check below still runs.
        super.onMessageReceive(message);

        if (message.type == MessageType.NETWORK_RESPONSE) {
            // The cast expects every NETWORK_RESPONSE to carry a BaseTcpResponse; only
            // BBS_POST_ACK replies are acted on here.
            BaseTcpResponse res = (BaseTcpResponse) message.data;
            if (res instanceof BBS_POST_ACK) {
                responseBbsPost((BBS_POST_ACK) res);
            }
        }
    }

}
