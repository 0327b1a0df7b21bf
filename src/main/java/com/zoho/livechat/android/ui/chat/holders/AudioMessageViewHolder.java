/*
 * Shows one audio attachment in a chat list row and moves it between three states: a playable
 * local file, a file that is downloading or waiting to be downloaded, and an outgoing file that is
 * uploading or waiting to be resent. The constructor looks up the views once. bind recolors the
 * row, chooses the state from the message status and the size of the local file, and wires the
 * click, seek and progress listeners. Playback position and play state live in
 * AudioProgressTracker and AudioPlayer, keyed by the download URL, so a holder rebound to the same
 * message picks them up again. Download callbacks, and clicks that cancel or start a transfer,
 * call bind again to redraw the row in its next state.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.country.AttachmentDownloader;
import com.zoho.livechat.android.country.AudioPlayer;
import com.zoho.livechat.android.country.AudioProgressTracker;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.FileStorage;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.country.UploadManager;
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
import com.zoho.livechat.android.ui.customviews.CircularProgressView;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

public class AudioMessageViewHolder extends MessageViewHolder {
    private LinearLayout audioParent,audioMessageView;
    private ImageView audioActionIcon,cancelIcon;
    private CircularProgressView progressBar;
    private TextView durationView;
    private SeekBar seekBar;
    /**
     * In each status branch it handles, bind shows one of downloadProgressParent and actionParent
     * and hides the other, so the row shows either the progress or resend control or the play and
     * download control.
     */
    private RelativeLayout downloadParent,downloadProgressParent,actionParent;
    // The message bound last. A playback, download or upload callback of a message this recycled
    // holder no longer shows leaves its views alone.
    private ChatMessage shownMessage;
    /**
     * The sender flag picks operator colors when true and visitor colors when false; every sender
     * branch in this class uses the same mapping.
     */
    public AudioMessageViewHolder(final View view, boolean sender,CardClickListener cardClickListener) {
        super(view,sender);

        this.sender=sender;
        audioMessageView=view.findViewById(R.id.siq_msg_audio_view);
        // Fixes the row width at getMaxSuggestionWidth while its height wraps the content. Because
        // the params are RelativeLayout params, the view's parent is expected to be a
        // RelativeLayout.
        audioMessageView.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        audioParent=view.findViewById(R.id.siq_audioparent);
        audioActionIcon=view.findViewById(R.id.siq_audio_action_icon);
        downloadParent=view.findViewById(R.id.siq_audio_download_parent);
        if(sender){
            // Sets a filled shape behind the action icon, colored by side. bind does not reset it,
            // so it is set once per holder here.
            downloadParent.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.getAttrColor(downloadParent.getContext(), R.attr.siq_chat_audio_actionicon_backgroundcolor_operator)));
        }
        else{
            downloadParent.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.getAttrColor(downloadParent.getContext(), R.attr.siq_chat_audio_actionicon_backgroundcolor_visitor)));
        }
        downloadProgressParent=view.findViewById(R.id.siq_audio_download_progress_parent);
        actionParent=view.findViewById(R.id.siq_action_parent);
        progressBar=view.findViewById(R.id.siq_audio_progressbar);
        cancelIcon=view.findViewById(R.id.siq_audio_cancel_icon);
        seekBar=view.findViewById(R.id.siq_audio_seekbar);
        durationView=view.findViewById(R.id.siq_audio_duration);
        durationView.setTypeface(UiUtils.getRegularTypeface());
    }

    /**
     * Builds the download arrow tinted for the side. cancelIcon serves only as a source of a
     * Context for resources.
     */
    private Drawable getDownloadDrawable(){
        if(sender){
            return ChatUtils.getTintedDrawable(cancelIcon.getContext(), R.drawable.salesiq_download_arrow, ThemeUtils.getAttrColor(cancelIcon.getContext(), R.attr.siq_chat_audio_actioniconcolor_operator));
        }
        else {
            return ChatUtils.getTintedDrawable(cancelIcon.getContext(), R.drawable.salesiq_download_arrow, ThemeUtils.getAttrColor(cancelIcon.getContext(), R.attr.siq_chat_audio_actioniconcolor_visitor));
        }
    }
    /**
     * Turns a millisecond count, given as a string, into m:ss. Partial seconds are dropped and
     * minutes never roll over into hours. For example, "125400" gives 125 s, which is 2 min and 5
     * s, shown as "2:05"; "3725000" gives "62:05"; "999" gives "0:00". A null input returns null,
     * and setText shows that as empty text.
     */
    private static String formatDuration(String durationInMillis) {
        String duration = null;
        if(durationInMillis!=null){
            long seconds = Long.valueOf(durationInMillis) / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;

            duration = minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
        }
        return duration;
    }

    /**
     * Reads the duration metadata of a local file as a string of milliseconds, or null when the
     * file carries no such entry. The release in finally frees the retriever even when
     * setDataSource throws, and that exception then passes to the caller.
     */
    public static String getAudioDuration(File audioFile) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(LiveChatSdk.getInstance().getContext(), Uri.fromFile(audioFile));
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        }
        finally {
            retriever.release();
        }
    }

    private Drawable getPauseDrawable(){
        if(sender){
            return ChatUtils.getTintedDrawable(cancelIcon.getContext(), R.drawable.salesiq_vector_pause, ThemeUtils.getAttrColor(cancelIcon.getContext(), R.attr.siq_chat_audio_actioniconcolor_operator));
        }
        else{
            return ChatUtils.getTintedDrawable(cancelIcon.getContext(), R.drawable.salesiq_vector_pause, ThemeUtils.getAttrColor(cancelIcon.getContext(), R.attr.siq_chat_audio_actioniconcolor_visitor));
        }
    }

    private Drawable getPlayDrawable(){
        if(sender){
            return ChatUtils.getTintedDrawable(cancelIcon.getContext(), R.drawable.salesiq_vector_play, ThemeUtils.getAttrColor(cancelIcon.getContext(), R.attr.siq_chat_audio_actioniconcolor_operator));
        }
        else {
            return ChatUtils.getTintedDrawable(cancelIcon.getContext(), R.drawable.salesiq_vector_play, ThemeUtils.getAttrColor(cancelIcon.getContext(), R.attr.siq_chat_audio_actioniconcolor_visitor));
        }
    }
    /**
     * Builds the download endpoint for this conversation, for example base +
     * "/visitor/v2/<portal>/conversations/<id>/download?url=…&file_size=…&file_name=…". Only the
     * file name is URL-encoded. If encoding throws, file_name is left out and the rest is still
     * returned. The result also serves as the key for AudioPlayer, AudioProgressTracker and
     * AttachmentDownloader, so it must stay the same for a given message across binds.
     */
    private String buildDownloadUrl(ChatItem chatItem,MessageAttachment attachment){
        String downloadUrl= ApiUrls.getBaseUrl()+String.format("/visitor/v2/%1$s/conversations/%2$s/download", ChatUtils.getPortalName(),chatItem.getConversationId());
        downloadUrl+="?url="+attachment.getUrl()+"&file_size="+attachment.getSize();
        try {
            downloadUrl+="&file_name="+ URLEncoder.encode(attachment.getFileName(),"UTF-8");
        }
        catch (Exception e){
            ChatUtils.logException(e);
        }
        return downloadUrl;
    }

    // A touch listener that consumes events keeps the user from dragging the seek bar.
    private void setSeekBarTouchable(boolean isTouchable){
        if(isTouchable){
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the SeekBar handle the touch as usual.
                    return false;
                }
            });
        }
        else{
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    @Override
    public void bind(final ChatItem chatItem, final ChatMessage message, final boolean isLastChat) {
        super.bind(chatItem,message,isLastChat);
        // Set before any listener is registered, so callbacks left over from an earlier bind of a
        // recycled holder see a different message and return early.
        shownMessage=message;
        if(sender){
            progressBar.setColor(ThemeUtils.getAttrColor(progressBar.getContext(), R.attr.siq_chat_audio_actioniconcolor_operator));
            cancelIcon.setColorFilter(ThemeUtils.getAttrColor(progressBar.getContext(), R.attr.siq_chat_audio_actioniconcolor_operator));
            audioParent.setBackgroundResource(R.drawable.salesiq_messagecontainer_background_visitor);
            audioParent.setBackgroundColor(ThemeUtils.getAttrColor(audioParent.getContext(), R.attr.siq_chat_message_backgroundcolor_operator));
            durationView.setTextAppearance(durationView.getContext(),R.style.Theme_SalesIQ_TextStyle_LeftAudio_Timer);
            // Applied again after setTextAppearance, because the style can replace the typeface.
            durationView.setTypeface(UiUtils.getRegularTypeface());
            seekBar.getProgressDrawable().setColorFilter(ThemeUtils.getAttrColor(seekBar.getContext(), R.attr.siq_chat_audio_seekbarcolor_operator), PorterDuff.Mode.SRC_IN);
            // Drawable.setTint exists only from API 21, so older devices keep the default thumb
            // color.
            if (Build.VERSION.SDK_INT >= 21){
                seekBar.getThumb().setTint(ThemeUtils.getAttrColor(seekBar.getContext(), R.attr.siq_chat_audio_seekbar_thumbcolor_operator));
            }
        }
        else{
            progressBar.setColor(ThemeUtils.getAttrColor(progressBar.getContext(), R.attr.siq_chat_audio_actioniconcolor_visitor));
            cancelIcon.setColorFilter(ThemeUtils.getAttrColor(progressBar.getContext(), R.attr.siq_chat_audio_actioniconcolor_visitor));
            audioParent.setBackgroundResource(R.drawable.salesiq_messagecontainer_background_visitor);
            audioParent.setBackgroundColor(ThemeUtils.getAttrColor(audioParent.getContext(), R.attr.siq_chat_message_backgroundcolor_visitor));
            durationView.setTextAppearance(durationView.getContext(),R.style.Theme_SalesIQ_TextStyle_RightAudio_Timer);
            durationView.setTypeface(UiUtils.getRegularTypeface());
            seekBar.getProgressDrawable().setColorFilter(ThemeUtils.getAttrColor(seekBar.getContext(), R.attr.siq_chat_audio_seekbarcolor_visitor), PorterDuff.Mode.SRC_IN);
            if (Build.VERSION.SDK_INT >= 21){
                seekBar.getThumb().setTint(ThemeUtils.getAttrColor(seekBar.getContext(), R.attr.siq_chat_audio_seekbar_thumbcolor_visitor));
            }
        }
        final MessageAttachment attachment=message.getAttachment();
        // Computed for every status, though only the DELIVERED and SENT branch uses it for network
        // access and as the playback key.
        final String downloadUrl=buildDownloadUrl(chatItem,attachment);
        // Only DELIVERED and SENT take the download and playback path. SENDING, ONPROGRESS and FAILURE use the
        // local file, and any other status configures nothing here.
        if (message.getStatus() == MessageContract.MessageStatus.DELIVERED.getValue() || message.getStatus() == MessageContract.MessageStatus.SENT.getValue()) {
            FileStorage fileStorage=FileStorage.INSTANCE;
            // The local name joins the attachment name and the message id, so two messages with
            // the same file name get separate files.
            String fileName=fileStorage.buildFileName(attachment.getFileName(), message.getMessageId());
            final File audioFile=fileStorage.getFile(fileName);
            // The file counts as complete once its length reaches the attachment size. A missing
            // file has length 0 and a partial file falls short, so both go to the download branch.
            // An attachment size of 0 always passes.
            if(audioFile.length()>=attachment.getSize()) {
                downloadProgressParent.setVisibility(View.GONE);
                actionParent.setVisibility(View.VISIBLE);
                setSeekBarTouchable(true);
                // The icon follows the shared player, so a row rebound during playback shows
                // pause.
                if(AudioPlayer.isPlaying(downloadUrl)){
                    audioActionIcon.setImageDrawable(getPauseDrawable());
                }
                else{
                    audioActionIcon.setImageDrawable(getPlayDrawable());
                }
                // The default "0" keeps Integer.parseInt working when the metadata can't be read.
                // The seek bar then has a max of 0 and the label shows "0:00".
                String duration="0";
                try {
                    duration=getAudioDuration(audioFile);
                    if(duration==null){
                        duration="0";
                    }
                }
                catch (Exception e){
                    ChatUtils.logException(e);
                }
                // The seek bar works in milliseconds. A 90500 ms clip gives max 90500, and every
                // progress value below is a position in ms.
                seekBar.setMax(Integer.parseInt(duration));
                int progress=AudioProgressTracker.getProgress(downloadUrl);
                // A saved position of 0 means not started, so the label shows the total length
                // instead of the elapsed time.
                if(progress!=0){
                    seekBar.setProgress(progress);
                    durationView.setText(formatDuration(progress + ""));
                }
                else{
                    seekBar.setProgress(0);
                    durationView.setText(formatDuration(duration));
                }
                // Final copy so the anonymous listeners can capture the total length.
                final String totalDuration=duration;
                // Registers under the URL so the player's position updates reach this row.
                AudioProgressTracker.setListener(downloadUrl, new AudioProgressTracker.ProgressListener() {
                    @Override
                    public void onProgress(int progress, boolean hasCompleted) {
                        if (shownMessage != message) {
                            return;
                        }
                        // Casts the row's context to ChatActivity. Views are touched only while
                        // that activity is alive and the holder still has an adapter position.
                        ChatActivity activity = (ChatActivity) itemView.getContext();
                        if (activity != null && ChatUtils.isActivityAlive(activity)) {
                            int position = getLayoutPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                seekBar.setProgress(progress);
                                if (progress != 0) {
                                    durationView.setText(formatDuration(progress + ""));
                                } else {
                                    durationView.setText(formatDuration(totalDuration + ""));
                                }
                                // A completed tick switches back to play. Every other tick keeps
                                // the pause icon while audio runs.
                                if(hasCompleted){
                                    audioActionIcon.setImageDrawable(getPlayDrawable());
                                }
                                else{
                                    audioActionIcon.setImageDrawable(getPauseDrawable());
                                }
                            }
                        }
                    }
                });
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Calls to setProgress from onProgress also land here with fromUser false.
                        // They are ignored, so tracker updates never feed back into the tracker.
                        if (fromUser) {
                            AudioProgressTracker.setProgress(downloadUrl,progress);
                            if (progress != 0) {
                                durationView.setText(formatDuration(progress + ""));
                            } else {
                                durationView.setText(formatDuration(totalDuration + ""));
                            }
                            // When paused, only the stored position changes. The next play click
                            // starts from the seek bar's position.
                            if(AudioPlayer.isPlaying(downloadUrl)) {
                                AudioPlayer.updatePlayback(downloadUrl, Uri.fromFile(audioFile), progress);
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Clears a click listener left from an earlier state of this recycled holder.
                downloadProgressParent.setOnClickListener(null);
                actionParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String currentKey=AudioPlayer.getCurrentKey();
                        // When another clip is current, its row gets a completed tick at its saved
                        // position, so it flips to the play icon. The position is then stored
                        // again, so a later play of that clip resumes there.
                        if(currentKey!=null && !currentKey.equals(downloadUrl)){
                            AudioProgressTracker.ProgressListener currentProgressListener=AudioProgressTracker.getListener(currentKey);
                            if(currentProgressListener!=null){
                                currentProgressListener.onProgress(AudioProgressTracker.getProgress(currentKey),true);
                                AudioProgressTracker.setProgress(currentKey+"",AudioProgressTracker.getProgress(currentKey));
                            }
                        }
                        // The icon switches first. The player is then called with -1 when this URL
                        // was playing, and with the seek bar position otherwise, so a new play
                        // starts where the bar stands.
                        if(AudioPlayer.isPlaying(downloadUrl)){
                            audioActionIcon.setImageDrawable(getPlayDrawable());
                            AudioPlayer.updatePlayback(downloadUrl,Uri.fromFile(audioFile),-1);
                        }
                        else{
                            audioActionIcon.setImageDrawable(getPauseDrawable());
                            AudioPlayer.updatePlayback(downloadUrl,Uri.fromFile(audioFile),seekBar.getProgress());
                        }
                    }
                });
            }
            else {
                // Until the file is complete, the label shows the file size instead of a duration,
                // and dragging the bar is blocked.
                durationView.setText(ChatUtils.formatFileSize(attachment.getSize()+""));
                setSeekBarTouchable(false);
                if (AttachmentDownloader.getInstance().isDownloading(downloadUrl)) {
                    downloadProgressParent.setVisibility(View.VISIBLE);
                    actionParent.setVisibility(View.GONE);
                    if(sender){
                        cancelIcon.setImageDrawable(ChatUtils.getTintedDrawable(cancelIcon.getContext(), R.drawable.salesiq_vector_cancel_light, ThemeUtils.getAttrColor(cancelIcon.getContext(), R.attr.siq_chat_audio_actioniconcolor_operator)));
                    }
                    else {
                        cancelIcon.setImageDrawable(ChatUtils.getTintedDrawable(cancelIcon.getContext(), R.drawable.salesiq_vector_cancel_light, ThemeUtils.getAttrColor(cancelIcon.getContext(), R.attr.siq_chat_audio_actioniconcolor_visitor)));
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    // The ring spins as indeterminate until the first progress callback switches
                    // it to a determinate value.
                    if(!progressBar.isIndeterminate()){
                        progressBar.setIndeterminate(true);
                    }
                    // Completion and failure both rebind. The rebind measures the file length
                    // again and picks the playable state or the download button.
                    AttachmentDownloader.getInstance().registerListener(downloadUrl, new DownloadCallback(){
                        @Override
                        public void onProgress(int progress,int steps) {
                            if(shownMessage!=message){
                                return;
                            }
                            ChatActivity activity=(ChatActivity) itemView.getContext();
                            if(activity!=null && ChatUtils.isActivityAlive(activity)) {
                                int position=getLayoutPosition();
                                if(position!= RecyclerView.NO_POSITION){
                                    if(progressBar.isIndeterminate()) {
                                        progressBar.stopAnimation();
                                        progressBar.setIndeterminate(false);
                                    }
                                    progressBar.setProgress(progress);
                                }
                            }

                        }

                        @Override
                        public void onComplete() {
                            if(shownMessage!=message){
                                return;
                            }
                            ChatActivity activity=(ChatActivity) itemView.getContext();
                            if(activity!=null && ChatUtils.isActivityAlive(activity)) {
                                int position=getLayoutPosition();
                                if(position!= RecyclerView.NO_POSITION) {
                                    // Runs the whole state choice again for the same message.
                                    bind(chatItem, message,isLastChat);
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            if(shownMessage!=message){
                                return;
                            }
                            ChatActivity activity=(ChatActivity) itemView.getContext();
                            if(activity!=null && ChatUtils.isActivityAlive(activity)) {
                                int position=getLayoutPosition();
                                if(position!= RecyclerView.NO_POSITION) {
                                    bind(chatItem, message, isLastChat);
                                }
                            }

                        }

                        @Override
                        public void onStart() {

                        }
                    });
                    downloadProgressParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancels first and then rebinds, so the row is redrawn from what the
                            // downloader reports after the cancel.
                            AttachmentDownloader.getInstance().cancelDownload(downloadUrl);
                            bind(chatItem, message, isLastChat);
                        }
                    });
                    actionParent.setOnClickListener(null);
                } else {
                    downloadProgressParent.setVisibility(View.GONE);
                    actionParent.setVisibility(View.VISIBLE);
                    audioActionIcon.setImageDrawable(getDownloadDrawable());
                    downloadProgressParent.setOnClickListener(null);
                    actionParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the same file name that bind looks up, so the finished file is
                            // found on the next bind. No callback is passed; progress reaches the
                            // row through the listener that the rebind below registers in the
                            // downloading branch.
                            AttachmentDownloader.getInstance().startDownload(downloadUrl, FileStorage.INSTANCE.buildFileName(attachment.getFileName(), message.getMessageId()), attachment.getSize(), null);
                            // The views switch at once for feedback, and the bind call right after
                            // chooses the layout again from the downloader's state.
                            downloadProgressParent.setVisibility(View.VISIBLE);
                            actionParent.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            bind(chatItem, message, isLastChat);
                        }
                    });
                }
            }
        } else if (message.getStatus() == MessageContract.MessageStatus.SENDING.getValue() || message.getStatus() == MessageContract.MessageStatus.ONPROGRESS.getValue() || message.getStatus() == MessageContract.MessageStatus.FAILURE.getValue()) {
            String duration;
            File file=new File(attachment.getUrl());
            try {
                 duration=getAudioDuration(file);
                if(duration==null){
                    duration="0";
                }

            }
            catch (Exception e){
                // A file whose metadata can't be read shows "0:00".
                duration="0";
                ChatUtils.logException(e);
            }
            durationView.setText(formatDuration(duration));
            setSeekBarTouchable(false);
            // FAILURE always leads to the resend button, even if the upload manager still lists
            // the path.
            if (message.getStatus() != MessageContract.MessageStatus.FAILURE.getValue() && UploadManager.getInstance().isUploading(attachment.getUrl())) {
                downloadProgressParent.setVisibility(View.VISIBLE);
                actionParent.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                if(sender){
                    cancelIcon.setImageDrawable(ChatUtils.getTintedDrawable(cancelIcon.getContext(), R.drawable.salesiq_vector_cancel_light, ThemeUtils.getAttrColor(cancelIcon.getContext(), R.attr.siq_chat_audio_actioniconcolor_operator)));
                }
                else {
                    cancelIcon.setImageDrawable(ChatUtils.getTintedDrawable(cancelIcon.getContext(), R.drawable.salesiq_vector_cancel_light, ThemeUtils.getAttrColor(cancelIcon.getContext(), R.attr.siq_chat_audio_actioniconcolor_visitor)));
                }
                if(!progressBar.isIndeterminate()){
                    progressBar.setIndeterminate(true);
                }
                // Only progress is handled here: the ring stops spinning on the first tick and
                // then shows the reported value.
                UploadManager.getInstance().registerListener(message, attachment.getUrl(), new UploadProgressListener() {

                    @Override
                    public void onProgress(int progress,int steps) {
                        if(shownMessage!=message){
                            return;
                        }
                        ChatActivity activity=(ChatActivity) itemView.getContext();
                        if(activity!=null && ChatUtils.isActivityAlive(activity)) {
                            int position=getLayoutPosition();
                            if(position!= RecyclerView.NO_POSITION){
                                if(progressBar.isIndeterminate()) {
                                    progressBar.stopAnimation();
                                    progressBar.setIndeterminate(false);
                                }
                                progressBar.setProgress(progress);
                            }
                        }

                    }
                });
                downloadProgressParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ends the upload for this path and rebinds without changing the status.
                        // If the manager no longer reports the path, the row moves to the resend
                        // state.
                        UploadManager.getInstance().finishUpload(attachment.getUrl());
                        bind(chatItem,message,isLastChat);
                    }
                });
            } else {
                // Resend state: the ring is hidden and the whole progress container acts as the
                // button.
                downloadProgressParent.setVisibility(View.VISIBLE);
                actionParent.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // Not tinted here, but the color filter that bind set on cancelIcon still applies
                // to the new drawable.
                cancelIcon.setImageResource(R.drawable.salesiq_vector_resend);
                downloadProgressParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resend is skipped when chatItem is null or its status is 4.
                        if (chatItem != null && chatItem.getStatus() != 4) {
                            // The status is stored as SENDING before the broadcast. The chat,
                            // identified by chid, is then refreshed and rebinds this row into the
                            // upload branch.
                            message.setStatus(MessageContract.MessageStatus.SENDING.getValue());
                            ChatDatabase.INSTANCE.updateMessage(v.getContext().getContentResolver(), message);
                            Intent intent = new Intent("receivelivechat");
                            intent.putExtra("message", "refreshchat");
                            intent.putExtra("chid", message.getChatId());
                            LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(intent);
                            // File names that start with "log_" pass true as the last argument.
                            UploadManager.getInstance().startUpload(chatItem, attachment.getUrl(),message,attachment.getFileName().startsWith("log_"));
                        }
                    }
                });
            }
        }
    }
}
