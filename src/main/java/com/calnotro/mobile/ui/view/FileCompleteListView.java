/*
 * List of finished file transfers built on FileBaseListView. Its hooks provide a COMPLETE adapter
 * over FileDAO's completed-files cursor, an empty-state view and a row listener. Play opens the
 * stored file in another app chosen by MIME type. Cancel asks for confirmation, then calls
 * sFilePeer.cancelDownloadFile and posts FILE_LIST_INVALIDATE so the lists re-query. Pause and
 * resume do nothing here.
 */
package com.calnotro.mobile.ui.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.db.dao.FileDAO;
import com.calnotro.mobile.db.model.FileModel;
import com.calnotro.mobile.nets.webrtc.FilePeer;
import com.calnotro.mobile.ui.ChatsFileInfoActivity;
import com.calnotro.mobile.ui.adapter.FileInfoListAdapter;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;

import java.io.File;

public class FileCompleteListView extends FileBaseListView {

    public FileCompleteListView(Context context) {
        this(context, null);
    }

    public FileCompleteListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileCompleteListView(Context context, AttributeSet attrs, int defStyle) {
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
        // Called from FileBaseListView.initComponents after mListView exists; a ViewStub can be
        // inflated only once, so this must run a single time per view.
        ViewStub emptyStub = (ViewStub) findViewById(R.id.vs_list_empty);
        View emptyView = emptyStub.inflate();
        // Starts hidden; after setEmptyView the ListView shows it whenever the adapter has no
        // rows.
        emptyView.setVisibility(View.GONE);
        
        ImageView img_list_empty = (ImageView) emptyView.findViewById(R.id.img_list_empty);
        TextView txt_list_empty = (TextView) emptyView.findViewById(R.id.txt_list_empty);
        
        img_list_empty.setImageResource(R.drawable.file_complete_empty_icon);
        txt_list_empty.setText(getContext().getString(R.string.chat_file_complete_empty));
        
        mListView.setEmptyView(emptyView);
        
    }
    
    @Override
    protected FileInfoListAdapter getAdapter() {
        // The adapter starts with the rows present at inflation; later changes arrive through
        // refresh.
        return new FileInfoListAdapter(getContext(), ChatsFileInfoActivity.FileListType.COMPLETE, getCursor());
    }
    
    @Override
    protected FileInfoListAdapter.OnFileInfoListListener getListener() {
        return mFileInfoListListener;
    }
    
    @Override
    protected Cursor getCursor() {
        final FileDAO dao = sDb.getFileDAO();
        return dao.getCompletedListCursor();
    }
    
    /**
     * The listener field is set during construction, after the superclass constructor returns, and
     * getListener first reads it in onFinishInflate, so it is never null there.
     */
    protected FileInfoListAdapter.OnFileInfoListListener mFileInfoListListener = new FileInfoListAdapter.OnFileInfoListListener() {

        @Override
        public void onFilePlayClick(ChatsFileInfoActivity.FileListType type, FileModel fileModel) {
            // The adapter passes its list type back, and this listener acts only on COMPLETE rows.
            if(type == ChatsFileInfoActivity.FileListType.COMPLETE) {
                try {
                    
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    
                    // The file's location is rebuilt from its type's download directory and stored
                    // name, so a file moved or renamed outside the app will not be found.
                    File destDir = FilePeer.getDownloadDirectory(fileModel.fileType);
                    File destFile = new File(destDir, fileModel.fileName);
                    
                    Uri uri = Uri.fromFile(destFile);
                    
                    String url = uri.toString();
                    // The type comes from the file name's extension; for example "photo.jpg" gives
                    // "jpg" and then "image/jpeg". An unknown extension gives a null type.
                    String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    
                    intent.setDataAndType(uri, mime);
                    // Any failure, such as no installed app able to open the file, is printed and
                    // ignored.
                    getContext().startActivity(intent);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
        }

        @Override
        public void onFileCancelClick(final ChatsFileInfoActivity.FileListType type, final FileModel model) {

            if(type == ChatsFileInfoActivity.FileListType.COMPLETE) {
                final CommonDialog commonDialog = new CommonDialog(getContext());
                String message = getContext().getString(R.string.chat_file_delete_text);
                commonDialog.setMessage(message);
                commonDialog.setDefaultButtonText();
                commonDialog.setOnDialogListener(new OnDialogListener() {

                    @Override
                    public void onClick(int result) {
                        switch(result) {
                        // Only result 1 acts; any other result leaves the file as it is.
                        case 1:
                            sFilePeer.cancelDownloadFile(model.fileName, model.peerId, true);
                            // FILE_LIST_INVALIDATE is handled in
                            // FileBaseListView.onMessageReceive, which re-queries the cursor so
                            // the removed row disappears.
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

        }

        @Override
        public void onFileResumeClick(ChatsFileInfoActivity.FileListType type, FileModel model) {
            
        }
    };

}
