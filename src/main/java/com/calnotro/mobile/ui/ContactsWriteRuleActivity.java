/*
 * Shows a fixed rule screen whose only handled control is the header's back button, which finishes
 * the activity.
 */
package com.calnotro.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calnotro.mobile.R;

/**
 * Rules for sending a message, opened from ContactsWriteTypeActivity and AdviceWriteActivity. The
 * rule texts and art are fixed in the layout.
 */
public class ContactsWriteRuleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and header are set up only when the BaseActivity flag mIsRestart is false.
        if (mIsRestart == false) {
            setContentView(R.layout.activity_contacts_write_rule);

            initCommonView();
        }
    }

    private void initCommonView() {
        findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);

        TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
        txt_title.setText(getString(R.string.contact_send_rule_title));
    }

    /**
     * One listener for the screen's clicks, dispatched by view id. Ids other than the back button
     * do nothing.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
            case R.id.btn_header_left:
                doBack();
                break;
            }
        }
    };

    /**
     * finish closes this screen; it holds no state to save.
     */
    private void doBack() {
        finish();
    }
}
