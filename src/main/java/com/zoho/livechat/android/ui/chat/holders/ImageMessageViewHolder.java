/*
 * Renders a chat message whose attachment is an image or a video inside a recycled list row, and
 * runs its download, upload and resend actions. The constructor looks up the views and tints them
 * once for the sender or visitor side. bind resets every per-message view and listener, then picks
 * a path by status: a delivered or sent file already on disk, a delivered or sent file still to
 * fetch, or an outgoing file that is sending, in progress or failed. Progress reaches the row
 * through listeners registered with the shared AttachmentDownloader and UploadManager. Several
 * click handlers and callbacks call bind again so the row redraws from the new state.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.country.AttachmentDownloader;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.FileStorage;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.country.UploadManager;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.MessageAttachment;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.attachment.DownloadCallback;
import com.zoho.livechat.android.ui.attachment.UploadProgressListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class ImageMessageViewHolder extends MessageViewHolder {
    private final RelativeLayout imageParent;
    private final ImageView image;
    private final TextView commentText;
    private final CircularProgressView progressView;
    private final View blurView;
    private final RelativeLayout middleView;
    private final ImageView actionImage;
    public RelativeLayout actionView;
    private final ImageView attachmentIcon;
    private final TextView attachmentDetailText;
    /**
     * Gets taps on the image and play action, and download errors. Every use checks it for null,
     * so a holder can be built without one.
     */
    private final CardClickListener clickListener;
    // The message bound last. A download or upload callback of a message this recycled holder
    // no longer shows leaves its views alone.
    private ChatMessage shownMessage;

    /**
     * When sender is true the operator theme attributes colour the card border, action icon,
     * progress ring and comment text; otherwise the visitor attributes do.
     */
    public ImageMessageViewHolder(View itemView, boolean sender, CardClickListener clickListener) {
        super(itemView, sender);
        this.clickListener = clickListener;
        LinearLayout imageLayout = this.itemView.findViewById(R.id.siq_msg_img_view);
        // The image column is fixed to getMaxSuggestionWidth() wide and wraps its content
        // vertically. bind later sizes the image area inside it from the same width.
        imageLayout.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        CardView cardView = itemView.findViewById(R.id.siq_bg_card_view);
        imageParent = itemView.findViewById(R.id.siq_imageparent);
        image = itemView.findViewById(R.id.siq_msg_att_img);
        blurView = itemView.findViewById(R.id.siq_msg_att_img_blur);
        middleView = itemView.findViewById(R.id.siq_msg_att_img_middleview);
        actionView = itemView.findViewById(R.id.siq_imgactionview);
        progressView = itemView.findViewById(R.id.siq_img_progressbar);
        progressView.setMaxProgress(20f);
        actionImage = itemView.findViewById(R.id.siq_imgactionimage);

        commentText = itemView.findViewById(R.id.siq_img_comment);

        if (sender) {
            cardView.setCardBackgroundColor(ThemeUtils.getAttrColor(cardView.getContext(), R.attr.siq_chat_image_bordercolor_operator));
            actionImage.setColorFilter(ThemeUtils.getAttrColor(actionImage.getContext(), R.attr.siq_chat_image_actioniconcolor_operator));
            progressView.setColor(ThemeUtils.getAttrColor(progressView.getContext(), R.attr.siq_chat_image_actioniconcolor_operator));
            commentText.setTextColor(ThemeUtils.getAttrColor(commentText.getContext(), android.R.attr.textColorPrimary));
        } else {
            cardView.setCardBackgroundColor(ThemeUtils.getAttrColor(cardView.getContext(), R.attr.siq_chat_image_bordercolor_visitor));
            actionImage.setColorFilter(ThemeUtils.getAttrColor(actionImage.getContext(), R.attr.siq_chat_image_actioniconcolor_visitor));
            progressView.setColor(ThemeUtils.getAttrColor(progressView.getContext(), R.attr.siq_chat_image_actioniconcolor_visitor));
            commentText.setTextColor(ThemeUtils.getAttrColor(commentText.getContext(), android.R.attr.textColorPrimaryInverse));
        }
        enableLinkMovement(commentText);
        commentText.setTypeface(UiUtils.getRegularTypeface());

        RelativeLayout attachmentDetailParent = itemView.findViewById(R.id.siq_attachment_detail_parent);
        // Tints the existing background drawable of the badge that shows the file size or the
        // video duration. SRC_ATOP keeps the drawable's shape and replaces its colour.
        attachmentDetailParent.getBackground().setColorFilter(ThemeUtils.getAttrColor(attachmentDetailParent.getContext(), R.attr.siq_chat_attachment_detail_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        attachmentIcon = itemView.findViewById(R.id.siq_attachment_icon);
        attachmentIcon.setColorFilter(-1);
        attachmentDetailText = itemView.findViewById(R.id.siq_attachment_detail_text);
        attachmentDetailText.setTextColor(ThemeUtils.getAttrColor(attachmentDetailText.getContext(), R.attr.siq_chat_attachment_detail_textcolor));
        attachmentDetailText.setTypeface(UiUtils.getRegularTypeface());
    }

    /**
     * Joins the base URL, visitor id and conversation id into the conversation download path, then
     * adds the attachment URL and size as query parameters and the URL-encoded file name. The
     * result is also the key passed to isDownloading, registerListener and cancelDownload, so
     * every call builds it from the same inputs to find the same download.
     */
    private String buildDownloadUrl(ChatItem chatItem, MessageAttachment attachment) {
        String baseUrl = ApiUrls.getBaseUrl();
        String downloadPath = baseUrl + String.format("/visitor/v2/%1$s/conversations/%2$s/download", ChatUtils.getVisitorId(), chatItem.getConversationId());
        String url = downloadPath + "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
        try {
            // A null file name or an encoding error lands in the catch. The URL is then returned
            // without the file_name parameter.
            url = url + "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return url;
    }

    @Override
    public void bind(final ChatItem item, final ChatMessage message, final boolean hasActions) {
        // shownMessage is set before any listener is registered below, so callbacks from this
        // binding compare against the right message.
        super.bind(item, message, hasActions);
        shownMessage = message;
        // Taps set for the message this holder showed before are cleared; the action image passes
        // taps on to the action view unless the resend branch gives it its own.
        actionImage.setOnClickListener(null);
        actionImage.setClickable(false);
        actionView.setOnClickListener(null);
        // Every overlay starts hidden, and each branch below turns on only what it needs. A
        // recycled row therefore does not keep the spinner or blur of the message it showed
        // before.
        commentText.setVisibility(View.GONE);
        blurView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        middleView.setVisibility(View.GONE);

        // The image area is 70% of the maximum width. Example: a width of 600 px gives 600 * 70 /
        // 100 = 420 px. Multiplying first keeps the integer math from truncating 70 / 100 to 0.
        int height = getMaxSuggestionWidth() * 70 / 100;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        imageParent.setLayoutParams(params);

        // Every later branch dereferences attachment without a null check, so bind needs a message
        // that carries one.
        final MessageAttachment attachment = message.getAttachment();

        // message type 38 is a video, 3 an image
        if (message.getMessageType() == 38) {
            attachmentIcon.setImageDrawable(attachmentIcon.getContext().getResources().getDrawable(R.drawable.salesiq_vector_video));
        } else if (message.getAttachment().getContentType().contains("gif")) {
            attachmentIcon.setImageDrawable(attachmentIcon.getContext().getResources().getDrawable(R.drawable.ic_gif_box_black));
        } else if (message.getMessageType() == 3) {
            attachmentIcon.setImageDrawable(attachmentIcon.getContext().getResources().getDrawable(R.drawable.salesiq_vector_image));
        }
        // Starts as the formatted file size. For a local video the duration replaces it further
        // down.
        attachmentDetailText.setText(ChatUtils.formatFileSize("" + attachment.getSize()));

        // Delivered or sent attachments live on the server. The file on disk decides between
        // showing it and offering a download.
        if (message.getStatus() == MessageContract.MessageStatus.DELIVERED.getValue() || message.getStatus() == MessageContract.MessageStatus.SENT.getValue()) {
            // With no comment, the text stays hidden from the reset above.
            if (attachment.getComment() != null) {
                commentText.setVisibility(View.VISIBLE);
                ChatMessagesAdapter.setMessageText(commentText, attachment.getComment(), sender);
            }

            // The local name is built from the file name and the message id, so two messages with
            // the same file name use separate files.
            File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName(attachment.getFileName(), message.getMessageId()));

            // The file counts as complete once its length reaches the expected size. A missing
            // file has length 0, so with a size of 2048 bytes both a missing file and a 1000-byte
            // partial file take the download branch.
            if (file.length() >= attachment.getSize()) {
                if (message.getMessageType() == 38) {
                    middleView.setVisibility(View.VISIBLE);
                    actionImage.setImageResource(R.drawable.salesiq_vector_play);
                    actionImage.setPadding(0, 0, 0, 0);

                    // Grabs the frame at time 0 as the thumbnail. OPTION_CLOSEST takes the frame
                    // nearest that time, not only a sync frame.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(image.getContext(), Uri.fromFile(file));
                    Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
                    image.setImageBitmap(frame);
                    try {
                        // The frame is taken, so the retriever's native decoder is let go.
                        retriever.release();
                        // For a local video the badge shows the duration in place of the size.
                        attachmentDetailText.setText("" + ChatUtils.getVideoDuration(file));
                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }
                }

                ImageLoader.load(image, file, null, false);

                // A tap on a video opens the local file through onFileClick, built from the same
                // name as above. A tap on any other attachment reports the whole message through
                // onMessageClick.
                imageParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            Rect bounds = new Rect();
                            imageParent.getGlobalVisibleRect(bounds);
                            if (message != null && message.getMessageType() == 38) {
                                File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName(attachment.getFileName(), message.getMessageId()));
                                clickListener.onFileClick(file);
                            } else {
                                clickListener.onMessageClick(message);
                            }
                        }
                    }
                });

                // The play action only opens videos. For images this listener does nothing.
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            if (message != null && message.getMessageType() == 38) {
                                File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName(attachment.getFileName(), message.getMessageId()));
                                clickListener.onFileClick(file);
                            }
                        }
                    }
                });
            } else {
                // The file is missing or partial. A blurred preview and the download or cancel
                // action are shown over it.
                blurView.setVisibility(View.VISIBLE);
                middleView.setVisibility(View.VISIBLE);
                final String downloadUrl = buildDownloadUrl(item, attachment);
                // The blur data is Base64 text that decodes to an image shown as a placeholder
                // until the real file exists.
                if (attachment.getBlurData() != null) {
                    byte[] blurBytes = Base64.decode(attachment.getBlurData(), Base64.DEFAULT);
                    WeakReference<Bitmap> blurBitmap = new WeakReference<>(BitmapFactory.decodeByteArray(blurBytes, 0, blurBytes.length));
                    image.setImageBitmap(blurBitmap.get());
                }
                // A download for this URL is already running, maybe started by an earlier binding.
                // The row shows a cancel icon and an indeterminate ring until the first progress
                // arrives.
                if (AttachmentDownloader.getInstance().isDownloading(downloadUrl)) {
                    actionImage.setImageResource(R.drawable.salesiq_vector_cancel_light);
                    int padding = UiUtils.dpToPx(4);
                    actionImage.setPadding(padding, padding, padding, padding);
                    progressView.setVisibility(View.VISIBLE);
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                    // A new listener is registered on every bind while the download runs. The
                    // shownMessage checks inside keep an outdated one from drawing on a row that
                    // shows another message.
                    AttachmentDownloader.getInstance().registerListener(downloadUrl, new DownloadCallback() {
                        @Override
                        public void onProgress(int progress, int total) {
                            // Callbacks can arrive after the holder is recycled or the activity
                            // has ended. Updates apply only while the context is valid and its position is
                            // not -1.
                            // Nor do they apply once the holder shows another message.
                            if (shownMessage != message) {
                                return;
                            }
                            ChatActivity context = (ChatActivity) itemView.getContext();
                            if (context != null && ChatUtils.isActivityAlive(context)) {
                                if (getLayoutPosition() != -1) {
                                    // The first progress value switches the ring from spinning to
                                    // a determinate fill.
                                    if (progressView.isIndeterminate()) {
                                        progressView.stopAnimation();
                                        progressView.setIndeterminate(false);
                                    }
                                    progressView.setProgress(progress);
                                }
                            }
                        }

                        @Override
                        public void onComplete() {
                            if (shownMessage != message) {
                                return;
                            }
                            ChatActivity context = (ChatActivity) itemView.getContext();
                            if (context != null && ChatUtils.isActivityAlive(context)) {
                                if (getLayoutPosition() != -1) {
                                    // Rebinding re-reads the file on disk, so the row can move
                                    // from the download state to showing the file.
                                    bind(item, message, hasActions);
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            ChatActivity context = (ChatActivity) itemView.getContext();
                            // The error is reported before the shownMessage check, so it reaches
                            // the listener even after the row has moved on to another message.
                            if (clickListener != null) {
                                clickListener.onDownloadError();
                            }
                            if (shownMessage != message) {
                                return;
                            }
                            if (context != null && ChatUtils.isActivityAlive(context)) {
                                if (getLayoutPosition() != -1) {
                                    bind(item, message, hasActions);
                                }
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    actionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancels by the same URL key, then rebinds so the row shows the
                            // downloader's new state.
                            AttachmentDownloader.getInstance().cancelDownload(downloadUrl);
                            bind(item, message, hasActions);
                        }
                    });
                    // While a download runs, taps on the image itself are ignored. Only the cancel
                    // action responds.
                    imageParent.setOnClickListener(null);
                } else {
                    actionImage.setImageResource(R.drawable.salesiq_download_arrow);
                    actionImage.setPadding(0, 0, 0, 0);
                    actionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves under the same name the length check above reads. The rebind
                            // then finds the download running and registers its progress listener.
                            // The image tap below does the same.
                            AttachmentDownloader.getInstance().startDownload(downloadUrl, FileStorage.INSTANCE.buildFileName(attachment.getFileName(), message.getMessageId()), attachment.getSize(), null);
                            actionImage.setImageResource(R.drawable.salesiq_vector_cancel_light);
                            int padding = UiUtils.dpToPx(4);
                            actionImage.setPadding(padding, padding, padding, padding);
                            bind(item, message, hasActions);
                        }
                    });
                    imageParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AttachmentDownloader.getInstance().startDownload(downloadUrl, FileStorage.INSTANCE.buildFileName(attachment.getFileName(), message.getMessageId()), attachment.getSize(), null);
                            actionImage.setImageResource(R.drawable.salesiq_vector_cancel_light);
                            int padding = UiUtils.dpToPx(4);
                            actionImage.setPadding(padding, padding, padding, padding);
                            bind(item, message, hasActions);
                        }
                    });
                }
            }
        } else {
            // Outgoing attachments still on the device. The preview comes from the local file, not
            // the server.
            if (message.getStatus() == MessageContract.MessageStatus.SENDING.getValue() || message.getStatus() == MessageContract.MessageStatus.ONPROGRESS.getValue() || message.getStatus() == MessageContract.MessageStatus.FAILURE.getValue()) {
                final File attFile = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName(attachment.getFileName(), message.getMessageId()));
                // Drawable.createFromPath returns null when the file cannot be decoded, which
                // clears the image.
                image.setImageDrawable(Drawable.createFromPath(attFile.getAbsolutePath()));
                blurView.setVisibility(View.GONE);
                middleView.setVisibility(View.VISIBLE);
                imageParent.setOnClickListener(null);
                // The outer check limits status to SENDING, ONPROGRESS or FAILURE. The third
                // clause needs status other than FAILURE, and then one of the first two already
                // holds. So SENDING or ONPROGRESS gives the progress view, and FAILURE always
                // gives resend, whatever isUploading reports.
                if (message.getStatus() == MessageContract.MessageStatus.SENDING.getValue() || message.getStatus() == MessageContract.MessageStatus.ONPROGRESS.getValue() || (message.getStatus() != MessageContract.MessageStatus.FAILURE.getValue() && UploadManager.getInstance().isUploading(attachment.getUrl()))) {
                    // Shows the upload icon while UploadManager reports an active upload for this
                    // URL, otherwise the cancel icon.
                    if (UploadManager.getInstance().isUploading(attachment.getUrl())) {
                        actionImage.setImageResource(R.drawable.ic_upload);
                    } else {
                        actionImage.setImageResource(R.drawable.salesiq_vector_cancel_light);
                    }
                    int padding = UiUtils.dpToPx(4);
                    actionImage.setPadding(padding, padding, padding, padding);
                    progressView.setVisibility(View.VISIBLE);
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                    // Registered by message and attachment URL on each bind. Only progress is
                    // handled here, under the same guards as the download listener.
                    UploadManager.getInstance().registerListener(message, attachment.getUrl(), new UploadProgressListener() {
                        @Override
                        public void onProgress(int progress, int total) {
                            if (shownMessage != message) {
                                return;
                            }
                            ChatActivity context = (ChatActivity) itemView.getContext();
                            if (context != null && ChatUtils.isActivityAlive(context)) {
                                if (getLayoutPosition() != -1) {
                                    if (progressView.isIndeterminate()) {
                                        progressView.stopAnimation();
                                        progressView.setIndeterminate(false);
                                    }
                                    progressView.setProgress(progress);
                                }
                            }
                        }
                    });
                } else {
                    actionImage.setImageResource(R.drawable.salesiq_vector_resend);
                    int padding = UiUtils.dpToPx(4);
                    actionImage.setPadding(padding, padding, padding, padding);
                    progressView.setVisibility(View.GONE);
                    // Resend is attached to the action image itself, not the action view, and
                    // items with status 4 are never resent. Order: mark the message SENDING and
                    // save it, broadcast a refresh for its chat, then restart the upload.
                    actionImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item != null && item.getStatus() != 4) {
                                // The status is changed and saved before the refresh broadcast, so
                                // the redrawn chat reads the message as SENDING.
                                message.setStatus(MessageContract.MessageStatus.SENDING.getValue());
                                ChatDatabase.INSTANCE.updateMessage(v.getContext().getContentResolver(), message);

                                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext());
                                // Any receiver registered for this action gets the refresh
                                // request, with the chat id under chid.
                                Intent intent = new Intent("receivelivechat");
                                intent.putExtra("message", "refreshchat");
                                intent.putExtra("chid", message.getChatId());
                                broadcastManager.sendBroadcast(intent);

                                UploadManager.getInstance().startUpload(item, attachment.getUrl(), message, false);
                            }
                        }
                    });
                }
            }
        }
    }
}
