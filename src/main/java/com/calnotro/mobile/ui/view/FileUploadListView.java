/*
 * Shows the upload list of the chat file screen, filled from the deploy-list cursor of FileDAO and
 * drawn by a FileInfoListAdapter in UPLOAD mode. Cancel clicks from the adapter reach
 * mFileInfoListListener. The listener stops the upload through sFilePeer, posts
 * FILE_LIST_INVALIDATE so lists refresh, and sends an "abort" state update over the network. The
 * matching ACK comes back through onMessageReceive as a NETWORK_RESPONSE message and is handed to
 * responseUpdateFileState.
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
import com.calnotro.mobile.common.message.MessageData;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.db.dao.FileDAO;
import com.calnotro.mobile.db.model.FileModel;
import com.calnotro.mobile.nets.tcp.message.BaseTcpResponse;
import com.calnotro.mobile.nets.tcp.message.P2P_UPDATE_FILE_TRANSFER_STATE_ACK;
import com.calnotro.mobile.nets.tcp.message.P2P_UPDATE_FILE_TRANSFER_STATE_REQ;
import com.calnotro.mobile.ui.ChatsFileInfoActivity;
import com.calnotro.mobile.ui.adapter.FileInfoListAdapter;
import com.calnotro.mobile.ui.dialog.CommonDialog;
import com.calnotro.mobile.ui.dialog.OnDialogListener;

public class FileUploadListView extends FileBaseListView {

    /**
     * Handed to the adapter through getListener; only the cancel callback acts, and only for rows
     * of type UPLOAD.
     */
    protected FileInfoListAdapter.OnFileInfoListListener mFileInfoListListener = new FileInfoListAdapter.OnFileInfoListListener() {

        @Override
        public void onFileCancelClick(ChatsFileInfoActivity.FileListType type, final FileModel model) {
            if (type == ChatsFileInfoActivity.FileListType.UPLOAD) {
                // A positive count means the file still has uploads under way, so the user is
                // asked to confirm first; otherwise the cancel runs at once with the same three
                // steps.
                if (sFilePeer.getUploadFileCount(model.fileName) > 0) {
                    CommonDialog dialog = new CommonDialog(getContext());
                    String message = getContext().getString(R.string.chat_file_dialog_upload_cancel);
                    dialog.setMessage(message);
                    dialog.setDefaultButtonText();
                    dialog.setOnDialogListener(new OnDialogListener() {

                        @Override
                        public void onClick(int which) {
                            switch (which) {
                            // Button index 1 is taken as the confirm choice; any other index
                            // closes the dialog without cancelling.
                            case 1:
                                // The local cancel comes first and the invalidate follows, so the
                                // redrawn list no longer shows the upload; only then is the peer
                                // side told the transfer is aborted.
                                sFilePeer.cancelDeployFile(model.fileName);
                                sMessage.postAll(MessageType.FILE_LIST_INVALIDATE);
                                requestUpdateFileState(model, "abort");
                                break;
                            }
                        }
                    });
                    dialog.show();
                } else {
                    sFilePeer.cancelDeployFile(model.fileName);
                    sMessage.postAll(MessageType.FILE_LIST_INVALIDATE);
                    requestUpdateFileState(model, "abort");
                }
            }
        }

        @Override
        public void onFileResumeClick(ChatsFileInfoActivity.FileListType type, FileModel model) {
        }

        @Override
        public void onFilePauseClick(ChatsFileInfoActivity.FileListType type, FileModel model) {
            if (type == ChatsFileInfoActivity.FileListType.UPLOAD) {
            }
        }

        @Override
        public void onFilePlayClick(ChatsFileInfoActivity.FileListType type, FileModel model) {
        }
    };

    public FileUploadListView(Context context) {
        this(context, null);
    }

    public FileUploadListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileUploadListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
        // A ViewStub can be inflated only once, so this runs a single time per view; the empty
        // view starts hidden and the list shows it whenever the adapter has no rows.
        ViewStub emptyStub = (ViewStub) findViewById(R.id.vs_list_empty);

        View emptyView = emptyStub.inflate();
        emptyView.setVisibility(View.GONE);

        ImageView img_list_empty = (ImageView) emptyView.findViewById(R.id.img_list_empty);
        TextView txt_list_empty = (TextView) emptyView.findViewById(R.id.txt_list_empty);

        img_list_empty.setImageResource(R.drawable.file_upload_empty_icon);
        txt_list_empty.setText(getContext().getString(R.string.chat_file_upload_empty));

        mListView.setEmptyView(emptyView);
    }

    @Override
    protected FileInfoListAdapter getAdapter() {
        // Each call builds a new adapter over a freshly queried cursor from getCursor.
        return new FileInfoListAdapter(getContext(), ChatsFileInfoActivity.FileListType.UPLOAD, getCursor());
    }

    @Override
    protected FileInfoListAdapter.OnFileInfoListListener getListener() {
        return mFileInfoListListener;
    }

    @Override
    protected Cursor getCursor() {
        FileDAO dao = sDb.getFileDAO();
        return dao.getDeployListCursor();

    }

    /**
     * Copies the room, chatter, peer and file name from the model into the request along with the
     * given state. Returns false without sending for a null model. Otherwise returns the result of
     * sendWithTarget, which is also given this class and the ACK type expected back.
     */
    private boolean requestUpdateFileState(FileModel model, String state) {
        boolean success = false;
        if (model != null) {
            P2P_UPDATE_FILE_TRANSFER_STATE_REQ req = new P2P_UPDATE_FILE_TRANSFER_STATE_REQ();
            req.room_id = model.roomId;
            req.chatter_id = model.chatterId;
            req.peer_id = model.peerId;
            req.upload_file_name = model.fileName;
            req.new_state = state;
            req.need_push = 0;

            success = sNetwork.sendWithTarget(req, getClass(), P2P_UPDATE_FILE_TRANSFER_STATE_ACK.class);
        }

        return success;
    }

    private void responseUpdateFileState(P2P_UPDATE_FILE_TRANSFER_STATE_ACK res) {
        if (res.isSuccess()) {

        } else {

        }
    }

    @Override
    public void onMessageReceive(MessageData message) {
        // Base handling runs first; this class only adds the check for its own state-update ACK
        // among network responses.
        super.onMessageReceive(message);

        if (message.type == MessageType.NETWORK_RESPONSE) {
            BaseTcpResponse res = (BaseTcpResponse) message.data;
            if (res instanceof P2P_UPDATE_FILE_TRANSFER_STATE_ACK) {
                responseUpdateFileState((P2P_UPDATE_FILE_TRANSFER_STATE_ACK) res);
            }
        }
    }
}
