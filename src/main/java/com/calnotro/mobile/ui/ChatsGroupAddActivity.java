/*
 * Collects a name and an optional photo for a new chat group, then opens
 * CommonFriendSelectActivity with them. The name field and an image-gallery popup take turns on
 * screen. Focusing the field or a visible keyboard hides the popup, while the field losing focus
 * or a tap on the photo opens it and hides the keyboard. Picking an image stores its path in
 * mGroupPhoto, loads it into the round photo view and reopens the keyboard. The header's create
 * button is enabled only while the name field is non-empty.
 */
package com.calnotro.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.ui.custom.CircleImageView;
import com.calnotro.mobile.ui.dialog.ImageGalleryPopup;

public class ChatsGroupAddActivity extends BaseActivity {

	Button btn_header_right;
	CircleImageView img_photo;
	EditText edt_name;

	/**
	 * Set on the first window focus so the keyboard opens automatically only once per activity
	 * instance.
	 */
	private boolean mIsFirstFocus;
	private ImageGalleryPopup mGalleryPopup;
	private String mGroupPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!mIsRestart) {
			setContentView(R.layout.activity_chats_group_add);
			initCommonView();
			initGalleryPopup();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !mIsFirstFocus) {
			mIsFirstFocus = true;
			// Posting defers the call to the view's message queue, so it runs after the focus
			// change currently being handled has finished.
			edt_name.post(new Runnable() {
				@Override
				public void run() {
					sKeyboard.showKeyboard(edt_name);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open gallery popup; only a press with no popup showing leaves the
		// screen.
		if (mGalleryPopup != null && mGalleryPopup.isShowing()) {
			hideGallery();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onKeyboardChange(boolean isVisible) {
		if (isVisible) {
			hideGallery();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A popup that is still showing is hidden during teardown so it is not left displayed
		// after the activity is gone.
		if (mGalleryPopup != null && mGalleryPopup.isShowing()) {
			hideGallery();
		}
	}

	private void initCommonView() {
		// header
		findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);

		TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
		txt_title.setText(getString(R.string.chat_group_create_title));
		btn_header_right = (Button) findViewById(R.id.btn_header_right);
		btn_header_right.setText(getString(R.string.chat_group_button_create));
		btn_header_right.setOnClickListener(mClickListener);

		img_photo = (CircleImageView) findViewById(R.id.img_photo);
		int borderColor = getResources().getColor(R.color.board_div);
		img_photo.setBorderColor(borderColor);
		img_photo.setBorderWidth(1);
		img_photo.setOnClickListener(mClickListener);

		edt_name = (EditText) findViewById(R.id.edt_name);
		edt_name.setOnFocusChangeListener(mFocusListener);
		edt_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Revalidates on every edit, so the create button tracks whether the field is
				// empty.
				updateValidation();
			}
		});
		// Runs after btn_header_right is assigned, so the button starts disabled while the name is
		// empty.
		updateValidation();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_photo:
				showGallery();
				break;
			case R.id.btn_input_menu:
				hideGallery();
				break;
			case R.id.btn_header_left:
				doBack();
				break;
			case R.id.btn_header_right:
				doCreate();
				break;
			}
		}
	};

	private View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// hide popup
				hideGallery();
			} else {
				// Leaving the field opens the gallery in its place.
				showGallery();
			}
		}
	};

	private void initGalleryPopup() {
		// popup
		mGalleryPopup = (ImageGalleryPopup) getLayoutInflater().inflate(R.layout.dialog_image_gallery, null);
		mGalleryPopup.setListener(mGalleryPopupListener);
		mGalleryPopup.hideCameraButton();
	}

	private ImageGalleryPopup.OnImageGalleryPopupListener mGalleryPopupListener = new ImageGalleryPopup.OnImageGalleryPopupListener() {
		@Override
		public void onItemClick(String picture) {
			updatePhoto(picture);
		}
	};

	private void doBack() {
		finish();
	}

	private void doCreate() {
		// validation
		String groupName = edt_name.getText().toString();
		// This check trims, unlike updateValidation. A name of only spaces enables the button, but
		// here the field is cleared and an error toast is shown. Clearing the field fires
		// onTextChanged, which disables the button again.
		if (TextUtils.isEmpty(groupName.trim())) {
			edt_name.setText("");
			ToastUtils.showToast(getString(R.string.chat_group_create_error));
			return;
		}
		// Keyboard and popup are both closed before moving on to the friend picker.
		if (sKeyboard.isVisible()) {
			sKeyboard.hideKeyboard(edt_name);
		}
		if (mGalleryPopup.isShowing()) {
			hideGallery();
		}
		
		// intent with name, photo
		Intent i = new Intent(getBaseContext(), CommonFriendSelectActivity.class);
		// "which" and "minimum" are passed as fixed values. The name is sent untrimmed, and
		// groupPhoto is null when no image was picked.
		i.putExtra("which", 1);
		i.putExtra("minimum", 2);
		i.putExtra("groupName", groupName);
		i.putExtra("groupPhoto", mGroupPhoto);
		startActivity(i);
	}

	private boolean updateValidation() {
		boolean isValidation = true;
		// group name
		String groupName = edt_name.getText().toString();
		if (TextUtils.isEmpty(groupName)) {
			isValidation = false;
		}
		btn_header_right.setEnabled(isValidation);
		return isValidation;
	}

	private void showGallery() {
		// Passes the current keyboard height to the popup, then hides the keyboard.
		mGalleryPopup.show(findViewById(R.id.rl_root), sKeyboard.getHeight());
		sKeyboard.hideKeyboard(edt_name);
	}

	private void hideGallery() {
		mGalleryPopup.hide();
	}

	private void updatePhoto(String photo) {
		mGroupPhoto = photo;
		String path = "file://" + photo;
		Glide.with(getBaseContext()).load(path).asBitmap().into(img_photo);
		// Reopens the keyboard on the name field after a pick. When a visible keyboard is
		// reported, onKeyboardChange hides the gallery.
		sKeyboard.showKeyboard(edt_name);
	}
}
