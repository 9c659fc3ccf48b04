/*
 * Acts as the process-wide hub of the app. At start-up it creates and initialises the shared
 * managers, sets up WebRTC for audio only, and registers itself on the message bus. Almost all
 * later work arrives through onMessageReceive, which routes bus messages to the push, network,
 * restart and update handlers. Server login is a handshake: requestNewConnection sends a
 * connection request, the answer holds a numeric quiz whose two prime factors go back in the login
 * request, and the login answer is unpacked section by section into UserManager, the local
 * database and blocking dialogs. A push saved by setPushIntent is sent with the next login
 * request, and the foreground, background and teardown calls keep the foreground flag, badge and
 * notification in step.
 */
package com.calnotro.mobile.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.calnotro.mobile.MainActivity;
import com.calnotro.mobile.R;
import com.calnotro.mobile.common.manager.ActivityStackManager;
import com.calnotro.mobile.common.manager.DataManager;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.OnMessageListener;
import com.calnotro.mobile.common.message.args.PushIntentData;
import com.calnotro.mobile.common.message.args.PushReceivedData;
import com.calnotro.mobile.common.message.args.PushRegisteredData;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.KeyboardHelper;
import com.calnotro.mobile.common.utils.MathUtils;
import com.calnotro.mobile.common.utils.ReflectionUtils;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.SystemDAO;
import com.calnotro.mobile.db.model.SystemInfoModel;
import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.nets.tcp.message.BaseTcpRequest;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.P2P_TALK_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_LOGIN_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_LOGIN_REQ;
import com.calnotro.mobile.nets.tcp.message.SB_NEW_CONNECTION_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_NEW_CONNECTION_REQ;
import com.calnotro.mobile.nets.tcp.message.SB_UPDATE_PUSH_ID_ACK;
import com.calnotro.mobile.nets.tcp.message.SB_UPDATE_PUSH_ID_REQ;
import com.calnotro.mobile.nets.webrtc.FilePeerManager;
import com.calnotro.mobile.ui.CommonLockScreenActivity;
import com.calnotro.mobile.ui.data.PopupData;
import com.calnotro.mobile.ui.data.VersionData;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.NoticeDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;
import com.calnotro.mobile.ui.helper.ResourceTypeHelper;
import com.calnotro.mobile.ui.view.AdviceView;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnectionFactory;

public class UIApplication extends MultiDexApplication implements OnMessageListener
{
    private final String TAG = getClass().getSimpleName();

    /**
     * Assigned in initManager during onCreate, so getInstance returns null before that point.
     */
    private static UIApplication sInstance;

    /**
     * True from onApplicationForeground until the next onApplicationBackground or
     * onApplicationDestory; read through IsForeground.
     */
    private boolean mIsForeground = false;

    private MessageManager mMessage;

    private ActivityStackManager mStack;

    private UserManager mUser;

    private DatabaseManager mDB;

    private NetworkManager mNetwork;

    private FilePeerManager mFilePeer;

    private DataManager mData;

    /**
     * Push that woke the app, captured by setPushIntent; copied into the next login request and
     * cleared as soon as any login answer arrives.
     */
    private PushIntentData mPushIntentData;

    public static synchronized UIApplication getInstance()
    {
        return sInstance;
    }

    /**
     * Crash reporting is set up first, ahead of the manager initialisation that may throw.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        initManager();
        initWebRTC();
    }

    private void initManager()
    {
        Context context = getApplicationContext();

        // An exception in any init step is printed and rethrown, so start-up fails with the
        // original error.
        try
        {
            // An Application's application context is the Application itself, so the cast yields
            // this object. Setting sInstance before any manager starts means getInstance already
            // returns it while the managers initialise.
            sInstance = (UIApplication) context;

            mMessage = MessageManager.getInstance();
            mMessage.init(context);
            // Registered under this class, so bus messages targeted at UIApplication reach
            // onMessageReceive. This includes NETWORK_RESPONSE answers to requests sent with
            // getClass() as their target.
            mMessage.addListener(getClass(), this);

            mStack = ActivityStackManager.getInstance();
            mStack.init(context);

            mUser = UserManager.getInstance();
            mUser.init(context);

            mDB = DatabaseManager.getInstance();
            mDB.init(context);

            mNetwork = NetworkManager.getInstance();
            mNetwork.init(context);

            mFilePeer = FilePeerManager.getInstance();
            mFilePeer.init(context);

            mData = DataManager.getInstance();
            mData.init(context);

            KeyboardHelper.getInstance().init(context);

            ResourceTypeHelper.getInstance().init(context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private void initWebRTC()
    {
        // Only audio is initialised; video and hardware video codec acceleration stay off.
        boolean initializeAudio = true;
        boolean initializeVideo = false;
        boolean videoCodecHwAcceleration = false;

        PeerConnectionFactory.initializeAndroidGlobals(getApplicationContext(), initializeAudio, initializeVideo, videoCodecHwAcceleration, null);
    }

    public boolean IsForeground()
    {
        return mIsForeground;
    }

    private void startAppUpdate(String strUri)
    {
        try
        {
            Uri uri = Uri.parse(strUri);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Browser.EXTRA_APPLICATION_ID lets a browser reuse the window it already opened for
            // this app instead of adding a new one.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, this.getPackageName());
            // NEW_TASK is required because the activity is started from the Application context,
            // not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

            // Teardown happens only after the viewer has launched. If no activity can handle the
            // URI, the catch below leaves the app running.
            onApplicationDestory();
        }
        catch (ActivityNotFoundException anfe)
        {
            // 아무것도 하지 않는다.
        }
    }

    /**
     * Keeps the single category-list row (type 1) in the system table in step with the given
     * string. AdviceView is told only when the row is inserted or its text really changes. An
     * empty or null string is ignored, and an equal string causes neither a write nor a message.
     */
    private void saveAdviceCategoryList(String categoryList)
    {
        if (!TextUtils.isEmpty(categoryList))
        {
            SystemDAO dao = mDB.getSystemDAO();
            SystemInfoModel item = dao.getCategoryList();

            if (item == null)
            {
                item = new SystemInfoModel();
                item.type = 1;
                item.textField = categoryList;

                dao.insert(item);

                mMessage.post(MessageType.ADVICE_UPDATE_CATEGORY_INFO, null, AdviceView.class);
            }
            else if (!categoryList.equals(item.textField))
            {
                item.textField = categoryList;

                dao.update(item);

                mMessage.post(MessageType.ADVICE_UPDATE_CATEGORY_INFO, null, AdviceView.class);
            }
        }
    }

    /**
     * Builds and shows the app's single notification for a push. When isOnline is true it is shown
     * whenever the message is non-empty; otherwise it is shown only if the user has notifications
     * enabled.
     */
    public void showNotification(PushReceivedData pushData, boolean isOnline)
    {
        Context context = getApplicationContext();

        String message = pushData.message;

        if (TextUtils.isEmpty(message)) return;

        if (isOnline || mUser.useAlarmNotification())
        {
            boolean useSound = mUser.useAlarmSound();

            // 푸시의 사운드 설정이 비어있다면 무음 처리
            if (useSound && isOnline)
            {
                if (TextUtils.isEmpty(pushData.sound))
                {
                    useSound = false;
                }
            }

            int defaults = 0;
            Uri alarm = null;

            // Vibration is enabled only together with sound, so a silent notification neither
            // plays the chime nor vibrates.
            if (useSound)
            {
                defaults = android.app.Notification.DEFAULT_VIBRATE;
                alarm = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.chime);
            }

            String title = getString(R.string.app_name);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setDefaults(defaults)
                    .setTicker(message)
                    .setAutoCancel(true);

            if (alarm != null)
            {
                builder.setSound(alarm);
            }

            // The fixed id 0 makes each new notification replace the previous one, and
            // clearNotification cancels exactly this id.
            int id = 0;
            // The current time, truncated to int, serves as the request code and is also passed as
            // an extra. Successive notifications therefore usually get distinct pending intents,
            // and FLAG_UPDATE_CURRENT does not rewrite the extras of an earlier intent.
            int requestCode = (int) TimeUtils.getNow();

            // Only real pushes carry a badge count; other notifications leave the badge unchanged.
            if (pushData.isPush)
            {
                updateBadge(pushData.badge);
            }

            Intent notificationIntent = new Intent(context, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity, which then
            // receives these extras as a new intent instead of being created again.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("isNotification", true);
            notificationIntent.putExtra("message", message);
            notificationIntent.putExtra("requestCode", requestCode);

            if (pushData.data != null)
            {
                notificationIntent.putExtra("data", pushData.data.toString());
            }

            PendingIntent intent = PendingIntent.getActivity(
                    context, requestCode, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(intent);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(id, builder.getNotification());

            // The notification is already posted at this point, so a failure to wake the screen is
            // only logged.
            try
            {
                DeviceUtils.wakeUpScreen(context, 10);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels id 0, the only id that showNotification uses.
     */
    public void clearNotification()
    {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(0);
    }

    /**
     * Sends the badge-count broadcast naming this package and its MainActivity; for a package a.b,
     * the class name sent is a.b.MainActivity. onApplicationForeground passes 0 to clear the
     * badge.
     */
    public void updateBadge(int badge)
    {
        final String activityName = "MainActivity";
        final String packageName = getPackageName();
        final String className = String.format("%s.%s", packageName, activityName);

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badge);
        intent.putExtra("badge_count_package_name", packageName);
        intent.putExtra("badge_count_class_name", className);

        UIApplication.this.sendBroadcast(intent);
    }

    /**
     * Records a push that opened the app so the next login can report it. Nothing is kept unless
     * the user is registered, the extras hold both a message and a data string, and the data
     * parses as a JSON object with a "t" key. For data {"t":"x"} and message m, pushType x and
     * pushText m are stored. Data that fails to parse is logged and ignored, and a new match
     * replaces any earlier one.
     */
    public void setPushIntent(Intent intent)
    {
        if (intent == null) return;

        Bundle bundle = intent.getExtras();

        if (bundle == null) return;

        if (mUser.isRegistered())
        {
            String message = bundle.getString("message");
            String data = bundle.getString("data");

            if (data != null)
            {
                String pushType = null;

                try
                {
                    JSONObject dataObject = new JSONObject(data);

                    if (dataObject.has("t"))
                    {
                        pushType = dataObject.getString("t");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if (message != null && pushType != null)
                {
                    PushIntentData pushData = new PushIntentData();
                    pushData.pushType = pushType;
                    pushData.pushText = message;

                    mPushIntentData = pushData;
                }
            }
        }
    }

    /**
     * Returns false only when login is not "allowed" and a blocking dialog can be shown on the
     * visible activity; that dialog's first button (which == 1) tears the app down. An empty login
     * field, the value "allowed", or no visible activity all return true, so responseLogin carries
     * on.
     */
    private boolean processLoginRestriction(SB_LOGIN_ACK.Restriction restriction)
    {
        if (!TextUtils.isEmpty(restriction.login) && !"allowed".equals(restriction.login))
        {
            Context context = mStack.getVisibleActivity();

            if (context != null)
            {
                String message = restriction.popup_text;

                CommonDialog dialog = new CommonDialog(context);
                dialog.setMessage(message);
                dialog.setLeftButtonText(getString(R.string.dialog_default_button_yes));
                // Not cancelable, so the dialog can only be left through its button, and that
                // button ends the app.
                dialog.setCancelable(false);
                dialog.setOnDialogListener(new OnDialogListener()
                {
                    @Override
                    public void onClick(int which)
                    {
                        switch (which)
                        {
                            case 1:
                                onApplicationDestory();
                                break;
                        }
                    }
                });
                dialog.show();

                return false;
            }
        }

        return true;
    }

    /**
     * Follows the same pattern as processLoginRestriction, but fires only when the on field is
     * exactly "true". Any other value, or no visible activity, lets login continue.
     */
    private boolean processLoginMaintenance(SB_LOGIN_ACK.Maintenance maintenance)
    {
        if (!TextUtils.isEmpty(maintenance.on) && "true".equals(maintenance.on))
        {
            Context context = mStack.getVisibleActivity();

            if (context != null)
            {
                String message = maintenance.popup_text;

                CommonDialog dialog = new CommonDialog(context);
                dialog.setMessage(message);
                dialog.setLeftButtonText(getString(R.string.dialog_default_button_yes));
                dialog.setCancelable(false);
                dialog.setOnDialogListener(new OnDialogListener()
                {
                    @Override
                    public void onClick(int which)
                    {
                        switch (which)
                        {
                            case 1:
                                onApplicationDestory();
                                break;
                        }
                    }
                });
                dialog.show();

                return false;
            }
        }

        return true;
    }

    /**
     * Shows each server notice that has not yet been dismissed on this device, keyed by its
     * last_epoch. A notice whose epoch already has a stored row is skipped. Closing a dialog
     * writes a type 0 row with that epoch, so the same notice is not shown at later logins.
     * Without a visible activity nothing is shown or stored, and the method always returns true,
     * so notices never stop login.
     */
    private boolean processLoginPopup(JSONArray popup)
    {
        Debug.d(TAG, "popup -----------------------------------------------------------------------------------------");
        Debug.d(TAG, popup.toString());
        Debug.d(TAG, "-----------------------------------------------------------------------------------------------");

        List<PopupData> popupList = new ArrayList<>();
        ReflectionUtils.jsonArrayToList(popup, popupList, PopupData.class);

        Context context = mStack.getVisibleActivity();

        if (popupList.size() > 0)
        {
            if (context != null)
            {
                final SystemDAO dao = mDB.getSystemDAO();

                for (PopupData poupData : popupList)
                {
                    SystemInfoModel exist = dao.getNotice(poupData.last_epoch);

                    if (exist == null)
                    {
                        NoticeDialog dialog = new NoticeDialog(context);
                        dialog.setPopupData(poupData);
                        // Cancelable, unlike the restriction, maintenance and forced-update
                        // dialogs, because closing a notice has no effect on login.
                        dialog.setCancelable(true);
                        dialog.setOnNoticeDialogListener(new NoticeDialog.OnNoticeDialogListener()
                        {
                            @Override
                            public void onNoticeClose(PopupData popupData)
                            {
                                SystemInfoModel item = new SystemInfoModel();
                                item.type = 0;
                                item.textField = null;
                                item.intField = popupData.last_epoch;

                                dao.insert(item);
                            }
                        });
                        dialog.show();
                    }
                }
            }
        }

        return true;
    }

    private boolean processLoginVersion(JSONObject version, JSONObject appstore)
    {
        String latestVersion = null;
        String latestVersionText = "";
        String leastVersion = null;
        String leastVersionText = "";

        String appstoreLink = null;

        // A missing key throws here and leaves every later value null. For example, with no
        // "least" object, leastVersion and appstoreLink stay null and the check below skips the
        // whole version step.
        try
        {
            latestVersion = version.getJSONObject("latest").getString("android");
            latestVersionText = version.getJSONObject("latest").getString("popup_text");
            leastVersion = version.getJSONObject("least").getString("android");
            leastVersionText = version.getJSONObject("least").getString("popup_text");

            appstoreLink = appstore.getString("android");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // All three values are needed; if any is missing or empty, the version step is skipped and
        // login continues.
        if (TextUtils.isEmpty(latestVersion) ||
                TextUtils.isEmpty(leastVersion) ||
                TextUtils.isEmpty(appstoreLink))
        {
            return true;
        }

        Debug.d(TAG, "client_version -----------------------------------------------------------------------------------------");
        Debug.d(TAG, "latest : " + latestVersion);
        Debug.d(TAG, "least : " + leastVersion);
        Debug.d(TAG, "appstoreLink : " + appstoreLink);
        Debug.d(TAG, "--------------------------------------------------------------------------------------------------------");

        final String appstoreUrl = appstoreLink;
        final String latestUrlText = latestVersionText;

        String version_app = DeviceUtils.getAppVersion(getApplicationContext());

        VersionData vd_app = new VersionData(version_app);
        VersionData vd_least = new VersionData(leastVersion);

        // An app that ranks below the least version gets a non-cancelable dialog whose only button
        // opens the store link. Returning false makes responseLogin stop before server info,
        // config and the login state. Without a visible activity, this gate is passed over.
        if (vd_app.compareTo(vd_least) < 0)
        {
            Context context = mStack.getVisibleActivity();

            if (context != null)
            {
                String message = leastVersionText;

                CommonDialog dialog = new CommonDialog(context);
                dialog.setMessage(message);
                dialog.setLeftButtonText(getString(R.string.dialog_button_update));
                dialog.setCancelable(false);
                dialog.setOnDialogListener(new OnDialogListener()
                {
                    @Override
                    public void onClick(int which)
                    {
                        switch (which)
                        {
                            case 1:
                                startAppUpdate(appstoreUrl);
                                break;
                        }
                    }
                });
                dialog.show();

                return false;
            }
        }

        VersionData vd_latest = new VersionData(latestVersion);

        // Reached when the app is at or above the least version but below the latest: an optional
        // dialog is offered, at most once per day.
        if (vd_app.compareTo(vd_latest) < 0)
        {
            Date date = new Date();
            // yyyyMMdd yields a day string. Declining (which == 2) stores it as the skip date, so
            // the dialog stays hidden for the rest of that day and returns the next day. Unlike
            // the forced dialog, this branch does not return false.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            final String currentDate = dateFormat.format(date);

            String updateSkipDate = mUser.getUpdateSkipDate();

            // 오늘 업데이트를 건너뛰지 않았을 때만 팝업 표시
            if (currentDate != null && !currentDate.equals(updateSkipDate))
            {
                Context context = mStack.getVisibleActivity();

                if (context != null)
                {
                    String message = latestUrlText;

                    CommonDialog dialog = new CommonDialog(context);
                    dialog.setMessage(message);
                    dialog.setLeftButtonText(getString(R.string.dialog_button_update));
                    dialog.setRightButtonText(getString(R.string.dialog_default_button_no));
                    dialog.setOnDialogListener(new OnDialogListener()
                    {
                        @Override
                        public void onClick(int which)
                        {
                            switch (which)
                            {
                                case 1:
                                    startAppUpdate(appstoreUrl);
                                    break;

                                case 2:
                                    mUser.setUpdateSkipDate(currentDate);
                                    break;
                            }
                        }
                    });
                    dialog.show();
                }
            }
        }

        // latestVersion and appstoreUrl are already known to be non-empty here, so this
        // effectively checks only the text. The newest version, its text and the store link are
        // saved as one JSON string in UserManager, whether or not a dialog appeared.
        if (!TextUtils.isEmpty(latestVersion) &&
                !TextUtils.isEmpty(latestVersionText) &&
                !TextUtils.isEmpty(appstoreUrl))
        {
            JSONObject updateObject = new JSONObject();

            try
            {
                updateObject.put("latest", latestVersion);
                updateObject.put("latestText", latestVersionText);
                updateObject.put("appstoreUrl", appstoreUrl);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            mUser.setUpdateInfo(updateObject.toString());
        }

        return true;
    }

    /**
     * Overwrites only the settings the server actually sends; empty strings and a port of 0 keep
     * the stored values.
     */
    private boolean processLoginServer(SB_LOGIN_ACK.ServerInfo serverInfo)
    {
        if (!TextUtils.isEmpty(serverInfo.image_upload_ip))
        {
            mUser.setImageServerIp(serverInfo.image_upload_ip);
        }

        if (serverInfo.image_upload_port != 0)
        {
            mUser.setImageServerPort(serverInfo.image_upload_port);
        }

        if (!TextUtils.isEmpty(serverInfo.bbs_web))
        {
            mUser.setWebServerURL(serverInfo.bbs_web);
        }

        return true;
    }

    private boolean processLoginClient(SB_LOGIN_ACK.ClientSwitch clientInfo)
    {
        return true;
    }

    /**
     * A flag of 0 turns a feature on and any other value turns it off. For example,
     * online_noti_off 1 and push_sound_off 0 mean notifications off and sound on; showNotification
     * reads both settings.
     */
    private boolean processLoginConfig(SB_LOGIN_ACK.ConfigList configList)
    {
        boolean useAlarmNotification = configList.online_noti_off == 0;
        boolean useAlarmSound = configList.push_sound_off == 0;

        mUser.setAlarmNotification(useAlarmNotification);
        mUser.setAlarmSound(useAlarmSound);

        return true;
    }

    private boolean processCategoryList(String categoryList)
    {
        saveAdviceCategoryList(categoryList);

        return true;
    }

    /**
     * Shuts the app down while the process stays alive: it clears the notification, finishes every
     * tracked activity, marks the app as in the background, and closes file peers before the
     * network.
     */
    public void onApplicationDestory()
    {
        clearNotification();

        mStack.finishAll();

        mIsForeground = false;

        mFilePeer.close();

        int delay = 0;

        // 전송 중이 데이터가 있다면 종료 딜레이 할당
        if (mFilePeer.getDeployFileCount() > 0)
        {
            delay = 1000;
        }

        // The no-argument Handler binds to the calling thread's looper, so this must run on a
        // thread that has one. The network closes after 0 ms, or after 1000 ms when file
        // deployments are still counted after the peers are closed.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mNetwork.close();
            }
        }, delay);
    }

    public void onApplicationBackground(Activity activity)
    {
        mIsForeground = false;
    }

    public void onApplicationForeground(Activity activity)
    {
        onApplicationForeground(activity, false);
    }

    /**
     * On every return to the foreground, clears the badge and the notification and, in lock mode,
     * puts the lock screen on top; immediate is passed as its isFirst extra.
     */
    public void onApplicationForeground(Activity activity, boolean immediate)
    {
        mIsForeground = true;

        updateBadge(0);

        clearNotification();

        if (mUser.isLockMode())
        {
            mStack.setLockScreen(true);

            Intent lockScreen = new Intent(this, CommonLockScreenActivity.class);
            // NEW_TASK is required when starting an activity from the Application context.
            lockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            lockScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            lockScreen.putExtra("isFirst", immediate);
            startActivity(lockScreen);
        }
    }

    /**
     * Tears the app down, then posts the MainActivity launch to the calling thread's queue, so the
     * launch runs only after this call has returned.
     */
    private void onRestartApplication()
    {
        onApplicationDestory();

        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP with NEW_TASK starts MainActivity in a task, removing any activities
                // above an existing instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Stores a new push token in the GCM slot or the other slot, chosen by isGCM. The server is
     * told only when the token changed and the user is registered; tokens that differ only in
     * letter case count as unchanged. The request always carries both tokens with their CRC32
     * values, read back from UserManager after the update, and its answer is routed to
     * responseUpdatePushId.
     */
    private void onPushRegistered(PushRegisteredData pushData)
    {
        String newRegisteredId = pushData.registeredId;

        String oldRegisteredId;

        if (pushData.isGCM)
        {
            oldRegisteredId = mUser.getPushId();
            mUser.setPushId(newRegisteredId);
        }
        else
        {
            oldRegisteredId = mUser.getChinaPushId();
            mUser.setChinaPushId(newRegisteredId);
        }

        // 저장되어 있는 ID와 새롭게 등록된 ID가 다를 때만 리프레시
        if (!oldRegisteredId.equalsIgnoreCase(newRegisteredId))
        {
            if (mUser.isRegistered())
            {
                SB_UPDATE_PUSH_ID_REQ req = new SB_UPDATE_PUSH_ID_REQ();

                req.push_id = mUser.getPushId();
                req.push_id_crc = MathUtils.getCrc32(req.push_id);
                req.china_push_id = mUser.getChinaPushId();
                req.china_push_id_crc = MathUtils.getCrc32(req.china_push_id);

                mNetwork.sendWithTarget(req, getClass(), SB_UPDATE_PUSH_ID_ACK.class);
            }
        }
    }

    /**
     * Forwards the push to MainActivity, then shows it as an online push, which in
     * showNotification ignores the user's notification switch but still applies the per-push sound
     * rule.
     */
    private void onPushReceived(PushReceivedData pushData)
    {
        mMessage.send(MessageType.PUSH_RECEIVED, pushData, MainActivity.class);
        showNotification(pushData, true);
    }

    /**
     * Connection changes are passed to the network layer only while the activity stack reports the
     * app as running.
     */
    private void onNetworkChanged()
    {
        if (mStack.isApplicationRunning())
        {
            mNetwork.onNetworkStatusChanged();
        }
    }

    private void onNetworkStatusChanged()
    {
        mMessage.postAll(MessageType.NETWORK_UPDATE_POPUP);
    }

    private void onNetworkDisconnect()
    {
        // do nothing
    }

    /**
     * Drops the connection, tells every listener to reset, and shows the server's message as a
     * toast when one is given.
     */
    private void onNetworkError(String networkMessage)
    {
        mNetwork.disconnet(true);
        mMessage.postAll(MessageType.NETWORK_RESET);

        if (!TextUtils.isEmpty(networkMessage))
        {
            ToastUtils.showNetworkError(networkMessage);
        }
    }

    /**
     * First step of login, also triggered by APP_RELOGIN and NETWORK_KEYEXCHANGE. Its answer comes
     * back as NETWORK_RESPONSE to responseNewConnection, which continues with requestLogin.
     * Returns whatever sendWithTarget reports.
     */
    protected boolean requestNewConnection()
    {
        SB_NEW_CONNECTION_REQ req = new SB_NEW_CONNECTION_REQ();
        return mNetwork.sendWithTarget(req, getClass(), SB_NEW_CONNECTION_ACK.class);
    }

    private void responseNewConnection(SB_NEW_CONNECTION_ACK res)
    {
        // The salt is stored before the login request is built and sent at the end of this method.
        mNetwork.setServerSalt(res.salt);

        String quiz = res.quiz;

        long quizNumber = Long.valueOf(quiz);

        List<Long> factorList = MathUtils.primeFactors(quizNumber);

        long A = 0L;
        long B = 0L;

        // Only a quiz with exactly two prime factors gets a real answer. For example, quiz "15"
        // with factors 3 and 5 gives "[3,5]", while any other factor count sends "[0,0]". Factors
        // are written in the order primeFactors returns them.
        if (factorList.size() == 2)
        {
            try
            {
                A = factorList.get(0);
                B = factorList.get(1);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        String quizAnswer = String.format("[%s,%s]", A, B);

        requestLogin(quizAnswer);
    }

    /**
     * Builds the login request from the stored identity, keys and push tokens plus the quiz
     * answer. The reply arrives as SB_LOGIN_ACK and is handled by responseLogin.
     */
    private boolean requestLogin(String quizAnswer)
    {
        SB_LOGIN_REQ req = new SB_LOGIN_REQ();

        req.quiz_answer = quizAnswer;
        req.session_id = mUser.getSessionId();
        req.mid = mUser.getMid();
        req.device_type = "2";
        req.device_type_string = DeviceUtils.getDeviceType();
        req.device_id = mUser.getDeviceId();
        req.device_id_crc = mUser.getDeviceIdCrc();
        req.simple_auth_key = mUser.getSimpleAuthKey();
        req.nation_code = mUser.getCountryPrefix();
        req.ipn = mUser.getGlobalPhoneNumber();
        req.local_pn = mUser.getPhoneNumber();
        req.email = mUser.getEmail();
        req.push_id = mUser.getPushId();
        req.push_id_crc = MathUtils.getCrc32(req.push_id);
        req.facebook_id = "";
        req.client_nonce = mUser.getNonce();
        req.client_nonce_hash = mUser.getNonceHash();
        req.server_nonce_hash = mUser.getServerNonceHash();
        // getRawOffset is the zone's standard offset from UTC in milliseconds, ignoring daylight
        // saving.
        req.time_zone = String.valueOf(TimeZone.getDefault().getRawOffset());
        req.local_time = String.valueOf(TimeUtils.getNow());
        req.lang_code = mUser.getLanguageCode();
        req.client_version = DeviceUtils.getAppVersion(getApplicationContext());
        req.china_push_id = mUser.getChinaPushId();
        req.china_push_id_crc = MathUtils.getCrc32(req.china_push_id);

        // A saved wake-up push is reported here; when there is none, empty strings are sent.
        if (mPushIntentData != null)
        {
            req.wake_push_type = mPushIntentData.pushType;
            req.wake_push_text = mPushIntentData.pushText;
        }
        else
        {
            req.wake_push_type = "";
            req.wake_push_text = "";
        }

        return mNetwork.sendWithTarget(req, getClass(), SB_LOGIN_ACK.class);
    }

    /**
     * Applies a login answer. A foreign id only switches the main server host and reconnects.
     * Otherwise the sections run in a fixed order, and any gate that returns false skips
     * everything after it, including the move to LOGIN state. Login counts as successful only when
     * a non-empty temp_session_id arrived.
     */
    private void responseLogin(SB_LOGIN_ACK res)
    {
        // Cleared on any answer, so a saved wake-up push is sent in at most one login request.
        mPushIntentData = null;

        boolean isLoginSucess = false;

        if (res.isForeignId())
        {
            mUser.setMainServerHost(res.reconnect_ip);
            mNetwork.reconnect();
        }
        else
        {
            //--------------------------------------
            // ID 파트
            //--------------------------------------
            SB_LOGIN_ACK.Id id = res.id;

            if (id != null)
            {
                if (!TextUtils.isEmpty(id.mid))
                {
                    mUser.setMid(id.mid);
                }
                if (!TextUtils.isEmpty(id.session_id))
                {
                    mUser.setSessionId(id.session_id);
                }
                if (!TextUtils.isEmpty(id.temp_session_id))
                {
                    isLoginSucess = true;
                    mNetwork.setTempSessionId(id.temp_session_id);
                }
            }

            //--------------------------------------
            // Key 파트
            //--------------------------------------
            SB_LOGIN_ACK.Key key = res.key;

            if (key != null)
            {
                if (!TextUtils.isEmpty(key.simple_auth_key))
                {
                    mUser.setSimpleAuthKey(key.simple_auth_key);
                }
                if (!TextUtils.isEmpty(key.server_nonce))
                {
                    mUser.setServerNonce(key.server_nonce);
                }
            }

            //--------------------------------------
            // Restriction 파트
            //--------------------------------------
            SB_LOGIN_ACK.Restriction restriction = res.restriction;

            if (restriction != null)
            {
                if (!processLoginRestriction(restriction))
                    return;
            }

            //--------------------------------------
            // Maintenance 파트
            //--------------------------------------

            SB_LOGIN_ACK.Maintenance maintenance = res.maintenance;

            if (maintenance != null)
            {
                if (!processLoginMaintenance(maintenance))
                    return;
            }

            //--------------------------------------
            // Popup 파트
            //--------------------------------------
            if (res.popup != null)
            {
                if (!processLoginPopup(res.popup))
                    return;
            }

            //--------------------------------------
            // Version 파트
            //--------------------------------------
            if (res.client_version != null && res.client_appstore_link != null)
            {
                if (!processLoginVersion(res.client_version, res.client_appstore_link))
                    return;
            }

            //--------------------------------------
            // ServerInfo 파트
            //--------------------------------------
            SB_LOGIN_ACK.ServerInfo serverInfo = res.server_info;

            if (serverInfo != null)
            {
                if (!processLoginServer(serverInfo))
                    return;
            }

            //--------------------------------------
            // ClientSwitch 파트
            //--------------------------------------
            SB_LOGIN_ACK.ClientSwitch clientInfo = res.client_switch;

            if (clientInfo != null)
            {
                if (!processLoginClient(clientInfo))
                    return;
            }

            //--------------------------------------
            // ConfigList 파트
            //--------------------------------------
            SB_LOGIN_ACK.ConfigList configList = res.config_list;

            if (configList != null)
            {
                if (!processLoginConfig(configList))
                    return;
            }

            //--------------------------------------
            // Category List 파트
            //--------------------------------------
            if (!TextUtils.isEmpty(res.category_list))
            {
                if (!processCategoryList(res.category_list))
                    return;
            }

            //--------------------------------------
            // Join step 파트
            //--------------------------------------
            if (isLoginSucess)
            {
                // 로그인 성공
                mNetwork.updateState(NetworkManager.State.LOGIN);

                // LOGIN state is set before the join steps are read, so it stays set even when a
                // step below restarts the app or ends the loop.
                if (res.join_step_flags != null)
                {
                    JSONArray steps = res.join_step_flags;
                    int length = steps.length();

                    // Steps are checked in array order and unknown names are skipped.
                    // device_verify_required ends the whole method, so any steps after it are
                    // never read; an entry that cannot be read is logged and skipped.
                    for (int i = 0; i < length; i++)
                    {
                        try
                        {
                            String step = steps.getString(i);

                            if (step != null)
                            {
                                if ("pn_verify_required".equalsIgnoreCase(step))
                                {
                                    // 이미 회원가입상태라면 사용자 정보를 지우고
                                    // 앱 종료 후 다시 시작한다.
                                    if (mUser.isRegistered())
                                    {
                                        // User data is cleared and the network closed before
                                        // onRestartApplication tears the app down and relaunches
                                        // MainActivity.
                                        mUser.clear();
                                        mNetwork.close();
                                        onRestartApplication();
                                    }
                                }
                                else if ("device_verify_required".equalsIgnoreCase(step))
                                {
                                    // 단말기 인증이 필요한 상태
                                    return;
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void responseUpdatePushId(SB_UPDATE_PUSH_ID_ACK res)
    {
        // do nothing
    }

    /**
     * Single entry point for bus messages addressed to this class. Each type casts its data to the
     * shape its handler expects, and unmatched types are ignored. NETWORK_RESPONSE carries answers
     * to requests sent with this class as target and is routed by response class.
     */
    @Override
    public void onMessageReceive(MessageData msgData)
    {
        if (msgData.type == MessageType.APP_RESTART)
        {
            onRestartApplication();
        }
        else if (msgData.type == MessageType.APP_UPDATE)
        {
            // APP_UPDATE data is the store URI string handed to startAppUpdate.
            startAppUpdate((String) msgData.data);
        }
        else if (msgData.type == MessageType.PUSH_REGISTERED)
        {
            onPushRegistered((PushRegisteredData) msgData.data);
        }
        else if (msgData.type == MessageType.PUSH_RECEIVED)
        {
            onPushReceived((PushReceivedData) msgData.data);
        }
        else if (msgData.type == MessageType.NETWORK_CHANGED)
        {
            onNetworkChanged();
        }
        else if (msgData.type == MessageType.NETWORK_STATUS_CHANGE)
        {
            onNetworkStatusChanged();
        }
        else if (msgData.type == MessageType.NETWORK_DISCONNECT)
        {
            onNetworkDisconnect();
        }
        else if (msgData.type == MessageType.NETWORK_ERROR)
        {
            onNetworkError((String) msgData.data);
        }
        else if (msgData.type == MessageType.APP_RELOGIN)
        {
            // APP_RELOGIN and NETWORK_KEYEXCHANGE both restart the handshake from the connection
            // request.
            requestNewConnection();
        }
        else if (msgData.type == MessageType.NETWORK_KEYEXCHANGE)
        {
            requestNewConnection();
        }
        else if (msgData.type == MessageType.APP_SHOW_DEBUG)
        {
            // 디버깅용 토스트 팝업
            ToastUtils.showDebug((String) msgData.data);
        }
        else if (msgData.type == MessageType.APP_SHOW_ERROR)
        {
            // 응답결과 에러에 대한 토스트 팝업
            ToastUtils.showResponseError((BaseTcpResponse) msgData.data);
        }
        else if (msgData.type == MessageType.APP_REQUEST_TALK)
        {
            // Talk requests are sent with MainActivity as target, so their P2P_TALK_ACK answers go
            // there rather than to this class.
            mNetwork.sendWithTarget((BaseTcpRequest) msgData.data, MainActivity.class, P2P_TALK_ACK.class);
        }
        else if (msgData.type == MessageType.APP_UPDATE_CATEGORY_LIST)
        {
            saveAdviceCategoryList((String) msgData.data);
        }
        else if (msgData.type == MessageType.NETWORK_RESPONSE)
        {
            BaseTcpResponse res = (BaseTcpResponse) msgData.data;

            if (res instanceof SB_NEW_CONNECTION_ACK)
            {
                responseNewConnection((SB_NEW_CONNECTION_ACK) res);
            }
            else if (res instanceof SB_LOGIN_ACK)
            {
                responseLogin((SB_LOGIN_ACK) res);
            }
            else if (res instanceof SB_UPDATE_PUSH_ID_ACK)
            {
                responseUpdatePushId((SB_UPDATE_PUSH_ID_ACK) res);
            }
        }
    }
}
