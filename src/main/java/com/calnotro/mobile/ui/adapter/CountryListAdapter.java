/*
 * Shows a country list split into header rows and country rows, with a search filter and
 * fast-scroll sections. The list passed in becomes the adapter's live data, and a copy taken at
 * construction is the full set every search starts from. CountryFilter builds a list of matching
 * countries, and publishResults copies it into the live list. The notifyDataSetChanged override
 * then rebuilds the section table from whatever headers remain, which keeps getSections and
 * getPositionForSection in step with the rows on screen.
 */
package com.calnotro.mobile.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.utils.ListViewUtils;
import com.calnotro.mobile.ui.data.CountryHeaderData;
import com.calnotro.mobile.ui.data.CountryItemData;
import com.calnotro.mobile.ui.data.HeaderListItemData;

import java.util.ArrayList;
import java.util.List;

public class CountryListAdapter extends ArrayAdapter<HeaderListItemData> implements SectionIndexer {
    /**
     * The ordinals of these two values are the view type ids, so getViewTypeCount returns 2 and
     * recycled views are reused only for rows of the same kind.
     */
    private enum RowType {
        HEADER, ITEM;
    }
    
    private LayoutInflater mInflater;
    private Context        mContext;
    private int            mResource;
    /**
     * The same list object given to the constructor; the filter clears and refills it in place.
     */
    private List<HeaderListItemData> mObjectList;
    /**
     * Snapshot of the full list taken once; later edits to the live list do not reach it, and
     * every non-empty search iterates over it.
     */
    private List<HeaderListItemData> mOriginalList;
    private CountryFilter  mFilter;
    private ListView       mListView;
    
    /**
     * Last constraint seen by the filter; it is set to empty when the search is cleared.
     */
    private String         mSearchText;
    
    /**
     * Maps a section number to its header, whose index field holds that header's position in the
     * current list.
     */
    private SparseArray<CountryHeaderData> mSectionList;
    private String[]      mSections;
    
    public CountryListAdapter(Context context, int resource, List<HeaderListItemData> objects, ListView listView) {
        super(context, resource, objects);
        
        mContext  = context;
        mResource = resource;
        mInflater = LayoutInflater.from(context);
        
        mObjectList  = objects;
        mOriginalList = new ArrayList<HeaderListItemData>(mObjectList);
        
        mFilter = new CountryFilter();
        mListView = listView;
        
        mSectionList = new SparseArray<CountryHeaderData>();
        updateSectionList();
    }
    
    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }
    
    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);
        
        // Positions with no item are treated as ordinary country rows.
        if(object == null) {
            return RowType.ITEM.ordinal();
        }
        
        HeaderListItemData item = (HeaderListItemData)object;
        
        return item.isHeader ? RowType.HEADER.ordinal() : RowType.ITEM.ordinal();
    }
    
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        
        // A view is inflated only when none is recycled; because getItemViewType separates the two
        // kinds, a recycled view already has the layout for this row type.
        if(convertView == null) {
            if(viewType == RowType.HEADER.ordinal()) {
                convertView = mInflater.inflate(R.layout.cell_country_header, null);
            } else {
                // Country rows use the layout id given to the constructor, while header rows use a
                // fixed layout.
                convertView = mInflater.inflate(mResource, null);
            }
        }
        
        if(viewType == RowType.HEADER.ordinal()) {
            CountryHeaderData header = (CountryHeaderData)this.getItem(position);
            
            TextView txt_name = (TextView)ListViewUtils.getView(convertView, R.id.txt_name);
            txt_name.setText(header.title);
        } else {
            TextView txt_country_name = (TextView)ListViewUtils.getView(convertView, R.id.txt_name);
            TextView txt_country_code = (TextView)ListViewUtils.getView(convertView, R.id.txt_code);
            View     v_div            = ListViewUtils.getView(convertView, R.id.v_div);
            
            boolean  isFirstItem = false;
            
            // A country row directly under a header hides its divider. In [header A, Afghanistan,
            // Albania], position 1 follows the header and hides it, while position 2 shows it.
            // Position 0 keeps its divider when it is a country, as after a search that returns
            // only countries.
            if(position > 0) {
                final int previewViewType = getItemViewType(position-1);
                
                if(previewViewType == RowType.HEADER.ordinal()) {
                    isFirstItem = true;
                }
            }
            
            if(isFirstItem) {
                v_div.setVisibility(View.INVISIBLE);
            } else {
                v_div.setVisibility(View.VISIBLE);
            }
            
            CountryItemData country = (CountryItemData)this.getItem(position);
            
            if(country != null) {
                txt_country_name.setText(country.name);
                // Dialing numbers are shown with a leading plus sign.
                txt_country_code.setText("+" + country.number);
            }
        }
        
        return convertView;
    }
    
    @Override
    public Filter getFilter() {
        return mFilter;
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Sections are recomputed after every change so header positions match the rows now shown.
        updateSectionList();
    }
    
    /**
     * Walks the current rows and numbers the headers in order. For [header A, item, item, header
     * B, item], section 0 maps to position 0, section 1 to position 3, and mSections becomes the
     * two titles. The position is written into the header objects themselves, which are shared
     * with the snapshot. After a search, which keeps no headers, the table ends up empty.
     */
    private void updateSectionList() {
        mSectionList.clear();
        
        List<String> sectionList = new ArrayList<String>();
        
        final int  count  = this.getCount();
        
        int sectionIndex = 0;
        
        for(int i = 0; i < count; i++) {
            HeaderListItemData item = getItem(i);
            
            if(item != null && item.isHeader) {
                CountryHeaderData data = (CountryHeaderData)item;
                
                data.index = i;
                
                sectionList.add(data.title);
                mSectionList.put(sectionIndex, data);
                
                sectionIndex++;
            }
        }
        
        mSections = sectionList.toArray(new String[0]);
    }
    
    @Override
    public Object[] getSections() {
        return mSections;
    }
    
    @Override
    public int getPositionForSection(int sectionIndex) {
        CountryHeaderData data = mSectionList.get(sectionIndex);
        
        // An unknown section number falls back to the top of the list.
        return (data != null) ? data.index : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }
    
    private class CountryFilter extends Filter {
        @SuppressLint("DefaultLocale")        
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            
            // With a non-empty constraint only country rows are tested and kept, so the result
            // contains no headers.
            if(constraint != null && constraint.length() != 0) {
                mSearchText = constraint.toString();
                
                List<HeaderListItemData> searchList = new ArrayList<HeaderListItemData>();
                
                for(HeaderListItemData item : mOriginalList) {
                    if(!item.isHeader) {
                        CountryItemData data = (CountryItemData)item;
                        
                        boolean isMatch = false;
                        
                        // The constraint is upper-cased and looked for as a substring in the name,
                        // search, code and number fields in turn, and the first hit adds the
                        // country. The fields themselves are not converted, so matches depend on
                        // how their values are stored.
                        String searchText = mSearchText.toUpperCase();
                        
                        if(data.getName().indexOf(searchText) != -1) {
                            isMatch = true;
                        } else if(data.getSearch().indexOf(searchText) != -1) {
                            isMatch = true;
                        } else if(data.getCode().indexOf(searchText) != -1) {
                            isMatch = true;
                        } else if(data.getNumber().indexOf(searchText) != -1) {
                            isMatch = true;
                        }
                        
                        if(isMatch) {
                            searchList.add(data);
                        }
                    }
                }
                
                results.values = searchList;
                results.count  = searchList.size();
            } else {
                // A null or empty constraint restores the full list, headers included.
                mSearchText = "";
                
                // The snapshot itself is handed over, and publishResults only copies its elements
                // into the live list, so the snapshot is not altered.
                results.values = mOriginalList;
                results.count  = mOriginalList.size();
            }
            
            return results;
        }
        
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs performFiltering on a worker thread and publishResults on the UI thread,
            // so the live list is changed only here.
            mObjectList.clear();
            mObjectList.addAll((List<HeaderListItemData>)results.values);
            notifyDataSetChanged();
            
            // Scrolls back to the top after each filter pass, and any exception thrown by
            // setSelection is swallowed.
            if(mListView != null) {
                try {
                    mListView.setSelection(0);
                } catch(Exception ex) {}
            }
        }
    }    
}
