/*
 * Reports a board post or a reply for a reason chosen from the ReportReasonList array. The
 * header's right button stays disabled until a reason is picked. Tapping it sends a "report"
 * BBS_ACTION_REQ carrying the post id, temp id, the reply id for reply reports, and the reason's
 * text. The answer comes back through onMessageReceive. On success, responseActionBbs shows a
 * toast, sets RESULT_OK and finishes. Without intent extras the screen closes at once.
 */
package com.calnotro.mobile.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.ToastUtils;
import com.calnotro.mobile.nets.tcp.message.BBS_ACTION_ACK;
import com.calnotro.mobile.nets.tcp.message.BBS_ACTION_REQ;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.ui.adapter.AdviceProfileSelectListAdapter;
import com.calnotro.mobile.ui.data.AdviceProfileItemData;

import java.util.ArrayList;
import java.util.List;

public class AdviceReportActivity extends BaseActivity {
    /**
     * Read from the "isReply" extra; decides whether reply_id is added to the request in doSend.
     */
    private boolean mIsReply; // 댓글 신고 여부
    
    private String mId;
    private String mReplyId;
    private String mTempId;
    
    Button btn_header_right;
    
    private List<AdviceProfileItemData> mSelectList;
    
    ListView lst_select;
    private AdviceProfileSelectListAdapter mAdapter;
    
    /**
     * Holds the label of the chosen reason, not its code; null until a reason is tapped, which
     * keeps the send button disabled.
     */
    private String mContents;
    
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_header_right:
                doSend();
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
            AdviceProfileItemData data = (AdviceProfileItemData)mAdapter.getItem(position);
            if (data != null) {
                // The adapter is keyed by code while the request carries the label, so both are
                // updated here.
                mContents = data.text;
                mAdapter.setSelect(data.code);
                updateValidation();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!mIsRestart) {
            setContentView(R.layout.activity_advice_report);
            
            Bundle b = getIntent().getExtras();
            // With no extras there is nothing to report, so the activity finishes and returns
            // before any view is set up.
            if (b == null) {
                doBack();
                return;
            }
            mIsReply = b.getBoolean("isReply");
            mId = b.getString("id");
            mReplyId = b.getString("reply_id");
            mTempId = b.getString("temp_id");
            
            initCommonView();
            initListView();
        }
    }
    
    /*** 공통 UI 초기화 ****************************************************************************/
    private void initCommonView() {
        findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
        
        TextView txt_title =  (TextView)findViewById(R.id.txt_header_title);
        txt_title.setText(getString(R.string.board_report_title));
        
        btn_header_right = (Button)findViewById(R.id.btn_header_right);
        btn_header_right.setText(getString(R.string.board_report_button));
        btn_header_right.setOnClickListener(mClickListener);
        
        // Runs while mContents is still null, so the button starts disabled; btn_header_right must
        // be assigned first.
        updateValidation();
    }
    
    /*** 신고 사유 ********************************************************************************/
    private void initListView() {
        mSelectList = new ArrayList<AdviceProfileItemData>();
        
        Resources res = getResources();
        String[] typeArray = res.getStringArray(R.array.ReportReasonList);
        for (int i = 0; i < typeArray.length; ++i) {
            // The code is the index as a string, e.g. the third reason gets "2"; it only drives
            // selection in the adapter and is not sent.
            mSelectList.add(new AdviceProfileItemData(String.valueOf(i), typeArray[i]));
        }
        
        lst_select = (ListView)findViewById(R.id.lst_select);
        mAdapter = new AdviceProfileSelectListAdapter(getBaseContext(), mSelectList);
        lst_select.setAdapter(mAdapter);
        lst_select.setOnItemClickListener(mItemClickListener);
    }
    
    /*** 이벤트 처리 *******************************************************************************/
    private void doBack() {
        finish();
    }

    private void doSend() {
        BBS_ACTION_REQ req = new BBS_ACTION_REQ();
        req.action = "report";
        req.id = mId;
        // reply_id is filled only for reply reports; id, temp_id and the reason text are set in
        // both cases.
        if (mIsReply) {
            req.reply_id = mReplyId;
        }
        req.temp_id = mTempId;
        req.report_contents = mContents;
        requestActionBbs(req);
    }

    private boolean updateValidation() {
        boolean isValidation = true;
        // TextUtils.isEmpty treats both null and "" as no reason chosen.
        if (TextUtils.isEmpty(mContents)) {
            isValidation = false;
        }
        btn_header_right.setEnabled(isValidation);
        
        return isValidation;
    }
    
    /** 게시글/댓글 액션 */
    private boolean requestActionBbs(BBS_ACTION_REQ req) {
        return sNetwork.sendWithTarget(req, getClass(), BBS_ACTION_ACK.class);
    }

    protected void responseActionBbs(BBS_ACTION_ACK res) {
        // On a failed response nothing happens, so the screen stays open with the reason still
        // selected and can be sent again.
        if (res.isSuccess()) {
            String message = getString(R.string.board_report_toast);
            ToastUtils.showToast(message);
            
            setResult(RESULT_OK);
            finish();
        }
    }
    
    /*** Message Receiver **************************************************************************/
    
    @Override
    public void onMessageReceive(MessageData message) {
        super.onMessageReceive(message);
        
        // Only network responses of type BBS_ACTION_ACK are handled here; any other message is
        // left to the base class call above.
        if (message.type == MessageType.NETWORK_RESPONSE) {
            BaseTcpResponse res = (BaseTcpResponse)message.data;
            if (res instanceof BBS_ACTION_ACK) {
                responseActionBbs((BBS_ACTION_ACK)res);
            }
        }
    }
}
