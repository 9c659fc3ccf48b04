/*
 * Base for main-screen views that react to page switches: onMessageReceive keeps only
 * MAIN_PAGE_CHANGE messages and passes their MainPageChangeData to onMainPageChange.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.message.args.MainPageChangeData;

public class MainBaseView extends BaseView {

    public MainBaseView(Context context) {
        super(context);
    }

    public MainBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing by default; subclasses override it to react to the page change.
     */
    protected void onMainPageChange(MainPageChangeData args) {

    }

    @Override
    public void onMessageReceive(MessageData message) {
        // message.data is cast directly, so a MAIN_PAGE_CHANGE message must carry
        // MainPageChangeData. Other types are ignored here, and BaseView's own onMessageReceive is
        // not called.
        if (message.type == MessageType.MAIN_PAGE_CHANGE) {
            onMainPageChange((MainPageChangeData) message.data);
        }
    }
}
