package com.zoho.livechat.android;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.FileStorage;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.ui.customviews.ZoomableImageView;

/**
 * Shows an image of the chat (the message "IMAGEID") full screen, under its sender's name
 * ("IMAGEDNAME").
 */
public class ViewChatImagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZoomableImageView imageView = new ZoomableImageView(this, null);
        setContentView(imageView);
        setTitle(getIntent().getStringExtra("IMAGEDNAME"));
        ChatMessage message = ChatUtils.getMessage(getIntent().getStringExtra("IMAGEID"));
        if (message != null && message.getAttachment() != null) {
            // The visitor's image where it was stored to be sent; a received one where it was downloaded.
            String path = message.getAttachment().getFilePath();
            if (path.isEmpty()) {
                path = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName(message.getAttachment().getFileName(), message.getMessageId())).getPath();
            }
            imageView.setImageDrawable(Drawable.createFromPath(path));
        }
    }

}
