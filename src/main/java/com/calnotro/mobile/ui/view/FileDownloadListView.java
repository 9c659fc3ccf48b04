/*
 * List of ongoing file downloads built on FileBaseListView. Its hooks provide a DOWNLOAD adapter
 * over FileDAO.getDownloadListCursor(true), an empty-state view and a row listener. Cancel asks
 * for confirmation before calling sFilePeer.cancelDownloadFile. Pause and resume call sFilePeer
 * directly. After each of the three actions FILE_LIST_INVALIDATE is posted so the lists re-query
 * their cursors. Play does nothing here.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.db.dao.FileDAO;
import com.calnotro.mobile.db.model.FileModel;
import com.calnotro.mobile.ui.ChatsFileInfoActivity;
import com.calnotro.mobile.ui.adapter.FileInfoListAdapter;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;

public class FileDownloadListView extends FileBaseListView {

    public FileDownloadListView(Context context) {
        this(context, null);
    }

    public FileDownloadListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileDownloadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initialize() {
        super.initialize();
    }
    
    @Override
    protected void initComponents() {
        super.initComponents();
    }
    
    @Override
    protected void initEmptyView() {
        // Runs once, from FileBaseListView.initComponents after mListView is set; a ViewStub
        // cannot be inflated a second time.
        ViewStub emptyStub = (ViewStub) findViewById(R.id.vs_list_empty);
        View emptyView = emptyStub.inflate();
        // Hidden at first; after setEmptyView the ListView shows it only when the adapter has no
        // rows.
        emptyView.setVisibility(View.GONE);
        
        ImageView img_list_empty = (ImageView) emptyView.findViewById(R.id.img_list_empty);
        TextView txt_list_empty = (TextView) emptyView.findViewById(R.id.txt_list_empty);
        
        img_list_empty.setImageResource(R.drawable.file_download_empty_icon);
        txt_list_empty.setText(getContext().getString(R.string.chat_file_download_empty));
        
        mListView.setEmptyView(emptyView);
        
    }
    
    @Override
    protected FileInfoListAdapter getAdapter() {
        // The adapter's DOWNLOAD type is passed back in each listener call and checked by the
        // handlers below.
        return new FileInfoListAdapter(getContext(), ChatsFileInfoActivity.FileListType.DOWNLOAD, getCursor());
    }
    
    @Override
    protected FileInfoListAdapter.OnFileInfoListListener getListener() {
        return mFileInfoListListener;
    }
    
    @Override
    protected Cursor getCursor() {
        final FileDAO dao = sDb.getFileDAO();
        return dao.getDownloadListCursor(true);
    }
    
    /**
     * Set during construction and first read in onFinishInflate through getListener, so the
     * adapter never receives a null listener.
     */
    protected FileInfoListAdapter.OnFileInfoListListener mFileInfoListListener = new FileInfoListAdapter.OnFileInfoListListener() {

        @Override
        public void onFilePlayClick(ChatsFileInfoActivity.FileListType type, FileModel fileModel) {
            
        }

        @Override
        public void onFileCancelClick(final ChatsFileInfoActivity.FileListType type, final FileModel model) {

            // Rows of any other list type are ignored.
            if(type == ChatsFileInfoActivity.FileListType.DOWNLOAD) {
                String message = getContext().getString(R.string.chat_file_dialog_download_cancel);
                final CommonDialog commonDialog = new CommonDialog(getContext());
                commonDialog.setMessage(message);
                commonDialog.setDefaultButtonText();
                commonDialog.setOnDialogListener(new OnDialogListener() {

                    @Override
                    public void onClick(int result) {
                        switch(result) {
                        // Only result 1 cancels; any other result closes the dialog without
                        // touching the transfer.
                        case 1:
                            sFilePeer.cancelDownloadFile(model.fileName, model.peerId, true);
                            // The broadcast makes FileBaseListView.refresh load a new cursor, so
                            // the cancelled row leaves this list.
                            sMessage.postAll(MessageType.FILE_LIST_INVALIDATE);
                            break;
                        default:
                            break;
                        }
                    }
                });
                commonDialog.show();
            }
        }

        @Override
        public void onFilePauseClick(ChatsFileInfoActivity.FileListType type, FileModel model) {
            if(type == ChatsFileInfoActivity.FileListType.DOWNLOAD) {
                // Pause takes effect without a dialog; the posted invalidate redraws the row with
                // its new state.
                sFilePeer.pauseDownload(model.fileName, model.peerId);
                sMessage.postAll(MessageType.FILE_LIST_INVALIDATE);
            }
        }

        @Override
        public void onFileResumeClick(ChatsFileInfoActivity.FileListType type, FileModel model) {
            if(type == ChatsFileInfoActivity.FileListType.DOWNLOAD) {
                // Resume, like pause, is keyed by file name and peer id and is followed by a list
                // refresh.
                sFilePeer.resumeDownload(model.fileName, model.peerId);
                sMessage.postAll(MessageType.FILE_LIST_INVALIDATE);
            }
        }
    };
    
}
