/*
 * Composes a board post from text plus up to five images, either as a new post or as an edit of an
 * item passed in the "modifyItem" extra. Text edits are length-capped and decide whether the
 * header button is enabled. Images come from a gallery popup or the camera and are kept in
 * mImageList, whose order fills five fixed thumbnail slots. A new post is handed to
 * AdviceWriteCategoryActivity with its text, image paths and two 0/1 flags. An edit first uploads
 * newly added local pictures one at a time, then sends a BBS_POST_REQ and, on a successful
 * BBS_POST_ACK, notifies AdviceView.
 */
package com.calnotro.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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
import com.calnotro.mobile.common.message.args.AdviceWriteResult;
import com.calnotro.mobile.common.utils.BitmapUtils;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.FileUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.db.model.PictureModel;
import com.calnotro.mobile.nets.tcp.PictureClient;
import com.calnotro.mobile.nets.tcp.message.BBS_POST_ACK;
import com.calnotro.mobile.nets.tcp.message.BBS_POST_REQ;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.ui.data.AdviceImageData;
import com.calnotro.mobile.ui.data.AdviceListItemData;
import com.calnotro.mobile.ui.dialog.GalleryPopup;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;
import com.calnotro.mobile.ui.view.AdviceView;
import com.calnotro.mobile.ui.view.AdviceWriteImageView;
import com.calnotro.mobile.ui.view.FriendNotiSettingView;
import com.calnotro.mobile.ui.view.ImageGalleryView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceWriteActivity extends BaseActivity {
	
	/**
	 * Caps both the number of images in mImageList and the number of thumbnail slots built in
	 * initImageView.
	 */
	static final int MAX_IMAGE_COUNT = 5; 

	View rl_root;
	Button btn_header_right;
	EditText edt_message;
	ImageView img_image;
	ViewGroup ll_image;
	View btn_input_gallery;
	View btn_input_camera;
	View btn_board_notice;
	
	View v_advice_write_guide;
	
	/**
	 * Images in slot order; slot i in ll_image shows element i, so the list must never exceed
	 * MAX_IMAGE_COUNT.
	 */
	private ArrayList<AdviceImageData> mImageList;
	private boolean mIsShowMenu;
	private GalleryPopup mGalleryPopup;
	/**
	 * Absolute path of the temp file handed to the camera; onTakePhoto falls back to it whenever
	 * the result gives no usable path.
	 */
	private String mCameraPhotoPath;
	
	/**
	 * Sent as deny_chat inverted: true becomes 0 and false becomes 1, both for new posts and
	 * edits.
	 */
	boolean mPermitAnonymousChat = true;
	boolean mUseFriendNoti = false;
	
	/**
	 * Set only by initModifyData, so it is true exactly when a modify item arrived in the extras.
	 */
	private boolean mIsModify;
	private AdviceListItemData mModifyItem;
	private String mModifyText;
	private List<String> mModifyImageList;
	/**
	 * mModifyImageList holds local paths still to upload and mModifyUploadList the server images
	 * for the body; both are rebuilt in doPost on each edit submit.
	 */
	private List<AdviceImageData> mModifyUploadList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is only built when mIsRestart is false.
		if(!mIsRestart){
			List<AdviceImageData> modifyImageList = null;
			setContentView(R.layout.activity_advice_write);
			Bundle bundle = getIntent().getExtras();
			if(bundle != null){
				mModifyItem = (AdviceListItemData)bundle.getSerializable("modifyItem");
				if(mModifyItem != null){
					// Must run before initCommonView and initEditView, since it sets mIsModify and
					// mModifyText, which choose the button label and the prefilled text.
					modifyImageList = initModifyData();
					// Bit 0x01 of status means chat is denied: status 3 gives false, status 2
					// gives true.
					mPermitAnonymousChat = (mModifyItem.status & 0x01) != 0x01;
				}
			}
			
			// initCommonView runs before initEditView because updateValidation there enables
			// btn_header_right.
			initCommonView();
			initEditView();
			initGalleryPopup();
			initImageView(modifyImageList);
			initGuideView();
		}
	}
	
	private void initCommonView(){
		rl_root = findViewById(R.id.rl_root);
		
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
		
		TextView txt_title = (TextView)findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.board_write_title));
		
		btn_header_right = (Button)findViewById(R.id.btn_header_right);
		if(mIsModify){
			btn_header_right.setText(getString(R.string.board_write_button_modify));
		} else {
			btn_header_right.setText(getString(R.string.board_write_button_post));
		}
		btn_header_right.setOnClickListener(mClickListener);
		
		findViewById(R.id.btn_write_rule).setOnClickListener(mClickListener);
	}
	
	private void initEditView(){
		edt_message = (EditText)findViewById(R.id.edt_message);
		edt_message.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text past the limit is cut back to the first max characters. The setText call
				// fires this watcher again, but the new length equals max, so it does not cut
				// again.
				int max = Constants.ADVICE_WRITE_MAX_LENHTH;
				if(s.length() > max){
					ToastUtils.showToast(getString(R.string.board_write_error4));
					String text = s.subSequence(0, max).toString();
					edt_message.setText(text);
					edt_message.setSelection(max, max);
				}
				
				updateValidation();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		edt_message.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mIsShowMenu){
					hideInput();
				}
				// Returning false lets the EditText still handle the touch, for focus and cursor
				// placement.
				return false;
			}
		});
		
		if(mIsModify && !TextUtils.isEmpty(mModifyText)){
			edt_message.setText(mModifyText);
		}
		updateValidation();
	}
	
	private void initGalleryPopup(){
		mGalleryPopup = (GalleryPopup)getLayoutInflater().inflate(R.layout.dialog_gallery, null);
		mGalleryPopup.setListener(mGalleryPopupListener);
		
		btn_input_gallery = findViewById(R.id.btn_input_gallery);
		btn_input_gallery.setOnClickListener(mClickListener);
		
		btn_input_camera = findViewById(R.id.btn_input_camera);
		btn_input_camera.setOnClickListener(mClickListener);
		
		btn_board_notice = findViewById(R.id.btn_board_notice);
		btn_board_notice.setOnClickListener(mClickListener);
	}
	
	private void initImageView(List<AdviceImageData> modifyImageList){
		mImageList = new ArrayList<AdviceImageData>();
		if(mIsModify && modifyImageList != null){
			mImageList.addAll(modifyImageList);
		}
		
		ll_image = (ViewGroup)findViewById(R.id.ll_image);
		// Slot size is the screen width less twice the padding plus one margin, split five ways
		// and capped at maxSize. For example, a 1080px display with 51px padding and 12px margin
		// gives 990 / 5 = 198px per slot.
		int padding = (int)DeviceUtils.convertDpToPixel(17, getBaseContext());
		int margin = (int)DeviceUtils.convertDpToPixel(4, getBaseContext());
		int maxSize = (int)DeviceUtils.convertDpToPixel(150, getBaseContext());
		int width = DeviceUtils.getDisplayWidth(getBaseContext()) - (padding*2) + margin;
		int itemSize = width / MAX_IMAGE_COUNT;
		if(itemSize > maxSize){
			itemSize = maxSize;
		}
		
		// All five slots are created up front, whatever the image count; updateImageView only
		// changes what each one shows.
		for(int i=0; i<MAX_IMAGE_COUNT; i++){
			AdviceWriteImageView child = (AdviceWriteImageView)getLayoutInflater().inflate(R.layout.view_advice_write_image, null);
			child.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
			child.setIndex(i);
			child.setImagePath(null, true);
			child.setListener(mAdviceWriteImageViewListener);
			ll_image.addView(child);
		}
		updateImageView();
	}
	
	private void initGuideView(){
		v_advice_write_guide = findViewById(R.id.v_advice_write_guide);
		// The guide shows on the first visit only: the flag is set before showing, so later visits
		// hide it.
		if(!sUser.isAdviceWriteCuide()){
			sUser.setAdviceWriteCuide(true);
			showGuide();
		} else {
			hideGuide();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			// Request code 2 matches the one used in doInputCamera.
			case 2:
				onTakePhoto(resultCode == Activity.RESULT_CANCELED, data);
				break;
		}
	}
	
	@Override
	protected void onKeyboardChange(boolean isVisible){
		// Once the keyboard closes, an open popup is closed too, so the two stay in step.
		if(!isVisible && mIsShowMenu){
			hideInput();
		}
	}

	@Override
	protected void onDestroy() {
		// The popup is hidden before the activity is torn down.
		if(mGalleryPopup != null){
			mGalleryPopup.hide();
		}
		super.onDestroy();
	}
	
	private List<AdviceImageData> initModifyData(){
		mIsModify = true;
		List<AdviceImageData> modifyImageList = new ArrayList<AdviceImageData>();
		// The body is JSON with a "text" string and an optional "images" array. A parse error is
		// only printed, leaving the text null and the list as filled so far.
		if(!TextUtils.isEmpty(mModifyItem.body)){
			try {
				JSONObject json = new JSONObject(mModifyItem.body);
				mModifyText = json.getString("text");
				if(json.has("images")){
					JSONArray imageArray = json.getJSONArray("images");
					ReflectionUtils.jsonArrayToList(imageArray, modifyImageList, AdviceImageData.class);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		for(AdviceImageData data: modifyImageList){
			// Marks every image as already on the server; doPost keeps these as they are and
			// uploads only the unmarked ones.
			data.isModify = true;
		}
		return modifyImageList;
	}
	
	private void uploadPicture(){
		// Uploads run one at a time: each onCompleted adds the result and calls this method again
		// until the list is empty, then the post request is sent.
		int imageCount = mModifyImageList.size();
		if(imageCount == 0){
			reqeustBbsPost();
		} else {
			// Takes from the end. doPost stored new images in reverse, so they upload in their
			// on-screen order.
			String image = mModifyImageList.remove(imageCount-1);
			PictureModel model = new PictureModel();
			model.picture = image;
			model.percent = 0;
			sNetwork.uploadPicture(4, Constants.ADVICE_THUMBNAIL_WIDTH, model, new PictureClient.OnPictureClientListener() {
				@Override
				public void onError(PictureModel model, String error) {
					Debug.d(TAG, "onError = " + error);
					// An upload error ends the chain: loading is hidden and no post request is
					// sent.
					hideLoading();
				}
				@Override
				public void onProgress(PictureModel model) {
					Debug.d(TAG, "onProgress = " + model.percent);
				}
				@Override
				public void onCompleted(PictureModel model) {
					mModifyUploadList.add(new AdviceImageData(model.picture, model.thumnail));
					uploadPicture();
				}
			});
		}
	}
	
	private void doBack(){
		finish();
	}
	
	private void doPost(){
		final String message = edt_message.getText().toString();
		// Whitespace-only text is rejected here and cleared, even though updateValidation enabled
		// the button for it.
		if(TextUtils.isEmpty(message.trim())){
			edt_message.setText("");
			ToastUtils.showToast(getString(R.string.board_write_error1));
		} else {
			ResourceTypeHelper helper = ResourceTypeHelper.getInstance();
			// A non-null result is the first blocked word found, and it is shown in the toast.
			String blockWord = helper.getBlockWord(message);
			if(blockWord != null){
				String toastText = getString(R.string.board_write_error2, blockWord);
				ToastUtils.showToast(toastText);
			} else {
				
				if(mGalleryPopup.isShown()) {
					mGalleryPopup.hide();
				}
				sKeyboard.hideKeyboard(edt_message);
				if(!mIsModify){
					final ArrayList<String> imageList = new ArrayList<String>();
					for(AdviceImageData data :mImageList){
						// Inserting at index 0 reverses the order: slots [A,B,C] are sent as
						// [C,B,A].
						imageList.add(0, data.image);
					}
					
					// Building and starting the Intent is posted to the root view, so it runs
					// after the popup and keyboard hide calls above.
					mRootView.post(new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent(getBaseContext(), AdviceWriteCategoryActivity.class);
							i.putExtra("text", message);
							i.putExtra("imageList", imageList);
							i.putExtra("friend_push_on", (mUseFriendNoti)?1:0);
							i.putExtra("deny_chat", (!mPermitAnonymousChat)?1:0);
							startActivity(i);
						}
					});
				} else {
					mModifyImageList = new ArrayList<String>();
					mModifyUploadList = new ArrayList<AdviceImageData>();
					// Server images go straight to mModifyUploadList, and new local ones are
					// queued in reverse. For existing E and new X, Y: the upload list starts as
					// [E], the queue is [Y,X], and X uploads first, then Y.
					for(AdviceImageData data :mImageList){
						if(data.isModify){
							mModifyUploadList.add(data);
						} else {
							mModifyImageList.add(0, data.image);
						}
					}
					
					showLoading();
					uploadPicture();
				}
			}
		}
	}
	
	private boolean updateValidation(){
		boolean isValidation = true;
		String message = edt_message.getText().toString();
		// Only an empty string disables the button; the trim check is left to doPost.
		if(TextUtils.isEmpty(message)){
			isValidation = false;
		}
		
		btn_header_right.setEnabled(isValidation);
		return isValidation;
	}
	
	private void addImage(String picture, String thumbnail, boolean isCamera){
		// Camera images are always added unless the list is full. Gallery taps instead go through
		// setImageSelected, whose return value decides whether to add or remove.
		if(isCamera){
			int count = mImageList.size();
			if(count >= MAX_IMAGE_COUNT){
				ToastUtils.showToast(getString(R.string.board_write_error3));
				return;
			}
			AdviceImageData data = new AdviceImageData();
			data.image = picture;
			data.thumbnail = thumbnail;
			mImageList.add(data);
		} else {
			ImageGalleryView gallery = mGalleryPopup.getImageGalleryView();
			if(gallery.setImageSelected(picture, true)){
				int count = mImageList.size();
				if(count >= MAX_IMAGE_COUNT){
					// When the list is already full, setImageSelected is called a second time
					// before the toast, and nothing is added.
					gallery.setImageSelected(picture, true);
					ToastUtils.showToast(getString(R.string.board_write_error3));
					return;
				}
				AdviceImageData data = new AdviceImageData();
				data.image = picture;
				data.thumbnail = thumbnail;
				mImageList.add(data);
			} else {
				AdviceImageData data = new AdviceImageData();
				data.image = picture;
				// indexOf relies on AdviceImageData equality, matched here against a probe holding
				// only the image path; if nothing matches, the list is left as it is.
				int index = mImageList.indexOf(data);
				if(index == -1){
					return;
				}
				deleteImage(index);
			}
		}
		
		updateImageView();
	}
	
	private void deleteImage(int index){
		// Copies every element except index into a fresh list. For example, [A,B,C] with index 1
		// becomes [A,C], and an out-of-range index copies all of them unchanged.
		List<AdviceImageData> newImageList = new ArrayList<AdviceImageData>();
		int count = mImageList.size();
		for(int i=0; i<count; i++){
			if(i != index && count > i){
				AdviceImageData data = mImageList.get(i);
				newImageList.add(data);
			}
		}
		mImageList.clear();
		mImageList.addAll(newImageList);
	}
	
	private void updateImageView(){
		int count = mImageList.size();
		for(int i=0; i<MAX_IMAGE_COUNT; i++){
			String imagePath = null;
			boolean isLocal = true;
			AdviceWriteImageView child = (AdviceWriteImageView)ll_image.getChildAt(i);
			if(count > i){
				AdviceImageData data = mImageList.get(i);
				// Each filled slot shows the thumbnail, and server-held images are flagged
				// non-local so the view loads them accordingly.
				imagePath = data.thumbnail;
				isLocal = !data.isModify;
			}
			child.setImagePath(imagePath, isLocal);
			// Only the first empty slot is marked last. With 2 images, slot 2 is last and slots 3
			// and 4 stay plain; with 5 images, no slot is last.
			if(i == count && MAX_IMAGE_COUNT > count){
				child.setLast(true);
			} else {
				child.setLast(false);
			}
			child.updateView();
		}
	}
	
	private void showInput(){
		mIsShowMenu = true;
		// The popup is shown over rl_root at the current keyboard height. The keyboard is then
		// raised if hidden, so the popup and keyboard open together.
		mGalleryPopup.show(rl_root, sKeyboard.getHeight());
		if(!sKeyboard.isVisible()){
			edt_message.requestFocus();
			sKeyboard.showKeyboard(edt_message);
		}
	}
	
	private void hideInput(){
		// Only runs while the popup is open, and it clears both button selections along with
		// mIsShowMenu.
		if(mIsShowMenu){
			mGalleryPopup.hide();
			btn_input_gallery.setSelected(false);
			btn_board_notice.setSelected(false);
			mIsShowMenu = false;
		}
	}
	
	private void doInputImage(){
		btn_input_gallery.setSelected(true);
		btn_board_notice.setSelected(false);
		mGalleryPopup.selectImageGallery();
		showInput();
	}
	
	private void doInputCamera(){
		int count = mImageList.size();
		// The camera is refused once five images are held; the same limit is checked again in
		// addImage.
		if(count >= MAX_IMAGE_COUNT){
			ToastUtils.showToast(getString(R.string.board_write_error3));
		} else {
			if(mIsShowMenu){
				hideInput();
			}
			
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File photoFile = FileUtils.createTempFile("png", this.getExternalCacheDir());
			// If no temp file could be made, no EXTRA_OUTPUT is set, and onTakePhoto must rely on
			// the returned data instead.
			if (photoFile == null) {
				mCameraPhotoPath = null;
			}else {
				mCameraPhotoPath = photoFile.getAbsolutePath();
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));  
			}
			
			sStack.setIgnore(true);
			startActivityForResult(cameraIntent, 2);
		}
	}
	
	private void doWriteRule(){
		hideGuide();
		Intent i = new Intent(getBaseContext(), ContactsWriteRuleActivity.class);
		startActivity(i);
	}
	
	private void doFriendNotiSetting(){
		btn_input_gallery.setSelected(false);
		btn_board_notice.setSelected(true);
		mGalleryPopup.selectFriendNotiSettingView();
		showInput();
		
		// Runs after the popup has switched views, so the settings view can be fetched. It is
		// skipped if the activity is finishing.
		mGalleryPopup.post(new Runnable() {
			@Override
			public void run() {
				if(!isFinishing()){
					FriendNotiSettingView friendNotiSettingView = mGalleryPopup.getFriendNotiSettingView();
					if(friendNotiSettingView != null){
						// Syncs the checkbox with the current flag, and in modify mode hides the
						// friend notification option.
						friendNotiSettingView.setCheckForAnonymousChat(mPermitAnonymousChat);
						if(mIsModify){
							friendNotiSettingView.setVisibleAnonymousNotiTofriend(false);
						}
					}
				}
			}
		});
	}
	
	private void showGuide(){
		if(v_advice_write_guide != null){
			v_advice_write_guide.setVisibility(View.VISIBLE);
			v_advice_write_guide.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideGuide();
				}
			});
		}
	}
	
	private void hideGuide(){
		if(v_advice_write_guide != null){
			v_advice_write_guide.setVisibility(View.GONE);
		}
	}
	
	private void onTakePhoto(final boolean isCancel, Intent data){
		// The keyboard is re-opened on the edit field whether the capture was cancelled or not.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				edt_message.requestFocus();
				sKeyboard.showKeyboard(edt_message);
			}
		});
		if(!isCancel){
			String filePath;
			// With no result Intent, the temp file path is used; if there is none either, nothing
			// is added.
			if(data == null){
				if(mCameraPhotoPath == null){
					return;
				} else {
					filePath = mCameraPhotoPath;
				}
			} else {
				Bundle extras = data.getExtras();
				Uri selectedImage = null;
				if(extras != null){
					// The result Uri is read only when the Intent carries extras. Without extras,
					// or on any query failure, the temp file path is used.
					selectedImage = data.getData();
				}
				if(selectedImage != null){
					try {
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
						try {
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							filePath = cursor.getString(columnIndex);
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					} catch(Exception e){
						filePath = mCameraPhotoPath;
					}
				} else {
					filePath = mCameraPhotoPath;
				}
			}
			
			if(!TextUtils.isEmpty(filePath)){
				// The file is rewritten into the cache by saveRotateImage. If that returns null,
				// the original path is kept, and the same path serves as image and thumbnail.
				String newFilePath = BitmapUtils.saveRotateImage(filePath, this.getExternalCacheDir());
				if(newFilePath != null){
					filePath = newFilePath;
				}
				addImage(filePath, filePath, true);
			}
		}
	}
	
	private boolean reqeustBbsPost(){
		String message = edt_message.getText().toString();
		String text = message;
		// Builds {"text": ..., "images": [{"image", "thumbnail"}, ...]} from mModifyUploadList. By
		// this point it holds both the kept server images and the new uploads.
		JSONObject body = new JSONObject();
		try {
			body.put("text", text);
			JSONArray images = new JSONArray();
			for(AdviceImageData item: mModifyUploadList){
				JSONObject image = new JSONObject();
				image.put("image", item.image);
				image.put("thumbnail", item.thumbnail);
				images.put(image);
			}
			body.put("images", images);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BBS_POST_REQ req = new BBS_POST_REQ();
		// The uid of the item being edited marks this request as an edit of that post.
		req.uid = mModifyItem.uid;
		req.body2 = body.toString();
		req.friend_push_on = (mUseFriendNoti)?1:0;
		req.deny_chat = (!mPermitAnonymousChat)?1:0;
		return sNetwork.sendWithTarget(req, getClass(), BBS_POST_ACK.class);
	}
	
	private void responseBbsPost(BBS_POST_ACK res){
		hideLoading();
		if(res.isSuccess()){
			// On success, AdviceView gets the new post_id. On failure, only the loading indicator
			// is hidden and the screen stays open.
			sMessage.send(MessageType.ADVICE_WRITE_COMPLETE, new AdviceWriteResult(res.post_id, true), AdviceView.class);
			sStack.finishAll(1);
		}
	}
	
	@Override
	public void onMessageReceive(MessageData message) {
		super.onMessageReceive(message);
		// Only network responses of type BBS_POST_ACK are handled here; every message still
		// reaches the base class first.
		if(message.type == MessageType.NETWORK_RESPONSE) {
			BaseTcpResponse res = (BaseTcpResponse)message.data;
			if(res instanceof BBS_POST_ACK){
				responseBbsPost((BBS_POST_ACK)res);
			}
		}
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.btn_header_left:
					doBack();
					break;
				case R.id.btn_header_right:
					doPost();
					break;
				case R.id.btn_input_gallery:
					doInputImage();
					break;
				case R.id.btn_input_camera:
					doInputCamera();
					break;
				case R.id.btn_board_notice:
					doFriendNotiSetting();
					break;
				case R.id.btn_write_rule:
					doWriteRule();
					break;
			}
		}
	};
	
	private GalleryPopup.OnGalleryPopupListener mGalleryPopupListener = new GalleryPopup.OnGalleryPopupListener() {
		@Override
		public void onImageItemClick(String picture) {
			// Gallery items use the same path as both image and thumbnail.
			addImage(picture, picture, false);
		}
		@Override
		public void onVideoItemClick(String filePath, Bitmap thumbnail) { }
		@Override
		public void onMusicItemClick(String filePath, Bitmap thumbnail) { }
		@Override
		public void onFriendNotiSettingItemClick(int position, boolean checked) {
			// Position 0 toggles anonymous chat and position 1 friend notification; other
			// positions are ignored.
			if(position == 0){
				mPermitAnonymousChat= checked;
			}
			else if(position == 1){
				mUseFriendNoti= checked;
			}
		}
	};
	
	private AdviceWriteImageView.OnAdviceWriteImageViewListener mAdviceWriteImageViewListener = new AdviceWriteImageView.OnAdviceWriteImageViewListener() {
		@Override
		public void onDeleteClick(int index) {
			// The path is read before deletion, because deleteImage shifts the list.
			AdviceImageData deleteData = mImageList.get(index);
			String deleteImage = deleteData.image;
			deleteImage(index);
			
			ImageGalleryView gallery = mGalleryPopup.getImageGalleryView();
			if(gallery != null){
				// The removed path is passed to the gallery's setImageSelected, the same call
				// addImage makes when a gallery item is tapped.
				gallery.setImageSelected(deleteImage, true);
			}
			updateImageView();
		}
		@Override
		public void onAddClick() {
			doInputImage();
		}
	};
}
