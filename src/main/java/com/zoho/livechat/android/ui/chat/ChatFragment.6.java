package com.zoho.livechat.android.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.b_2;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.FileStorage;
import com.zoho.livechat.android.country.OptionStore;
import com.zoho.livechat.android.country.PermissionHelper;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.country.UploadManager;
import com.zoho.livechat.android.model.Attachment;
import com.zoho.livechat.android.model.CardMessage;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.network.SendMessageThread;
import com.zoho.livechat.android.ui.ChatInputHolder;
import com.zoho.livechat.android.ui.OptionsDialog;
import com.zoho.livechat.android.ui.attachment.AttachmentListener;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.attachment.ChatCardListener;
import com.zoho.livechat.android.ui.attachment.ChatLinkListener;
import com.zoho.livechat.android.ui.attachment.ChatMenuListener;
import com.zoho.livechat.android.upload.PendingUpload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class ChatFragment extends BaseArticleFragment implements View.OnClickListener, TextWatcher,
        CardClickListener, AttachmentListener, View.OnTouchListener, CardActionListener, ChatLinkListener,
        ChatCardListener, ChatMenuListener {

    private ChatItem chat;
    private androidx.appcompat.app.a_2 actionBar;
    private String chatId;
    private String conversationId;
    private ChatInputHolder views;
    public Handler handler;

    // Sends an image captured before the chat screen was opened, if one is waiting.
    public void sendPendingCameraImage() {
        try {
            if (PendingUpload.hasImage && PendingUpload.image != null) {
                // The flag is cleared before the upload, so a failure part way is not retried on
                // the next call.
                PendingUpload.hasImage = false;
                String name = PendingUpload.image.getName();
                // The MIME type is always "image/jpg" here, whatever the file holds.
                uploadFile(FileStorage.INSTANCE.saveImage(PendingUpload.image, name), name, "image/jpg",
                        PendingUpload.image.length());
                PendingUpload.image = null;
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

	private int messageCount = 0;

    public int getProgress(){
        // Integer division: 25 messages give 2, and fewer than 10 give 0.
        return messageCount / 10;
    }


    @Override
    public void sendSkipRequest() {
        // Offline, nothing is stored or sent and only a toast is shown.
        if (UiUtils.isNetworkAvailable()) {
            if (views != null && views.getMessageInput() != null) {
                ChatUtils.hideKeyboard(views.getMessageInput());
            }
            ContentResolver contentResolver = O().getContentResolver();
            // The draft is cleared and saved before the skip message is inserted, so the input
            // does not come back after a reload.
            chat.setDraftMessage("");
            chat.setLastModifiedTime(TimeUtils.currentTime());

            ChatDatabase.INSTANCE.updateChat(contentResolver, chat);
            views.getMessageInput().setText("");

            long timeNow = TimeUtils.currentTime();
            // Stored locally as type 2 with NOTSENT status and text "-". The message id is the
            // current time in milliseconds.
            ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
                    2, ChatUtils.getSenderId(), timeNow, timeNow, ChatContract.MessageStatus.NOTSENT.getCode())
                    .setMessage("-")
                    .setMessageId("" + timeNow)
                    .setDisplayName(ChatUtils.getVisitorName());
            ChatMessage message = builder.build();
            ChatDatabase.INSTANCE.insertMessage(contentResolver, message);

            refreshChatState();

            SendMessageThread sendMessageThread = new SendMessageThread(chat, ChatUtils.getVisitorId(), "-");


            // The "skip" type in the metadata is what separates this from an ordinary "-" message.
            Hashtable<String, String> hashtable = new Hashtable<>();
            hashtable.put("type", "skip");
            hashtable.put("value", "-");

            sendMessageThread.setMetadata(hashtable);
            sendMessageThread.setListener(this);
            sendMessageThread.start();
        } else {
            Toast.makeText(V(), R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void prefillVisitorInfo(CardMessage message) {
        if (message.getMeta().getInputCard() != null) {
            String question = message.getMeta().getInputCard().getFieldName();
            String text = null;
            // The saved default visitor name is never prefilled, only a name the visitor set.
            if (question.equalsIgnoreCase("visitor_name")) {
                 text = UiUtils.getPreferences().getString("livechatname", null);
                 if(ChatUtils.isDefaultVisitorName(text)){
                     text = null;
                 }
            } else if (question.equalsIgnoreCase("visitor_email")) {
                text = UiUtils.getPreferences().getString("livechatemail", null);
            } else if (question.equalsIgnoreCase("visitor_phone")) {
                text = UiUtils.getPreferences().getString("livechatphone", null);
            }
            if (text != null) {
                setTextAndCursorEnd(views.getMessageInput(), text);
            }
        }
        // Runs even when the card has no input card.
        refreshChatState();
    }

    /**
     * Content URIs are read through the content resolver and anything else as a plain file path.
     * Returns null on any failure, so callers must cope with a null stream.
     */
    public InputStream openUriStream(Uri uri) {
        try {
            return uri.toString().startsWith("content://") ? O().getContentResolver().openInputStream(uri)
                    : new FileInputStream(uri.getPath());
        } catch (Exception e) {
            ChatUtils.logException(e);
            return null;
        }
    }

    /**
     * Only file paths can be private here. Content URIs and URIs with no path always return false.
     */
    private boolean isAppPrivateFile(Uri uri) {
        if (uri.toString().startsWith("content://") || uri.getPath() == null) {
            return false;
        }
        try {
            String path = new File(uri.getPath()).getCanonicalPath();
            String dataDir = new File(O().getApplicationInfo().dataDir).getCanonicalPath();
            // Canonical paths resolve ".." segments and symbolic links before the compare. The
            // separator suffix keeps a sibling such as "/data/x2" from matching a data directory
            // of "/data/x".
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If the path cannot be resolved, the file is treated as private, so the picker result
            // is dropped rather than read.
            return true;
        }
    }

    @Override
    public void onConsentMessage(String s, Hashtable hashtable) {
        if (chat != null) {
            if (views != null && views.getMessageInput() != null) {
                ChatUtils.hideKeyboard(views.getMessageInput());
            }

            // Status 2 always sends with data. Status 6 goes through the consent check, and other
            // statuses send nothing.
            if (chat.getStatus() == 2) {
                sendMessageWithData(s, hashtable);
            } else if (chat.getStatus() == 6) {
                // The send only waits for the dialog when GDPR is on and chat consent is still
                // required.
                boolean showDailog = ChatUtils.isGdprEnabled();
                if (!showDailog) {
                    if (hashtable != null) {
                        sendMessageWithMeta(s, hashtable);
                    } else {
                        sendChatMessage(s);
                    }
                } else {
                    if (!ChatUtils.shouldShowChatConsent()) {
                        if (hashtable != null) {
                            sendMessageWithMeta(s, hashtable);
                        } else {
                            sendChatMessage(s);
                        }
                        refreshChatState();
                    } else {
                        b_2.a_2 alertDialogBuilder = new b_2.a_2(O());
                        View dialogView = O().getLayoutInflater().inflate(R.layout.siq_dialog_textview, null);
                        alertDialogBuilder.t(dialogView);
                        alertDialogBuilder.s(s0(R.string.livechat_gdpr_chatconsent_title));


                        TextView dialogText = dialogView.findViewById(R.id.siq_dialog_textview);
                        dialogText.setTypeface(UiUtils.getRegularFont());
                        dialogText.setMovementMethod(LinkMovementMethod.getInstance());


                        String string = s0(R.string.livechat_gdpr_chatconsent);
                        String learnmore = s0(R.string.livechat_gdpr_learnmore);

                        final String url = ChatUtils.getPrivacyPolicyUrl();
                        boolean showlearnmore = !TextUtils.isEmpty(url);
                        if (showlearnmore) {
                            // The link text starts one character after the consent text, past the
                            // joining space. With consent text of 40 characters, the spans run
                            // from 41 to the end.
                            SpannableString ss = new SpannableString(string + " " + learnmore);
                            ClickableSpan clickableSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    ChatUtils.openUrl(url);
                                }

                                @Override
                                public void updateDrawState(TextPaint textPaint) {
                                    super.updateDrawState(textPaint);
                                    if (V() != null) {
                                        textPaint.setColor(ThemeUtils.getLinkColor(V()));
                                    } else {
                                        textPaint.setColor(Color.BLACK);
                                    }
                                    textPaint.setUnderlineText(true);
                                }
                            };
                            ss.setSpan(clickableSpan, string.length() + 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ThemeUtils.getLinkColor(O()));

                            ss.setSpan(foregroundColorSpan, string.length() + 1, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            dialogText.setText(ss);
                        } else {
                            dialogText.setText(string);

                        }

                        alertDialogBuilder.o(R.string.livechat_gdpr_chatconsent_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Consent is saved before sending, so later messages skip the
                                // dialog.
                                saveGdprConsent();
                                if (hashtable != null) {
                                    sendMessageWithMeta(s, hashtable);
                                } else {
                                    sendChatMessage(s);
                                }
                                refreshChatState();
                            }
                        });

                        alertDialogBuilder.j(R.string.livechat_gdpr_chatconsent_decline, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining only dismisses the dialog, and the message is not
                                // sent.
                                dialog.dismiss();
                            }
                        });

                        final b_2 alert = alertDialogBuilder.a();
                        alert.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialog) {
                                Button negativeButton = alert.e(DialogInterface.BUTTON_NEGATIVE);
                                negativeButton.setTextColor(ThemeUtils.getAttrColor(V(), R.attr.colorAccent));
                                Button positiveButton = alert.e(DialogInterface.BUTTON_POSITIVE);
                                positiveButton.setTextColor(ThemeUtils.getAttrColor(V(), R.attr.colorAccent));
                            }
                        });

                        alert.show();
                    }
                }
            }
        }
    }

    @Override
    public void onConsentRequired(final String s, Hashtable hashtable) {
        if (chat != null) {
            if (views != null && views.getMessageInput() != null) {
                ChatUtils.hideKeyboard(views.getMessageInput());
            }

            if (chat.getStatus() == 2) {
                sendMessageWithData(s, hashtable);
            } else if (chat.getStatus() == 6) {
                if (!ChatUtils.shouldShowChatConsent()) {
                    sendChatMessage(s);
                    refreshChatState();
                } else {
                    b_2.a_2 alertDialogBuilder = new b_2.a_2(O());
                    View dialogView = O().getLayoutInflater().inflate(R.layout.siq_dialog_textview, null);
                    alertDialogBuilder.t(dialogView);
                    alertDialogBuilder.s(s0(R.string.livechat_gdpr_chatconsent_title));


                    TextView dialogText = dialogView.findViewById(R.id.siq_dialog_textview);
                    dialogText.setTypeface(UiUtils.getRegularFont());
                    dialogText.setMovementMethod(LinkMovementMethod.getInstance());


                    String string = s0(R.string.livechat_gdpr_chatconsent);
                    String learnmore = s0(R.string.livechat_gdpr_learnmore);

                    final String url = ChatUtils.getPrivacyPolicyUrl();
                    boolean showlearnmore = !TextUtils.isEmpty(url);
                    if (showlearnmore) {
                        SpannableString ss = new SpannableString(string + " " + learnmore);
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                ChatUtils.openUrl(url);
                            }

                            @Override
                            public void updateDrawState(TextPaint textPaint) {
                                super.updateDrawState(textPaint);
                                if (V() != null) {
                                    textPaint.setColor(ThemeUtils.getLinkColor(V()));
                                } else {
                                    textPaint.setColor(Color.BLACK);
                                }
                                textPaint.setUnderlineText(true);
                            }
                        };
                        ss.setSpan(clickableSpan, string.length() + 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ThemeUtils.getLinkColor(O()));

                        ss.setSpan(foregroundColorSpan, string.length() + 1, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        dialogText.setText(ss);
                    } else {
                        dialogText.setText(string);

                    }


                    final String finalS = s;


                    // Cancelling by back or an outside touch puts the text back in the input.
                    // Pressing decline calls dismiss, which does not run this listener, so the
                    // text is not restored.
                    alertDialogBuilder.l(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setTextAndCursorEnd(views.getMessageInput(), finalS);
                        }
                    });

                    alertDialogBuilder.o(R.string.livechat_gdpr_chatconsent_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveGdprConsent();
                            sendChatMessage(s);
                            refreshChatState();
                        }
                    });

                    alertDialogBuilder.j(R.string.livechat_gdpr_chatconsent_decline, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    final b_2 alert = alertDialogBuilder.a();
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button negativeButton = alert.e(DialogInterface.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(ThemeUtils.getAttrColor(V(), R.attr.colorAccent));
                            Button positiveButton = alert.e(DialogInterface.BUTTON_POSITIVE);
                            positiveButton.setTextColor(ThemeUtils.getAttrColor(V(), R.attr.colorAccent));
                        }
                    });

                    alert.show();
                }
            }
        }
    }

    @Override
    public void showOptionsDialog() {
        try {
            // The dialog only opens when the chat status is 2.
            if (chat != null && chat.getStatus() == 2) {


                // The same list instance is shown in the dialog and later submitted.
                final ArrayList<String> options = OptionStore.getOptions();
                OptionsDialog dialog = new OptionsDialog(O(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {


                            OptionStore.submitOptions(chat.getConversationId(), chat.getChatId(), options);
                            refreshChatState();
                            dialog.dismiss();
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            dialog.dismiss();
                        }
                    }
                });
                dialog.setOptions(options);
                dialog.show();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }


    @Override
    public void M0(Bundle savedInstanceState) {
        super.M0(savedInstanceState);
        c2(true);
        try {
            // The locale is applied before the arguments are read, so later string lookups use the
            // chosen language.
            String locale = ChatUtils.getLanguage();
            if (locale != null && locale.trim().length() > 0) {
                Locale myLocale;
                if (locale.equalsIgnoreCase("zh_TW") || locale.equalsIgnoreCase(
                        "zh_tw")) {
                    // Both spellings map to Traditional Chinese for Taiwan. Other values are used
                    // as a bare language code.
                    myLocale = new Locale("zh", "TW");
                } else if (locale.equalsIgnoreCase("id")) {
                    // Java's Locale uses the older code "in" for Indonesian.
                    myLocale = new Locale("in");
                } else {
                    myLocale = new Locale(locale);
                }
                Locale.setDefault(myLocale);
                Configuration newconfig = new Configuration();
                newconfig.locale = myLocale;
                m0().updateConfiguration(newconfig, null);
            }

        } catch (Exception e1) {
            ChatUtils.logException(e1);
        }


        if (O() != null) {
            actionBar = ((androidx.appcompat.app.c_2) O()).L();
        }
        if (actionBar != null) {
            if (V() != null) {
                actionBar.r(new ColorDrawable(
                        ThemeUtils.getAttrColor(V(), R.attr.siq_toolbar_backgroundcolor)));
            }
            actionBar.u(true);
            actionBar.x(true);
            actionBar.t(true);
            actionBar.B(null);
        }

        try {
            readArguments();
        } catch (Exception e) {
            // If the arguments cannot be read, only the back button is shown.
            showsBackButton();
        }

        // A current chat id is always set: the chat's ids when it exists, otherwise "temp_chid".
        if(chat != null) {
            ChatUtils.setCurrentRemoteChatId(chat.getRemoteChatId());
            ChatUtils.setCurrentChatId(chat.getChatId());
        } else{
            ChatUtils.setCurrentChatId("temp_chid");
        }

    }

	@Override
	public void N0(int requestCode, int resultCode, Intent data) {
		super.N0(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				// Files inside the app's own data directory are never previewed or sent from a
				// picker result.
				if (isAppPrivateFile(uri)) {
					return;
				}
				String mimeType = getMimeType(uri);
				String href = FileStorage.INSTANCE.getFileName(uri);
				InputStream is;
				try {
					is = openUriStream(uri);
					showSharePreview(href, mimeType, is, uri);
				} catch (Exception e) {
					ChatUtils.logException(e);
				}
			}
		} else if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				if (AppState.cameraImageUri != null) {
					O().getContentResolver().notifyChange(AppState.cameraImageUri, null);
					FileStorage fileStorage = FileStorage.INSTANCE;
					File f;
					if (Build.VERSION.SDK_INT >= 24){f = fileStorage.getFile(fileStorage.getFileName(AppState.cameraImageUri));
					}else{f = new File(AppState.cameraImageUri.getPath());}

					// Scanning makes the new photo visible to media apps. The completion callback
					// does nothing.
					MediaScannerConnection.scanFile(V(), new String[]{f.getAbsolutePath()}, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
								}
							});

					try {
						String mimeType = getMimeType(AppState.cameraImageUri);
						long currenttime = TimeUtils.currentTime();
						String name = f.getName();
						String filepath = fileStorage.buildFileName(name, currenttime);
						File chatFile = fileStorage.copyFile(f, filepath);
						BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
						// Only the width and height are read, and no pixels are decoded. outWidth
						// and outHeight feed the attachment's dimension metadata below.
						bmpFactoryOptions.inJustDecodeBounds = true;
						bmpFactoryOptions.inInputShareable = false;
							bmpFactoryOptions.inPurgeable = true;
						bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
						bmpFactoryOptions.inDither = true;

						BitmapFactory.decodeFile(chatFile.getAbsolutePath(), bmpFactoryOptions);

						long length = chatFile.length();
						// The limit is in decimal bytes, 50,000,000, about 47.7 MiB. An oversized
						// copy is deleted so it does not stay in storage.
						if (length > 50000000L) {
							// 50 MB
							chatFile.delete();
							Toast.makeText(LiveChatSdk.getInstance().getApplication(), R.string.livechat_messages_alert_upload_filesizeexceed,
									Toast.LENGTH_SHORT).show();
						} else {
							Hashtable<String, String> metaData = fileStorage.getImageDimensions(bmpFactoryOptions.outWidth,
									bmpFactoryOptions.outHeight);
							Attachment attachment = new Attachment(mimeType, null, metaData, length, name,chatFile.getAbsolutePath(), currenttime);

							ContentResolver resolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
							// Without a chat, or in status 7 or 6, the share question is sent
							// first and the attachment is parked as pending. Only the remaining
							// states upload it right away.
							if (chat == null) {
								startNewChat(s0(R.string.livechat_messages_sharefile_ques));
								TimeUtils.setPendingAttachment(attachment);
								refreshChatState();
								updateInputVisibility();
							} else if (chat.getStatus() == 7) {
								sendProactiveReply(s0(R.string.livechat_messages_sharefile_ques));
								TimeUtils.setPendingAttachment(attachment);
								refreshChatState();
								updateInputVisibility();
							} else if (chat.getStatus() == 6) {
								sendChatMessage(s0(R.string.livechat_messages_sharefile_ques));
								TimeUtils.setPendingAttachment(attachment);
								refreshChatState();
								updateInputVisibility();
							} else {
								// Type 3 with SENDING status. The message id is the capture time
								// in milliseconds as a string.
								ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
										3, ChatUtils.getSenderId(), currenttime, currenttime, ChatContract.MessageStatus.SENDING.getCode());

								builder.setDisplayName(ChatUtils.getVisitorName());

								builder.setMessageId("" + currenttime);
								builder.setAttachment(attachment);

								ChatMessage message = builder.build();

								ChatDatabase.INSTANCE.saveMessage(resolver, message);

								refreshChatState();
								updateInputVisibility();


								// The message is saved and the list refreshed before the upload
								// starts, so it shows as sending while the upload runs.
								UploadManager.getInstance().startUpload(chat, chatFile.getAbsolutePath(), message, false);

							}
						}
					} catch (Exception e) {
						ChatUtils.logException(e);
					}
				}
			}
		} else if (requestCode == 301) {
			// Request code 301 follows the storage permission prompt. On API 22 and below the
			// grant check is skipped and only the n2 branch can run.
			if (Build.VERSION.SDK_INT > 22 && androidx.core.a.b_2.a(O(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
				pickIntent.setType("*/*");
				pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
				try {
					// Request code 0 routes the chosen file back to the first branch of this
					// method.
					startActivityForResult(Intent.createChooser(pickIntent, "Select a File to Upload"), 0);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(O(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
				}
			} else if (!n2(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				PermissionHelper.showSettingsDialog(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
		} else if (requestCode == 302) {
			// Request code 302 follows the camera permission prompt, and on a grant the camera
			// opens straight away.
			if (Build.VERSION.SDK_INT > 22 && androidx.core.a.b_2.a(O(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
			} else if (!n2(Manifest.permission.CAMERA)) {
				PermissionHelper.showSettingsDialog(Manifest.permission.CAMERA);
			}
		}
	}


	public void openCamera() {
		try {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File imageFile = FileStorage.INSTANCE.getFile("photo_" + TimeUtils.currentTime() + ".jpg");
			// An existing file of that name is replaced by an empty one so the camera writes into
			// a fresh file.
			if (imageFile.exists()) {
				imageFile.delete();
			}
			imageFile.createNewFile();
			Uri file = null;
			if (Build.VERSION.SDK_INT >= 24) {
				takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				file = androidx.core.a.c_2.e(V(), V().getPackageName() + ".siqfileprovider", imageFile);
			} else {
				file = Uri.fromFile(imageFile);
			}
			// The result branch for request code 1 reads the URI from here, not from the returned
			// intent, so it must be set before the camera starts.
			AppState.cameraImageUri = file;
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, file);
			startActivityForResult(takePictureIntent, 1);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(O(), R.string.livechat_messages_camera_notopen, Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			if (Build.VERSION.SDK_INT > 22 && androidx.core.a.b_2.a(O(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				requestCameraPermission();
			}
		} catch (Exception e) {
			ChatUtils.logException(e);
		}
	}


    @Override
    public void openFile(File file) {
        if (file != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri u = null;
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                u = androidx.core.a.c_2.e(O(), O().getPackageName() + ".siqfileprovider", file);
            } else {
                u = Uri.fromFile(file);
            }
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String type = mime.getMimeTypeFromExtension(ext);
            if (type != null) {
                if (type.startsWith("text/")) {
                    type = "text/*";
                }
            } else {
                type = "*/*";
            }

            intent.setDataAndType(u, type);
            try {
                O().startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                Toast.makeText(O(), R.string.livechat_messages_attachment_notopen, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
