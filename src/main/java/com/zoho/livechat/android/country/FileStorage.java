package com.zoho.livechat.android.country;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.zoho.livechat.android.LiveChatSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * The files the chat sends and receives, kept in the app's own storage: attachments under
 * files/livechat, voice messages under files/livechat/audio.
 */
public enum FileStorage {

    INSTANCE;

    public final Directories directories = new Directories();

    public static class Directories {

        public File getAudioDirectory() {
            File directory = new File(INSTANCE.getDirectory(), "audio");
            directory.mkdirs();
            return directory;
        }
    }

    private File getDirectory() {
        File directory = new File(LiveChatSdk.getInstance().getContext().getFilesDir(), "livechat");
        directory.mkdirs();
        return directory;
    }

    /**
     * The stored file of that name.
     */
    public File getFile(String name) {
        return new File(getDirectory(), name);
    }

    /**
     * The name a file is stored under, by the time it was picked (a long), which is also its
     * message's id (a String), so that two files of one name do not meet: "photo.jpg" at 1000
     * becomes "1000_photo.jpg". A received file is stored by its message's id the same way.
     */
    public String buildFileName(String name, Object time) {
        return time + "_" + name.replace(File.separatorChar, '_');
    }

    /**
     * The file's name as its provider gives it, or the last part of its path.
     */
    public String getFileName(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = LiveChatSdk.getInstance().getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
        }
        return uri.getLastPathSegment();
    }

    public File copyFile(File file, String name) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return write(in, name);
        }
    }

    public File saveImage(File image, String name) throws IOException {
        return copyFile(image, name);
    }

    public File saveImage(InputStream stream, String name) throws IOException {
        return write(stream, name);
    }

    /**
     * Stores what the stream holds under the name; returns the stored file's path.
     */
    public String saveFile(InputStream stream, String name) throws IOException {
        return write(stream, name).getAbsolutePath();
    }

    private File write(InputStream in, String name) throws IOException {
        File file = getFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /**
     * An image's width and height, as an attachment describes them; null when the file is no
     * image (its bounds could not be read).
     */
    public Hashtable<String, String> getImageDimensions(int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Hashtable<String, String> dimensions = new Hashtable<>();
        dimensions.put("width", String.valueOf(width));
        dimensions.put("height", String.valueOf(height));
        return dimensions;
    }

}
