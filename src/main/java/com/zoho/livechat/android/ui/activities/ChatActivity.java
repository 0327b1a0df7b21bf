package com.zoho.livechat.android.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ui.chat.ChatFragment;

/**
 * The chat screen, opened with the chat's id under "chid" ("temp_chid" for a new chat), and
 * optionally its conversation id ("convID") and a question to start a chat with ("question").
 * It hosts ChatFragment.
 */
public class ChatActivity extends AppCompatActivity {

    private ChatFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.siq_activity_chat);
        fragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.siq_chat_container);
        if (fragment == null) {
            fragment = new ChatFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.siq_chat_container, fragment).commit();
        }
    }

    /**
     * The chat screen asks for the files, the camera and the microphone (301, 302, 305) through
     * this activity: the answer goes on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Leaving the chat screen saves the chat and tells the chat list.
     */
    @Override
    public void onBackPressed() {
        fragment.showsBackButton();
        super.onBackPressed();
    }

}
