/*
 * Settings screen in which one shared click listener sends each row, by view id, to one of three
 * kinds of action. It opens a settings activity, checks for an app update, or opens a social page
 * in the installed app or the browser. The lock toggle button shows sUser.isLockMode and is
 * refreshed when a SETTINGS_LOCK_UPDATE message arrives. Setup runs once after inflation; the
 * update check reads JSON stored by sUser and shows either a dialog or a toast.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.ui.SettingsAccountActivity;
import com.calnotro.mobile.ui.SettingsAlarmActivity;
import com.calnotro.mobile.ui.SettingsBlockListActivity;
import com.calnotro.mobile.ui.SettingsFeedbackActivity;
import com.calnotro.mobile.ui.SettingsHideListActivity;
import com.calnotro.mobile.ui.SettingsLockActivity;
import com.calnotro.mobile.ui.SettingsMultiActivity;
import com.calnotro.mobile.ui.data.VersionData;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsView extends MainBaseView
{

    /**
     * Its selected state mirrors lock mode; tapping it opens the lock settings rather than
     * flipping it directly.
     */
    ImageButton btn_lock_toggle;

    private List<View> mContainerList;
    /**
     * Each id must exist in the layout and needs a matching case in mClickListener; an id without
     * a case does nothing when clicked.
     */
    private int[] mContainerIds = new int[]
    { R.id.rl_account, R.id.rl_lock, R.id.rl_multi, R.id.rl_block, R.id.rl_hide, R.id.rl_alarm, R.id.rl_feedback,
            R.id.rl_version, R.id.rl_facebook, R.id.rl_twitter, R.id.rl_weibo };

    private boolean mIsShowLoading;

    public SettingsView(Context context)
    {
        super(context);
        initialize();
    }

    public SettingsView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SettingsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Exceptions are printed and swallowed, so a missing view stops the rest of setup.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        try
        {
            initComponents();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initialize()
    {

    }

    private void initComponents()
    {
        mContainerList = new ArrayList<View>();
        // findViewById returns null for an id the layout lacks, and the next loop would then
        // throw.
        for (int id : mContainerIds)
        {
            mContainerList.add(findViewById(id));
        }

        for (View view : mContainerList)
        {
            // Only rows the layout marks as clickable get the listener.
            if (view.isClickable())
            {
                view.setOnClickListener(mClickListener);
            }
        }

        btn_lock_toggle = (ImageButton) findViewById(R.id.btn_lock_toggle);
        btn_lock_toggle.setOnClickListener(mClickListener);

        // Sets the toggle's first state from the stored lock mode.
        updateLock();

        // Version
        TextView txt_version = (TextView) findViewById(R.id.txt_version);
        txt_version.setText(DeviceUtils.getAppVersion(getContext()));

        // SNS
        View rl_facebook = findViewById(R.id.rl_facebook);
        View rl_twitter = findViewById(R.id.rl_twitter);
        View rl_weibo = findViewById(R.id.rl_weibo);

        rl_facebook.setVisibility(View.VISIBLE);
        rl_twitter.setVisibility(View.VISIBLE);
        // rl_weibo is hidden here, so its click case can only run if its visibility is changed
        // elsewhere.
        rl_weibo.setVisibility(View.GONE);
    }

    /**
     * Ids that match no case are ignored.
     */
    private OnClickListener mClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.rl_account:
                {
                    doAccount();
                    break;
                }

                // The row and the toggle button fall through to the same action.
                case R.id.rl_lock:
                case R.id.btn_lock_toggle:
                {
                    doLock();
                    break;
                }

                case R.id.rl_multi:
                {
                    doMultiDevice();
                    break;
                }

                case R.id.rl_block:
                {
                    doBlockList();
                    break;
                }

                case R.id.rl_hide:
                {
                    doHideList();
                    break;
                }

                case R.id.rl_alarm:
                {
                    doAlarm();
                    break;
                }

                case R.id.rl_feedback:
                {
                    doFeedback();
                    break;
                }

                case R.id.rl_version:
                {
                    doAppUpdate();
                    break;
                }

                case R.id.rl_facebook:
                {
                    doFacebook();
                    break;
                }

                case R.id.rl_twitter:
                {
                    doTwitter();
                    break;
                }

                case R.id.rl_weibo:
                {
                    doWeibo();
                    break;
                }

            }
        }
    };

    /**
     * These activity launches use the view's own context without FLAG_ACTIVITY_NEW_TASK, unlike
     * the social methods, so that context must be an Activity.
     */
    private void doAccount()
    {
        Context context = getContext();
        Intent i = new Intent(context, SettingsAccountActivity.class);
        context.startActivity(i);
    }

    private void doLock()
    {
        Context context = getContext();
        Intent i = new Intent(context, SettingsLockActivity.class);
        context.startActivity(i);
    }

    private void doMultiDevice()
    {
        Context context = getContext();
        Intent i = new Intent(context, SettingsMultiActivity.class);
        context.startActivity(i);
    }

    private void doBlockList()
    {
        Context context = getContext();
        Intent i = new Intent(context, SettingsBlockListActivity.class);
        context.startActivity(i);
    }

    private void doHideList()
    {
        Context context = getContext();
        Intent i = new Intent(context, SettingsHideListActivity.class);
        context.startActivity(i);
    }

    private void doAlarm()
    {
        Context context = getContext();
        Intent i = new Intent(context, SettingsAlarmActivity.class);
        context.startActivity(i);
    }

    private void doFeedback()
    {
        Context context = getContext();
        Intent i = new Intent(context, SettingsFeedbackActivity.class);
        context.startActivity(i);
    }

    /**
     * Shows the update dialog only when update info exists and VersionData reports the installed
     * version as lower than "latest". Otherwise it falls through to the "up to date" toast.
     */
    private void doAppUpdate()
    {
        String updateInfo = sUser.getUpdateInfo();
        if (!TextUtils.isEmpty(updateInfo))
        {
            String latest = null;
            String latestText = "";
            String appstoreLink = null;

            // getString throws on a missing key, so the keys after it are not read: if
            // "latestText" is missing, latestText stays "" and appstoreLink stays null.
            try
            {
                JSONObject updateJson = new JSONObject(updateInfo);
                latest = updateJson.getString("latest");
                latestText = updateJson.getString("latestText");
                appstoreLink = updateJson.getString("appstoreUrl");

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            String app = DeviceUtils.getAppVersion(getContext());

            // Check
            VersionData appVersion = new VersionData(app);
            VersionData latestVersion = new VersionData(latest);

            if (appVersion.compareTo(latestVersion) < 0)
            {
                final String appstoreUrl = appstoreLink;
                Date now = new Date();
                // The date is fixed when the dialog is built, not when it is tapped. The pattern
                // gives eight digits: year, month, day.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                final String currentDate = sdf.format(now);
                CommonDialog dialog = new CommonDialog(getContext());

                String message = latestText;

                dialog.setMessage(message);
                dialog.setLeftButtonText(getContext().getString(R.string.dialog_button_update));
                dialog.setRightButtonText(getContext().getString(R.string.dialog_default_button_no));
                dialog.setOnDialogListener(new OnDialogListener()
                {
                    @Override
                    public void onClick(int which)
                    {
                        // Any value other than 1 or 2 does nothing.
                        switch (which)
                        {
                            // Left button: update
                            case 1:
                            {
                                // The store URL is passed to UIApplication as the message data.
                                sMessage.send(MessageType.APP_UPDATE, appstoreUrl, UIApplication.class);
                                break;
                            }

                            // Right button: skip for today
                            case 2:
                            {
                                sUser.setUpdateSkipDate(currentDate);
                                break;
                            }
                        }
                    }
                });

                dialog.show();

                // Returns so that the toast below is not shown as well.
                return;
            }
        }

        // Reached when there is no update info or when the installed version is not older.
        ToastUtils.showToast(getContext().getString(R.string.setting_version_toast));
    }

    /**
     * If a launch intent exists for the app package, the app URL is used; otherwise the web URL.
     * The application context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and doTwitter and
     * doWeibo follow the same pattern.
     */
    private void doFacebook()
    {
        Context context = getContext().getApplicationContext();

        String pkg = context.getString(R.string.facebook_app_package);
        String url = null;
        if (context.getPackageManager().getLaunchIntentForPackage(pkg) != null)
        {
            url = context.getString(R.string.facebook_app_url);
        } else
        {
            url = context.getString(R.string.facebook_web_url);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void doTwitter()
    {
        Context context = getContext().getApplicationContext();

        String pkg = context.getString(R.string.twitter_app_package);
        String url = null;
        if (context.getPackageManager().getLaunchIntentForPackage(pkg) != null)
        {
            url = context.getString(R.string.twitter_app_url);
        } else
        {
            url = context.getString(R.string.twitter_web_url);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void doWeibo()
    {
        Context context = getContext().getApplicationContext();

        String pkg = context.getString(R.string.weibo_app_package);
        String url = null;
        if (context.getPackageManager().getLaunchIntentForPackage(pkg) != null)
        {
            url = context.getString(R.string.weibo_app_url);
        } else
        {
            url = context.getString(R.string.weibo_web_url);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Reads lock mode from sUser each time, so it stays correct after a change made in the lock
     * settings.
     */
    private void updateLock()
    {
        boolean isLock = sUser.isLockMode();
        btn_lock_toggle.setSelected(isLock);
    }

    @Override
    public void onMessageReceive(MessageData message)
    {
        super.onMessageReceive(message);

        // Only SETTINGS_LOCK_UPDATE changes the view; every message is first passed to super.
        if (message.type == MessageType.LOGIN_COMPLETE)
        {
        } else if (message.type == MessageType.SETTINGS_LOCK_UPDATE)
        {
            // Update
            updateLock();
        } else if (message.type == MessageType.NETWORK_RESPONSE)
        {

            BaseTcpResponse data = (BaseTcpResponse) message.data;

        }
    }

}
