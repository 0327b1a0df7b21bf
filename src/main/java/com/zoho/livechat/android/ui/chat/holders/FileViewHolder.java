/*
 * Renders a chat message that carries a file attachment as a card with the file's name, size and
 * extension, and drives its open, download, upload and resend actions from the message status. For
 * a delivered or sent message, bind opens the stored copy if it is long enough, or else shows a
 * download or cancel button tied to the shared downloader. For a sending, in-progress or failed
 * message, it shows upload progress with a cancel action, or a resend action. Download and upload
 * callbacks redraw the card by calling bind again. Colours are fixed once in the constructor, by
 * whether the message is on the operator's side.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.country.AttachmentDownloader;
import com.zoho.livechat.android.country.FileStorage;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.country.UploadManager;
import com.zoho.livechat.android.model.MessageAttachment;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.attachment.DownloadCallback;
import com.zoho.livechat.android.ui.attachment.UploadProgressListener;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;

import java.io.File;
import java.net.URLEncoder;

/**
 * One row holder that the list reuses for other attachment messages, so bind first clears the icon
 * and button listeners that a previous message may have left behind.
 */
public class FileViewHolder extends MessageViewHolder {
    /**
     * May be null: opening a finished file checks it before the call.
     */
    private CardClickListener clickListener;

    private LinearLayout attachmentView;
    private ImageView fileIcon;
    private TextView fileNameText, fileSizeText, fileExtText;
    private RelativeLayout downloadButton;
    private RelativeLayout iconParent;
    private ImageView actionIcon;
    private CircularProgressView progressBar;
    private RelativeLayout fileParent;
    private View dotSeparator;
    private TextView commentText;
    // The message bound last. A download or upload callback of a message this recycled holder
    // no longer shows leaves its views alone.
    private ChatMessage shownMessage;

    public FileViewHolder(View itemView, boolean isOperator, CardClickListener clickListener) {
        super(itemView, isOperator);
        this.clickListener = clickListener;

        attachmentView = (LinearLayout) itemView.findViewById(R.id.siq_msg_att_view);
        // The card width is fixed here, at construction, to the maximum suggestion width, and bind
        // never changes it.
        attachmentView.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        fileIcon = itemView.findViewById(R.id.siq_att_icon);
        fileNameText = itemView.findViewById(R.id.siq_att_name);
        fileNameText.setTypeface(UiUtils.getMediumTypeface());
        fileSizeText = itemView.findViewById(R.id.siq_att_size);
        fileSizeText.setTypeface(UiUtils.getRegularTypeface());
        downloadButton = itemView.findViewById(R.id.siq_att_download_button);
        iconParent = itemView.findViewById(R.id.siq_att_icon_parent);
        actionIcon = itemView.findViewById(R.id.siq_att_action_icon);
        progressBar = itemView.findViewById(R.id.siq_att_progressbar);
        fileParent = itemView.findViewById(R.id.siq_fileparent);
        fileExtText = (TextView) itemView.findViewById(R.id.siq_att_file_ext);
        fileExtText.setTypeface(UiUtils.getRegularTypeface());
        dotSeparator = (View) itemView.findViewById(R.id.siq_att_file_dot_separator);
        commentText = (TextView) itemView.findViewById(R.id.siq_att_comment);
        commentText.setTypeface(UiUtils.getRegularTypeface());
        commentText.setTextColor(ThemeUtils.getAttrColor(commentText.getContext(), android.R.attr.textColorPrimary));
        // Both branches style the same views and differ only in which theme attributes they read.
        // The progress bar uses the accent colour either way, and the comment background uses the
        // plain background colour either way.
        if(isOperator) {
            fileNameText.setTextColor(ThemeUtils.getAttrColor(fileNameText.getContext(), R.attr.siq_chat_filename_textcolor_operator));
            fileSizeText.setTextColor(ThemeUtils.getAttrColor(fileNameText.getContext(), R.attr.siq_chat_filesize_textcolor_operator));
            fileExtText.setTextColor(ThemeUtils.getAttrColor(fileNameText.getContext(), R.attr.siq_chat_filetype_textcolor_operator));
            dotSeparator.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.getAttrColor(fileNameText.getContext(), R.attr.siq_chat_file_separatorcolor_operator)));

            downloadButton.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.getAttrColor(downloadButton.getContext(), R.attr.siq_chat_file_actionicon_backgroundcolor_operator)));
            actionIcon.setColorFilter(ThemeUtils.getAttrColor(actionIcon.getContext(), R.attr.siq_chat_file_actioniconcolor_operator));
            progressBar.setColor(ThemeUtils.getAccentColor(progressBar.getContext()));
            fileIcon.setImageDrawable(ChatUtils.getTintedDrawable(fileIcon.getContext(), R.drawable.salesiq_message_file, ThemeUtils.getAttrColor(fileIcon.getContext(), R.attr.siq_chat_file_actioniconcolor_operator)));
            iconParent.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.getAttrColor(iconParent.getContext(), R.attr.siq_chat_file_actionicon_backgroundcolor_operator)));

            fileParent.setBackgroundColor(ThemeUtils.getAttrColor(fileParent.getContext(), R.attr.siq_chat_message_backgroundcolor_operator));
            attachmentView.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.getAttrColor(attachmentView.getContext(), R.attr.siq_chat_message_backgroundcolor_operator)));
            commentText.setBackgroundColor(ThemeUtils.getAttrColor(commentText.getContext(), R.attr.siq_backgroundcolor));
        } else {
            fileNameText.setTextColor(ThemeUtils.getAttrColor(fileNameText.getContext(), R.attr.siq_chat_filename_textcolor_visitor));
            fileSizeText.setTextColor(ThemeUtils.getAttrColor(fileNameText.getContext(), R.attr.siq_chat_filesize_textcolor_visitor));
            fileExtText.setTextColor(ThemeUtils.getAttrColor(fileNameText.getContext(), R.attr.siq_chat_filetype_textcolor_visitor));
            dotSeparator.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.getAttrColor(fileNameText.getContext(), R.attr.siq_chat_file_separatorcolor_visitor)));

            downloadButton.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.getAttrColor(downloadButton.getContext(), R.attr.siq_chat_file_actionicon_backgroundcolor_visitor)));
            actionIcon.setColorFilter(ThemeUtils.getAttrColor(actionIcon.getContext(), R.attr.siq_chat_file_actioniconcolor_visitor));
            progressBar.setColor(ThemeUtils.getAccentColor(progressBar.getContext()));
            fileIcon.setImageDrawable(ChatUtils.getTintedDrawable(fileIcon.getContext(), R.drawable.salesiq_message_file, ThemeUtils.getAttrColor(fileIcon.getContext(), R.attr.siq_chat_file_actioniconcolor_visitor)));
            iconParent.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.getAttrColor(iconParent.getContext(), R.attr.siq_chat_file_actionicon_backgroundcolor_visitor)));

            fileParent.setBackgroundColor(ThemeUtils.getAttrColor(fileParent.getContext(), R.attr.siq_chat_message_backgroundcolor_visitor));
            attachmentView.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.getAttrColor(attachmentView.getContext(), R.attr.siq_chat_message_backgroundcolor_visitor)));
            commentText.setBackgroundColor(ThemeUtils.getAttrColor(commentText.getContext(), R.attr.siq_backgroundcolor));
        }
        enableLinkMovement(commentText);
    }

    /**
     * Returns the text after the last dot, so "archive.tar.gz" gives "gz". When that text would be
     * empty, the localized default is returned instead. This happens for a name with no dot
     * ("README"), a name whose only dot is first (".profile"), or a name ending in a dot
     * ("name."). A null name throws inside the try, is logged, and also yields the default.
     */
    private String getFileExtension(Context context, String filename) {
        String fileExt = null;
        try {
            if (filename.lastIndexOf(".") != -1 && filename.lastIndexOf(".") != 0) {
                fileExt = filename.substring(filename.lastIndexOf(".") + 1);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return TextUtils.isEmpty(fileExt) ? context.getString(R.string.livechat_messages_file_defaultextn) : fileExt;
    }

    @Override
    public void bind(final ChatItem chatItem, final ChatMessage chatMessage, final boolean hasActions) {
        super.bind(chatItem, chatMessage, hasActions);
        // Set before any listener is registered in this pass, so a callback that arrives after
        // this point already compares against the current message.
        shownMessage = chatMessage;
        // Taps set for the message this holder showed before are cleared; the icon passes taps on
        // to the download button unless a branch below gives it its own.
        actionIcon.setOnClickListener(null);
        actionIcon.setClickable(false);
        downloadButton.setOnClickListener(null);
        // Hidden by default; only the delivered or sent branch shows it, and only when the
        // attachment has a comment.
        commentText.setVisibility(View.GONE);

        final MessageAttachment attachment = chatMessage.getAttachment();
        fileNameText.setText(attachment.getFileName());
        // The size goes in as its decimal string, e.g. 2048 becomes "2048".
        fileSizeText.setText(ChatUtils.formatFileSize("" + attachment.getSize()));
        fileExtText.setText(getFileExtension(fileExtText.getContext(), attachment.getFileName()));
        if (chatMessage.getStatus() == MessageStatus.DELIVERED.getValue() || chatMessage.getStatus() == MessageStatus.SENT.getValue()) {
            if(attachment.getComment() != null) {
                commentText.setVisibility(View.VISIBLE);
                ChatMessagesAdapter.setMessageText(commentText, attachment.getComment(), sender);
            }
            // The stored copy is looked up under a name built from both the file name and the
            // message id. The download calls below build the same name.
            final File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName(attachment.getFileName(), chatMessage.getMessageId()));
            // A copy counts as complete only when its length reaches the attachment size. A
            // half-written file of 1000 bytes for a 2048-byte attachment falls to the download
            // branch. java.io.File reports length 0 for a file that does not exist.
            if (file.length() >= attachment.getSize()) {
                downloadButton.setVisibility(View.GONE);
                iconParent.setVisibility(View.VISIBLE);
                actionIcon.setImageDrawable(actionIcon.getContext().getResources().getDrawable(R.drawable.salesiq_fileicon));
                // Once the file is present, the download button is hidden and tapping anywhere on
                // the card hands the file to the click listener.
                fileParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            clickListener.onFileClick(file);
                        }
                    }
                });
            } else {
                // The same string is passed to every downloader call below (the check, the
                // listener, cancel and start), so they all refer to one download.
                final String url = buildDownloadUrl(chatItem, attachment);
                downloadButton.setVisibility(View.VISIBLE);
                iconParent.setVisibility(View.GONE);
                if (AttachmentDownloader.getInstance().isDownloading(url)) {
                    actionIcon.setImageResource(R.drawable.salesiq_vector_cancel_light);
                    progressBar.setVisibility(View.VISIBLE);
                    // The bar spins until the first progress callback, which switches it to a
                    // determinate value.
                    if (!progressBar.isIndeterminate()) {
                        progressBar.setIndeterminate(true);
                    }
                    // Callbacks can arrive after the activity has gone or the holder has been
                    // rebound. Each one checks that the activity is alive and that its position is not -1
                    // before touching views.
                    // First of all, it checks that the holder still shows this message.
                    AttachmentDownloader.getInstance().registerListener(url, new DownloadCallback() {
                        @Override
                        public void onProgress(int current, int total) {
                            if (shownMessage != chatMessage) {
                                return;
                            }
                            ChatActivity context = (ChatActivity) itemView.getContext();
                            if (context != null && ChatUtils.isActivityAlive(context) && FileViewHolder.this.getLayoutPosition() != -1) {
                                // Only the first progress report stops the spinner; later ones
                                // just move the value.
                                if (progressBar.isIndeterminate()) {
                                    progressBar.stopAnimation();
                                    progressBar.setIndeterminate(false);
                                }
                                progressBar.setProgress(current);
                            }
                        }

                        @Override
                        public void onComplete() {
                            if (shownMessage != chatMessage) {
                                return;
                            }
                            ChatActivity context = (ChatActivity) itemView.getContext();
                            if (context != null && ChatUtils.isActivityAlive(context) && FileViewHolder.this.getLayoutPosition() != -1) {
                                // Rebinding checks the file length again, so a finished download
                                // now shows the open state.
                                FileViewHolder.this.bind(chatItem, chatMessage, hasActions);
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (shownMessage != chatMessage) {
                                return;
                            }
                            ChatActivity context = (ChatActivity) itemView.getContext();
                            if (context != null && ChatUtils.isActivityAlive(context) && FileViewHolder.this.getLayoutPosition() != -1) {
                                // Rebinding redraws the card from the downloader's current state
                                // instead of patching views here.
                                FileViewHolder.this.bind(chatItem, chatMessage, hasActions);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AttachmentDownloader.getInstance().cancelDownload(url);
                            FileViewHolder.this.bind(chatItem, chatMessage, hasActions);
                        }
                    });
                    // While a download runs, tapping the card does nothing; only the button
                    // cancels it.
                    fileParent.setOnClickListener(null);
                } else {
                    actionIcon.setImageResource(R.drawable.salesiq_download_arrow);
                    progressBar.setVisibility(View.GONE);
                    // The button and the whole card both start the same download. The icon
                    // switches to cancel at once, then bind redraws: if the downloader now reports
                    // the url as downloading, the spinner and the cancel listener appear.
                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AttachmentDownloader.getInstance().startDownload(url, FileStorage.INSTANCE.buildFileName(attachment.getFileName(), chatMessage.getMessageId()), attachment.getSize(), null);
                            actionIcon.setImageResource(R.drawable.salesiq_vector_cancel_light);
                            FileViewHolder.this.bind(chatItem, chatMessage, hasActions);
                        }
                    });
                    fileParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AttachmentDownloader.getInstance().startDownload(url, FileStorage.INSTANCE.buildFileName(attachment.getFileName(), chatMessage.getMessageId()), attachment.getSize(), null);
                            actionIcon.setImageResource(R.drawable.salesiq_vector_cancel_light);
                            FileViewHolder.this.bind(chatItem, chatMessage, hasActions);
                        }
                    });
                }
            }
        } else if (chatMessage.getStatus() == MessageStatus.SENDING.getValue() || chatMessage.getStatus() == MessageStatus.ONPROGRESS.getValue() || chatMessage.getStatus() == MessageStatus.FAILURE.getValue()) {
            fileParent.setOnClickListener(null);
            downloadButton.setVisibility(View.VISIBLE);
            iconParent.setVisibility(View.GONE);
            // A failed message always gets the resend state, even if the uploader still tracks its
            // url. Uploads are keyed by the attachment's own url, not by the download url.
            if (chatMessage.getStatus() != MessageStatus.FAILURE.getValue() && UploadManager.getInstance().isUploading(attachment.getUrl())) {
                actionIcon.setImageResource(R.drawable.salesiq_vector_cancel_light);
                progressBar.setVisibility(View.VISIBLE);
                iconParent.setVisibility(View.GONE);
                if (!progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(true);
                }
                // Upload progress follows the same rule as download progress: it is ignored unless
                // this holder still shows the message, the activity is alive and the position is
                // valid.
                UploadManager.getInstance().registerListener(chatMessage, attachment.getUrl(), new UploadProgressListener() {
                    @Override
                    public void onProgress(int current, int total) {
                        if (shownMessage != chatMessage) {
                            return;
                        }
                        ChatActivity context = (ChatActivity) itemView.getContext();
                        if (context != null && ChatUtils.isActivityAlive(context) && FileViewHolder.this.getLayoutPosition() != -1) {
                            if (progressBar.isIndeterminate()) {
                                progressBar.stopAnimation();
                                progressBar.setIndeterminate(false);
                            }
                            progressBar.setProgress(current);
                        }
                    }
                });
                // Here the cancel tap is on the icon itself, so that the icon does not pass it on
                // to the download button. After finishUpload, the rebind shows the resend state
                // once the uploader no longer reports the url.
                actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UploadManager.getInstance().finishUpload(attachment.getUrl());
                        FileViewHolder.this.bind(chatItem, chatMessage, hasActions);
                    }
                });
            } else {
                actionIcon.setImageResource(R.drawable.salesiq_vector_resend);
                progressBar.setVisibility(View.GONE);
                // Resend marks the message as sending and saves it. It then broadcasts a refresh
                // for its chat id, and only after that restarts the upload. The last argument is
                // true when the file name starts with "log_".
                actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // There is no resend without a chat item, or when the chat item's status
                        // is 4.
                        if (chatItem != null && chatItem.getStatus() != 4) {
                            chatMessage.setStatus(MessageStatus.SENDING.getValue());
                            ChatDatabase.INSTANCE.updateMessage(view.getContext().getContentResolver(), chatMessage);
                            Intent update = new Intent("receivelivechat");
                            update.putExtra("message", "refreshchat");
                            update.putExtra("chid", chatMessage.getChatId());
                            LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(update);
                            UploadManager.getInstance().startUpload(chatItem, attachment.getUrl(), chatMessage, attachment.getFileName().startsWith("log_"));
                        }
                    }
                });
            }
        }
    }

    /**
     * Gives, for example, base + "/visitor/v2/<screen
     * name>/conversations/<id>/download?url=<attachment
     * url>&file_size=2048&file_name=my+report.pdf". Only the file name is URL-encoded (a space
     * becomes "+"); the attachment url is appended exactly as stored.
     */
    private String buildDownloadUrl(ChatItem chatItem, MessageAttachment attachment) {
        String url = ApiUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", ChatUtils.getScreenName(), chatItem.getConversationId());
        url = url + "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
        try {
            // If encoding throws, for example on a null file name, the error is logged and the URL
            // is returned without the file_name parameter.
            url = url + "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return url;
    }
}
