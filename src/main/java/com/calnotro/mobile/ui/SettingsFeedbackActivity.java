/*
 * Lets the user write a feedback message, attach up to five gallery images and send both to the
 * server. onCreate builds the header, the text field with its length and validation watcher, the
 * gallery popup and five reusable image slots. mImageList holds the chosen images and is shown
 * through updateImageView. Posting starts uploadPicture, which uploads the images one at a time
 * and then calls requestSendFeedback. The server's answer comes back through onMessageReceive,
 * which hides the loading indicator and closes the screen on success.
 */
package com.calnotro.mobile.ui;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.db.model.PictureModel;
import com.calnotro.mobile.nets.tcp.PictureClient;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.SS_SEND_FEEDBACK_ACK;
import com.calnotro.mobile.nets.tcp.message.SS_SEND_FEEDBACK_REQ;
import com.calnotro.mobile.ui.data.AdviceImageData;
import com.calnotro.mobile.ui.dialog.GalleryPopup;
import com.calnotro.mobile.ui.view.AdviceWriteImageView;
import com.calnotro.mobile.ui.view.ImageGalleryView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFeedbackActivity extends BaseActivity {

    /**
     * Caps mImageList and sets how many image slots initImageView creates. updateImageView walks
     * exactly this many children of ll_image.
     */
    static final int MAX_IMAGE_COUNT = 5;
    /** **************************************************************************************
     * 멤버변수. *
     *************************************************************************************** */
    /* Ui Object */
    private GalleryPopup mGalleryPopup;

    /* Ui Management */
    private boolean mIsShowMenu;

    /* Process Management */
    private ArrayList<AdviceImageData> mImageList;
    /**
     * Filled during a post with the server-side image and thumbnail of each finished upload. Its
     * size is the index of the next image to upload.
     */
    private List<AdviceImageData> mUploadList;


    /** **************************************************************************************
     * 컨트롤 멤버변수. *
     *************************************************************************************** */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_header_left:
                    doBack();
                    break;
                case R.id.btn_header_right:
                    doPost();
                    break;
                case R.id.btn_input_gallery:
                    doInputImage();
                    break;
            }
        }
    };

    private GalleryPopup.OnGalleryPopupListener mGalleryPopupListener = new GalleryPopup.OnGalleryPopupListener() {
        @Override
        public void onImageItemClick(String picture) {
            // The gallery gives one path, so the same path is stored as both the full image and
            // the thumbnail.
            addImage(picture, picture);
        }

        @Override
        public void onVideoItemClick(String picture, Bitmap thumbnail) {
        }

        @Override
        public void onFriendNotiSettingItemClick(int position, boolean isNotify) {
        }

        @Override
        public void onMusicItemClick(String music, Bitmap thumbnail) {
        }
    };

    private AdviceWriteImageView.OnAdviceWriteImageViewListener mAdviceWriteImageViewListener = new AdviceWriteImageView.OnAdviceWriteImageViewListener() {
        @Override
        public void onDeleteClick(int index) {
            // The path is read before deleteImage, because after the removal the index points at
            // the next entry.
            AdviceImageData deleteData = mImageList.get(index);
            String deleteImage = deleteData.image;
            deleteImage(index);

            // The removed path is passed back to the gallery so its selection state for that image
            // is updated.
            ImageGalleryView gallery = mGalleryPopup.getImageGalleryView();
            if(gallery!=null) {
                gallery.setImageSelected(deleteImage, true);
            }
            updateImageView();
        }

        @Override
        public void onAddClick() {
            doInputImage();
        }
    };

    /** **************************************************************************************
     * 상속관련 메소드. *
     *************************************************************************************** */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are built only when mIsRestart is false; otherwise onCreate sets up no views or
        // listeners.
        if (!mIsRestart) {
            // 기본 틀 생성.
            setContentView(R.layout.activity_settings_feedback);

            // 공통 화면 초기화
            initCommonView();

            // EditView 초기화
            initEditView();

            // GalleryPopup 초기화
            initGalleryPopup();
            
            // ImageView 초기화
            initImageView();
        }
    }

    @Override
    protected void onKeyboardChange(boolean isVisible) {
        // When the keyboard closes while the gallery popup is open, the popup is closed too so
        // that they hide together.
        if(!isVisible) {
            if(mIsShowMenu) {
                hideInput();
            }
        }
    }

    @Override
    protected void onDestroy() {

        // The popup is not part of the layout, so it is hidden here before the activity is torn
        // down.
        mGalleryPopup.hide();

        super.onDestroy();
    }

    /** **************************************************************************************
     * Ui 초기화 메소드. *
     *************************************************************************************** */
    /* View */
    View rl_root;

    /* Header */
    Button btn_header_right;

    /* EditView */
    EditText edt_message;

    /* ImageView */
    ViewGroup ll_image;
    ImageView img_image;

    /* Gallery */
    View btn_input_gallery;
    View btn_input_camera;

    private void initCommonView() {
        // Root View
        rl_root = findViewById(R.id.rl_root);

        // Header
        findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
        TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
        txt_title.setText(getString(R.string.setting_feedback_title));

        btn_header_right = (Button) findViewById(R.id.btn_header_right);
        btn_header_right.setText(getString(R.string.setting_feedback_button));
        btn_header_right.setOnClickListener(mClickListener);
    }

    private void initEditView() {
        edt_message = (EditText) findViewById(R.id.edt_message);
        edt_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text longer than the limit is cut to the first max characters and the cursor is
                // put at the end.
                int max = Constants.SETTINGS_FEEDBACK_MAX_LENHTH;
                if (s.length() > max) {
                    ToastUtils.showToast(getString(R.string.setting_feedback_error3));

                    String text = s.subSequence(0, max).toString();
                    // setText runs this watcher again, but the new length equals max, so the
                    // branch is not taken a second time.
                    edt_message.setText(text);
                    edt_message.setSelection(max, max);
                }
                updateValidation();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edt_message.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsShowMenu) {
                    hideInput();
                }
                // Returning false lets the EditText still handle the touch itself, for focus and
                // cursor placement.
                return false;
            }
        });
        // Runs once at start so the post button is disabled while the field is empty.
        updateValidation();
    }

    private void initGalleryPopup() {
        // Inflated with no parent, so it is not in the view tree; showInput shows it later over
        // rl_root.
        mGalleryPopup = (GalleryPopup) getLayoutInflater().inflate(R.layout.dialog_gallery, null);
        mGalleryPopup.setListener(mGalleryPopupListener);

        btn_input_gallery = findViewById(R.id.btn_input_gallery);
        btn_input_gallery.setOnClickListener(mClickListener);

        btn_input_camera = findViewById(R.id.btn_input_camera);
        btn_input_camera.setOnClickListener(mClickListener);
    }

    private void initImageView() {
        mImageList = new ArrayList<AdviceImageData>();
        mUploadList = new ArrayList<AdviceImageData>();

        ll_image = (ViewGroup) findViewById(R.id.ll_image);

        // Item size is (display width − 2·17dp + 4dp) / 5, capped at 150dp. Example: a 1080px
        // display at density 3 gives 1080 − 102 + 12 = 990, and 990 / 5 = 198px, which is under
        // the 450px cap, so the size stays 198.
        int padding = (int) DeviceUtils.convertDpToPixel(17, getBaseContext());
        int margin = (int) DeviceUtils.convertDpToPixel(4, getBaseContext());
        int maxSize = (int) DeviceUtils.convertDpToPixel(150, getBaseContext());
        int width = DeviceUtils.getDisplayWidth(getBaseContext());
        int containerWidth = width - (padding * 2) + (margin);
        int itemSize = containerWidth/MAX_IMAGE_COUNT;
        if(itemSize>maxSize) {
            itemSize = maxSize;
        }

        // The slots are created once here. After that only their contents change, by child index,
        // in updateImageView.
        for(int i=0;i<MAX_IMAGE_COUNT;i++) {
            AdviceWriteImageView child = (AdviceWriteImageView) getLayoutInflater().inflate(R.layout.view_advice_write_image, null);
            child.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
            child.setIndex(i);
            child.setImagePath(null, true);
            child.setListener(mAdviceWriteImageViewListener);
            ll_image.addView(child);
        }

        updateImageView();
    }

    /* Util */
    private void doBack() {
        // Hides the popup and the keyboard before finish so that neither stays on screen after the
        // activity closes.
        if (mGalleryPopup.isShown()) {
            mGalleryPopup.hide();

        }

        // Keyboard
        sKeyboard.hideKeyboard(edt_message);

        finish();
    }

    private void doPost() {
        // Validation
        String message = edt_message.getText().toString();
        // A message made only of whitespace passes updateValidation but is rejected here. The
        // field is cleared, which also disables the post button again.
        if(TextUtils.isEmpty(message.trim())) {
            edt_message.setText("");

            ToastUtils.showToast(getString(R.string.setting_feedback_error1));
        } else {
            showLoading();

            // Clearing the upload list makes uploadPicture start again from image 0 on every post,
            // including after a failed earlier attempt.
            mUploadList.clear();
            uploadPicture();
        }
    }

    /**
     * Checks only for empty text, without trimming, so whitespace still enables the button. doPost
     * does the trimmed check.
     */
    private boolean updateValidation() {
        boolean isValidation = true;

        String message = edt_message.getText().toString();
        if(TextUtils.isEmpty(message)) {
            isValidation = false;
        }
        btn_header_right.setEnabled(isValidation);

        return isValidation;
    }

    private void uploadPicture() {
        // Uploads run in order. Each onCompleted appends to mUploadList and calls this method
        // again, so the list size is the next index. Example: with 3 images it uploads indices 0,
        // 1 and 2, and on the fourth call 3 ≤ 3 sends the feedback.
        int uploadCount =  mUploadList.size();

        // With no images attached, the feedback is sent at once.
        if(mImageList.size()<=uploadCount) {
            requestSendFeedback();
        } else {
            AdviceImageData item = mImageList.get(uploadCount);
            String image = item.image;

            // Request
            PictureModel model = new PictureModel();
            model.picture = image;
            model.percent = 0;

            sNetwork.uploadPicture(4, model, new PictureClient.OnPictureClientListener() {
                @Override
                public void onError(PictureModel model, String message) {
                    Debug.d(TAG, "onError = " + message);
                    // An upload error stops the chain. Nothing is sent, the loading indicator is
                    // hidden and the user can post again.
                    hideLoading();
                }
                @Override
                public void onProgress(PictureModel model) {
                    Debug.d(TAG, "onProgress = " + model.percent);
                }
                @Override
                public void onCompleted(PictureModel model) {
                    mUploadList.add(new AdviceImageData(model.picture, model.thumnail));
                    uploadPicture();
                }
            });
        }
    }

    /**
     * Builds the device description sent as req.system. If put throws, the JSON collected so far
     * is still returned.
     */
    private JSONObject getSystenInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("os", "Android");
            json.put("sdk", Build.VERSION.SDK);
            json.put("device", Build.DEVICE);
            json.put("model", Build.MODEL);
            json.put("product", Build.PRODUCT);
            json.put("app_version" , DeviceUtils.getAppVersion(getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void addImage(String picture, String thumbnail) {
        ImageGalleryView gallery = mGalleryPopup.getImageGalleryView();
        // Acts as a toggle on the gallery's result: the true branch adds the image, and the false
        // branch removes it from mImageList.
        if(gallery.setImageSelected(picture, true)) {
            // When five images are already held, the new one is not added and a toast explains the
            // limit.
            if(mImageList.size()>=MAX_IMAGE_COUNT) {
                gallery.setImageSelected(picture, true);
                ToastUtils.showToast(getString(R.string.setting_feedback_error2));
                return;
            }

            AdviceImageData data = new AdviceImageData();
            data.image = picture;
            data.thumbnail = thumbnail;
            mImageList.add(data);
        } else {
            AdviceImageData data = new AdviceImageData();
            data.image = picture;
            // indexOf finds the entry through AdviceImageData.equals, using a probe object that
            // has only the image path set.
            int index = mImageList.indexOf(data);
            if(index==-1) {
                return;
            }
            deleteImage(index);
        }

        updateImageView();
    }

    /**
     * Rebuilds mImageList without the entry at index, so later entries move down by one. An index
     * outside the list removes nothing.
     */
    private void deleteImage(int index) {
        List<AdviceImageData> newImageList = new ArrayList<AdviceImageData>();

        int count = mImageList.size();
        for(int i = 0;i<count;i++) {
            if(i==index) {
                continue;
            }

            if(count > i) {
                AdviceImageData data = mImageList.get(i);
                newImageList.add(data);
            }
        }

        mImageList.clear();
        mImageList.addAll(newImageList);
    }

    /**
     * Maps mImageList onto the five slots. Example: with 2 images, slots 0–1 show thumbnails, slot
     * 2 is marked last (the add slot) and slots 3–4 are empty. With 5 images no slot is marked
     * last.
     */
    private void updateImageView() {
        int count = mImageList.size();
        for(int i=0;i<MAX_IMAGE_COUNT;i++) {
            AdviceWriteImageView child = (AdviceWriteImageView) ll_image.getChildAt(i);

            String imagePath = null;
            if(count>i) {
                AdviceImageData data = mImageList.get(i);
                imagePath = data.thumbnail;
            }

            child.setImagePath(imagePath, true);

            if(i==count && MAX_IMAGE_COUNT>count) {
                child.setLast(true);
            } else {
                child.setLast(false);
            }
            child.updateView();
        }
    }

    /**
     * Sets mIsShowMenu and shows the gallery at the keyboard's height. The keyboard is opened too
     * if it is not already visible.
     */
    private void showInput() {
        mIsShowMenu = true;

        // Show Gallery View
        mGalleryPopup.show(rl_root, sKeyboard.getHeight());

        // Show Keyboard
        if (!sKeyboard.isVisible()) {
            edt_message.requestFocus();
            sKeyboard.showKeyboard(edt_message);
        }
    }

    /**
     * Does nothing unless the popup was opened by showInput.
     */
    private void hideInput() {
        if (mIsShowMenu) {
            // Hide Gallery View
            mGalleryPopup.hide();
            btn_input_gallery.setSelected(false);

            // Change Status
            mIsShowMenu = false;
        }
    }

    /* Input Process */
    private void doInputImage() {
        // Marks the gallery button selected and switches the popup to its image tab before showing
        // it.
        btn_input_gallery.setSelected(true);
        mGalleryPopup.selectImageGallery();
        showInput();
    }

    /* TCP Method */
    private boolean requestSendFeedback() {
        String message = edt_message.getText().toString();

        String text = message;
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
            e.printStackTrace();
        }

        SS_SEND_FEEDBACK_REQ req = new SS_SEND_FEEDBACK_REQ();
        req.sender_email = sUser.getEmail();
        req.sender_mid = sUser.getMid();
        req.system = getSystenInfo().toString();
        req.text = body.toString();
        // The ACK is delivered later as a NETWORK_RESPONSE message to this activity class. The
        // boolean returned here is not used by uploadPicture.
        return sNetwork.sendWithTarget(req, getClass(), SS_SEND_FEEDBACK_ACK.class);
    }

    private void responseAlarmConfig(SS_SEND_FEEDBACK_ACK res) {
        hideLoading();

        // On failure the loading indicator is hidden but the screen stays open with the text kept.
        if (res.isSuccess()) {
            doBack();

            ToastUtils.showToast(getString(R.string.setting_feedback_toast));
        }
    }

    /** **************************************************************************************
     * Message Receiver. *
     *************************************************************************************** */
    @Override
    public void onMessageReceive(MessageData message) {
        super.onMessageReceive(message);

        // Only SS_SEND_FEEDBACK_ACK responses are handled here; other responses are left to the
        // base class.
        if (message.type == MessageType.NETWORK_RESPONSE) {
            BaseTcpResponse res = (BaseTcpResponse) message.data;

            if (res instanceof SS_SEND_FEEDBACK_ACK) {
                responseAlarmConfig((SS_SEND_FEEDBACK_ACK) res);
            }
        }
    }
}
