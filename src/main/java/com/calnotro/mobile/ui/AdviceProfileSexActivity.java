/*
 * Lets the user pick a sex for the advice profile from a list, either by tapping an entry or by
 * accepting a guess made from the address book, and saves the chosen code on sUser. Either way
 * doNext runs at once. When opened with the "isProfile" extra, it returns RESULT_OK and closes.
 * Otherwise it opens AdviceProfileAgeActivity as the next step. The address-book guess runs only
 * for an incomplete profile when the language code is "ko", and the task is stopped in onDestroy.
 */
package com.calnotro.mobile.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.ui.adapter.AdviceProfileSelectListAdapter;
import com.calnotro.mobile.ui.data.AdviceProfileItemData;
import com.calnotro.mobile.ui.dialog.interfaces.IRunnable;
import com.calnotro.mobile.ui.view.advicectrl.GuessProfileSexWithAddressBookTask;

import java.util.ArrayList;
import java.util.List;

public class AdviceProfileSexActivity extends BaseActivity {
    /**
     * Read from the "isProfile" extra; stays false when the intent has no extras, so the screen
     * then hides nothing and chains to the age step.
     */
    private boolean mIsProfile; // Profile에서 수정된 페이지 여부
    
    private List<AdviceProfileItemData> mSelectList;
    
    ListView lst_select;
    private AdviceProfileSelectListAdapter mAdapter;
    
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

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item at this position is one built in initListView; its code is marked, stored
            // on the user and followed straight by doNext, so there is no separate confirm step.
            AdviceProfileItemData data = (AdviceProfileItemData)mAdapter.getItem(position);
            if (data != null) {
                mAdapter.setSelect(data.code);
                sUser.setAdviceProfileSex(data.code);
                
                doNext();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup here runs only when mIsRestart is false; otherwise no layout, views or guess task
        // are created in this call.
        if (!mIsRestart) {
            setContentView(R.layout.activity_advice_profile_sex);
            
            Bundle b = getIntent().getExtras();
            if (b != null) {
                mIsProfile = b.getBoolean("isProfile");
            }
            
            // Order matters: mIsProfile must be read before initCommonView hides rl_ment, and
            // mAdapter must exist before processGuessSexType, whose callback calls
            // mAdapter.setSelect.
            initCommonView();
            initListView();
            
            processGuessSexType();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Null when no guess was started, i.e. for a complete profile or a language other than
        // "ko".
        if (mGuessProfileSexTask != null) {
            mGuessProfileSexTask.stopTask();
        }
    }
    
    /*** 공통 UI 초기화 ****************************************************************************/
    private void initCommonView() {
        findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
        
        TextView txt_title =  (TextView)findViewById(R.id.txt_header_title);
        txt_title.setText(getString(R.string.board_profile_sex_title));
        
        View rl_ment = findViewById(R.id.rl_ment);
        if (mIsProfile) {
            rl_ment.setVisibility(View.GONE);
        }
    }
    
    /*** 성별 선택 초기화 **************************************************************************/
    private void initListView() {
        mSelectList = new ArrayList<AdviceProfileItemData>();
        
        Resources res = getResources();
        // The two arrays are paired by index: entry i gets keyArray[i] as its code and
        // typeArray[i] as its label, and the loop runs over keyArray's length, so typeArray must
        // be at least as long.
        String[] keyArray = res.getStringArray(R.array.ProfileSexTypeKey);
        String[] typeArray = res.getStringArray(R.array.ProfileSexType);
        for (int i = 0; i < keyArray.length; ++i) {
            mSelectList.add(new AdviceProfileItemData(keyArray[i], typeArray[i]));
        }

        lst_select = (ListView)findViewById(R.id.lst_select);
        mAdapter = new AdviceProfileSelectListAdapter(getBaseContext(), mSelectList);
        lst_select.setAdapter(mAdapter);
        lst_select.setOnItemClickListener(mItemClickListener);

        // 값 미리 채움
        if (sUser.isAdviceProfileComplete()) {
            String sex = sUser.getAdviceProfileSex();
            if (!TextUtils.isEmpty(sex)) {
                mAdapter.setSelect(sex);
            }
        }
    }
    
    /*** 전화번호부 이용한 커뮤니티 성별 추천 ******************************************************/
    private GuessProfileSexWithAddressBookTask mGuessProfileSexTask;
    
    private void processGuessSexType() {
        // Guessing only for an incomplete profile keeps it from overriding a prefilled choice.
        if (!sUser.isAdviceProfileComplete()) {
            UserManager user = UserManager.getInstance();
            String language = user.getLanguageCode();
            
            // 한국어인 경우에만
            if ("ko".equals(language)) {
                // The loading indicator shown here is hidden only inside the callback.
                showLazyLoading();
                mGuessProfileSexTask = new GuessProfileSexWithAddressBookTask(this, new IRunnable<String>() {
                    @Override
                    public void run(String result) {
                        // The callback can arrive after the activity started finishing; it is
                        // ignored then. Exceptions inside are printed and swallowed, leaving the
                        // list for a manual choice.
                        if (!isFinishing()) {
                            try {
                                hideLazyLoading();
                                
                                // An empty guess selects nothing, so the user picks by hand.
                                if (StringUtils.isNotNull(result)) {
                                    mAdapter.setSelect(result);
                                    sUser.setAdviceProfileSex(result);
                                    doNext();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                mGuessProfileSexTask.start((Void) null);
            }
        }
    }
    
    /*** 이벤트 처리 *******************************************************************************/
    
    private void doBack() {
        finish();
    }

    private void doNext() {
        if (mIsProfile) {
            setResult(RESULT_OK);
            finish();
        } else {
            // This branch runs only when mIsProfile is false, so the age screen always receives
            // false here.
            Intent i = new Intent(getBaseContext(), AdviceProfileAgeActivity.class);
            i.putExtra("isProfile", mIsProfile);
            start(i);
        }
    }
}
