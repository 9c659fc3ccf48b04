/*
 * Builds a sectioned, searchable list of countries from the CountryCodes string array and hands
 * back the code of the country the user taps. onCreate reads the extras, then fills mCountryList,
 * binds it to the adapter and wires the search box, in that order, because the adapter needs the
 * filled list and the search listeners need both the adapter and the list view. A tap either
 * applies the code directly to the advice profile (isBoard mode) or returns it as the activity
 * result, while the back button returns RESULT_CANCELED. Search box focus, its text and keyboard
 * visibility together drive the hint, the fast scroller and a tap-to-dismiss overlay.
 */
package com.calnotro.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.contact.ContactLocaleUtils;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.ui.adapter.CountryListAdapter;
import com.calnotro.mobile.ui.custom.CountryIndexableListView;
import com.calnotro.mobile.ui.data.CountryHeaderData;
import com.calnotro.mobile.ui.data.CountryItemData;
import com.calnotro.mobile.ui.data.HeaderListItemData;
import com.calnotro.mobile.ui.view.AdviceView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class RegisterPhoneCountryActivity extends BaseActivity {

    CountryIndexableListView lst_country;

    EditText edt_search;

    View rl_search_hint;

    View v_search_overlay;

    private CountryListAdapter mAdapter;
    /**
     * Flat adapter data, filled once by initListData: each CountryHeaderData sits directly before
     * the first country of its section, and CountryItemData rows follow.
     */
    private List<HeaderListItemData> mCountryList;
    /**
     * The entry whose code equals the countryCode extra, used only to scroll the list to it at
     * start; null when the extra is absent or nothing matches.
     */
    private CountryItemData mCurrentCountry;

    /**
     * True when the isBoard extra is set; it switches a tap from returning a result to updating
     * the advice profile country directly.
     */
    private boolean mIsBoard;

    /**
     * Code to preselect; it is compared case-sensitively against upper-cased codes, so it must
     * arrive upper-case to match.
     */
    private String mCountryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs only when mIsRestart is false, so a restarted instance builds no layout or
        // list here.
        if (!mIsRestart) {
            setContentView(R.layout.activity_register_phone_country);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mIsBoard = extras.getBoolean("isBoard", false);
                mCountryCode = extras.getString("countryCode");
            }

            initCommonView();
            initListData();
            initListView();
            initSearchView();
        }
    }

    private void initCommonView() {
        findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
        TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
        txt_title.setText(getString(R.string.register_country_title));
    }

    @SuppressLint("DefaultLocale")
    private void initListData() {
        mCountryList = new ArrayList<HeaderListItemData>();

        ContactLocaleUtils contact = ContactLocaleUtils.getInstance(null);
        List<CountryItemData> countryItemList = new ArrayList<CountryItemData>();

        // Each entry is read as "number,code"; for example "1, us" yields number "1" and code
        // "us", stored as "US". An entry without a comma throws ArrayIndexOutOfBoundsException.
        String[] lines = getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String[] codes = line.split(",");
            String code = codes[1].trim();
            String number = codes[0].trim();

            // The display name comes from the device's default locale, and codes for which it is
            // empty are dropped.
            Locale locale = new Locale("", code);
            String name = locale.getDisplayCountry();
            if (!TextUtils.isEmpty(name)) {
                CountryItemData data = new CountryItemData();
                data.name = name;
                data.code = code.toUpperCase();
                data.number = number;
                // Section label, bucket index and search key all come from ContactLocaleUtils,
                // computed from the localized name; the section drives the headers below and the
                // bucket index is the primary sort key.
                data.section = contact.getLabel(name);
                data.sort = contact.getBucketIndex(name);
                data.search = contact.getSortKey(name);
                countryItemList.add(data);
            }
        }

        final Locale locale = Locale.getDefault();
        final Collator collator = Collator.getInstance(locale);
        // Orders by bucket index first and, within one bucket, by the default locale's Collator on
        // the display name, so names follow the user's language ordering.
        Collections.sort(countryItemList, new Comparator<CountryItemData>() {
            @Override
            public int compare(CountryItemData lhs, CountryItemData rhs) {
                return lhs.sort < rhs.sort ? -1 : lhs.sort > rhs.sort ? 1 : collator.compare(
                        lhs.name, rhs.name);
            }
        });

        CountryItemData currentCountryData = null;
        String section;
        // Remembers sections that already have a header, so each section gets exactly one header,
        // placed before its first country in sorted order.
        Set<String> headerSet = new HashSet<String>();
        for (CountryItemData item : countryItemList) {
            section = item.section;
            // Countries with an empty section label are left out of the list entirely, so they can
            // never be shown or selected.
            if (!TextUtils.isEmpty(section)) {
                if (!headerSet.contains(section)) {
                    headerSet.add(section);
                    CountryHeaderData header = new CountryHeaderData();
                    header.isHeader = true;
                    header.title = section;
                    mCountryList.add(header);
                }
                mCountryList.add(item);
                // If several entries share the code, the last one wins; a null mCountryCode never
                // matches.
                if (item.code.equals(mCountryCode)) {
                    currentCountryData = item;
                }
            }
        }

        mCurrentCountry = currentCountryData;
    }

    private void initListView() {
        lst_country = (CountryIndexableListView) findViewById(R.id.lst_country);

        mAdapter = new CountryListAdapter(getBaseContext(),
                R.layout.cell_country_item, mCountryList, lst_country);

        lst_country.setAdapter(mAdapter);
        lst_country.setFastScrollEnabled(true);

        // indexOf counts header rows too, which lines up with the adapter positions because the
        // adapter is built on this same list; -1 means no country matched and no scrolling
        // happens.
        int currentIndex = mCountryList.indexOf(mCurrentCountry);
        if (currentIndex != -1) {
            lst_country.setSelection(currentIndex);
        }

        lst_country.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is resolved through the adapter, so after filtering it refers to
                // the filtered rows; header rows are ignored.
                HeaderListItemData item = (HeaderListItemData) mAdapter.getItem(position);
                if (item != null && !item.isHeader) {
                    CountryItemData data = (CountryItemData) item;
                    if (data != null) {
                        if (mIsBoard) {
                            // Board mode saves the choice as the advice profile country, sends
                            // ADVICE_COUNTRY_CHANGE to AdviceView and calls sStack.finishAll(1)
                            // instead of returning a result.
                            sUser.setAdviceProfileCountry(data.code);
                            sMessage.send(MessageType.ADVICE_COUNTRY_CHANGE, null, AdviceView.class);
                            sStack.finishAll(1);
                        } else {
                            // Otherwise the caller receives the upper-cased code under the
                            // countryCode extra with RESULT_OK.
                            Intent intent = new Intent();
                            intent.putExtra("countryCode", data.code);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }
            }
        });

    }

    private void initSearchView() {
        edt_search = (EditText) findViewById(R.id.edt_search);
        rl_search_hint = findViewById(R.id.rl_search_hint);

        v_search_overlay = findViewById(R.id.v_search_overlay);
        // The overlay starts hidden and is shown only while the search box has focus and is empty;
        // tapping it hides the keyboard.
        v_search_overlay.setVisibility(View.GONE);
        v_search_overlay.setOnClickListener(mClickListener);

        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change refilters the adapter, including a change back to empty text, which
                // filters with an empty query.
                mAdapter.getFilter().filter(s);
                if (edt_search.hasFocus() && TextUtils.isEmpty(s.toString())) {
                    v_search_overlay.setVisibility(View.VISIBLE);
                } else {
                    v_search_overlay.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        edt_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus hides the hint and the fast scroller; losing it restores them only
                // if no query remains, so a filtered list keeps them hidden.
                if (hasFocus) {
                    rl_search_hint.setVisibility(View.GONE);
                    lst_country.hideScroller();
                    v_search_overlay.setVisibility(View.VISIBLE);
                } else {
                    if (TextUtils.isEmpty(edt_search.getText().toString())) {
                        rl_search_hint.setVisibility(View.VISIBLE);
                        lst_country.showScroller();
                    } else {
                        rl_search_hint.setVisibility(View.GONE);
                        lst_country.hideScroller();
                    }
                    v_search_overlay.setVisibility(View.GONE);
                }
            }
        });
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_header_left:
                    doBack();
                    break;
                case R.id.v_search_overlay:
                    sKeyboard.hideKeyboard(edt_search);
                    break;
                default:
                    break;
            }
        }
    };

    private void doBack() {
        Intent intent = new Intent();
        // Back gives the caller RESULT_CANCELED with an empty intent, so there is no countryCode
        // extra.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onKeyboardChange(boolean isVisible) {
        // Clearing the text before the focus makes the focus-loss handler see an empty box:
        // setText("") refilters to the full list and, with focus still held, briefly shows the
        // overlay; clearFocus then hides the overlay and restores the hint and scroller. In the
        // reverse order the stale query would keep the hint hidden.
        if (isVisible == false) {
            edt_search.setText("");
            edt_search.clearFocus();
        }
    }

}
