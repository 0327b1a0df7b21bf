package com.zoho.livechat.android.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The chat screen, opened with the chat's id under "chid" ("temp_chid" for a new chat).
 */
public class ChatActivity extends AppCompatActivity {
}
