/*
 * Base layout for the app's screen views: it gives subclasses the shared manager singletons and
 * ties each attached view into the message bus. While attached, the view is registered as a
 * listener keyed by its runtime class, so messages addressed to that subclass reach
 * onMessageReceive. Keyboard-change messages become onKeyboardChange calls, which subclasses
 * override. Loading indicators are shown and hidden by messaging MainActivity rather than by
 * calling it directly.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.calnotro.mobile.MainActivity;
import com.calnotro.mobile.app.UIApplication;
import com.calnotro.mobile.common.manager.ActivityStackManager;
import com.calnotro.mobile.common.manager.DataManager;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.OnMessageListener;
import com.calnotro.mobile.common.utils.KeyboardHelper;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.nets.NetworkManager;
import com.calnotro.mobile.nets.webrtc.FilePeerManager;

public class BaseView extends RelativeLayout implements OnMessageListener
{
    /**
     * Looked up once when the class loads and shared by every subclass instance.
     */
    protected static UIApplication        sApp      = UIApplication.getInstance();
    protected static UserManager          sUser     = UserManager.getInstance();
    protected static ActivityStackManager sStack    = ActivityStackManager.getInstance();
    protected static KeyboardHelper       sKeyboard = KeyboardHelper.getInstance();
    protected static NetworkManager       sNetwork  = NetworkManager.getInstance();
    protected static FilePeerManager      sFilePeer = FilePeerManager.getInstance();
    protected static MessageManager       sMessage  = MessageManager.getInstance();
    protected static DataManager          sData     = DataManager.getInstance();
    protected static DatabaseManager      sDb       = DatabaseManager.getInstance();

    /**
     * Holds the runtime subclass name, e.g. ContactsAddAccountView for that subclass, not
     * BaseView.
     */
    protected final String TAG = getClass().getSimpleName();

    private String mTitle;

    public BaseView(Context context)
    {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public BaseView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Keyed by the concrete subclass, not BaseView; onDetachedFromWindow removes by the same
        // key, so registration and removal stay paired across attach cycles.
        sMessage.addListener(getClass(), this);
    }

    /**
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        sMessage.removeListener(getClass());
    }

    /**
     * Returns false to report that the back press was not handled; subclasses override it to
     * consume the press.
     */
    public boolean onBackPressed()
    {
        return false;
    }

    public void setTitle(String value)
    {
        mTitle = value;
    }

    public String getTitle()
    {
        return mTitle;
    }

    protected void showLoading()
    {
        showLoading(null);
    }

    protected void showLoading(String message)
    {
        // A null message, as from the no-argument overload, is passed on unchanged as the message
        // data.
        sMessage.send(MessageType.MAIN_SHOW_LOADING, message, MainActivity.class);
    }

    protected void hideLoading()
    {
        sMessage.send(MessageType.MAIN_HIDE_LOADING, null, MainActivity.class);
    }

    protected void onKeyboardChange(boolean isVisible)
    {

    }

    @Override
    public void onMessageReceive(MessageData message)
    {
        if (message.type == MessageType.KEYBOARD_CHANGE)
        {
            // Unboxes the data, so a KEYBOARD_CHANGE message must carry a non-null Boolean or this
            // throws NullPointerException.
            onKeyboardChange((Boolean) message.data);
        }
    }
}
