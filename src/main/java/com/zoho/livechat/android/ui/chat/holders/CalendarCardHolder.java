/*
 * Renders a calendar card with a title, an optional rounded image and a schedule button. The
 * button appears only on the last message when the payload has an input. bind stores the message
 * and decides between a fixed-width and a wrap-content layout. A tap on the button opens
 * CalendarFragment over the activity content after 200 ms, passing the whole payload as text. The
 * fragment's result goes back through the card action listener as a message.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CalendarResultListener;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;
import com.zoho.livechat.android.ui.fragments.CalendarFragment;

import java.util.Hashtable;

public class CalendarCardHolder extends MessageViewHolder implements View.OnClickListener {
    private LinearLayout calendarParent;
    private ImageView image;
    private TextView title;
    private LinearLayout button;
    private TextView buttonText;
    private ImageView buttonIcon;
    private CardActionListener calendarListener;
    private CardClickListener cardClickListener;
    private ChatMessage message;

    public CalendarCardHolder(View itemView, boolean sender, CardActionListener actionListener, int lastPosition, CardClickListener cardClickListener) {
        super(itemView, sender);
        // The same action listener goes to the base holder and is kept here to send the calendar
        // result.
        super.setListener(actionListener);
        this.calendarListener = actionListener;
        this.cardClickListener = cardClickListener;

        calendarParent = itemView.findViewById(R.id.siq_chat_card_type_calendar);

        image = itemView.findViewById(R.id.siq_chat_card_image);
        title = itemView.findViewById(R.id.siq_chat_card_text);
        title.setTypeface(UiUtils.getRegularTypeface());
        button = itemView.findViewById(R.id.siq_chat_card_button);
        button.getBackground().setColorFilter(ThemeUtils.getAttrColor(button.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        buttonText = itemView.findViewById(R.id.siq_chat_card_button_text);
        buttonText.setTypeface(UiUtils.getMediumTypeface());
        buttonIcon = itemView.findViewById(R.id.siq_chat_card_button_icon);
        buttonIcon.setColorFilter(ThemeUtils.getAttrColor(itemView.getContext(), R.attr.siq_chat_card_button_iconcolor));

        enableLinkMovement(title);
    }

    @Override
    public void bind(ChatItem chatItem, final ChatMessage chatMessage, boolean isLastPosition) {
        super.bind(chatItem, chatMessage, isLastPosition);
        // The message is kept for onClick, which reads its payload. A button tap therefore depends
        // on a bind having run first.
        message = chatMessage;

        // 28 dp is kept free beside the title within the card's maximum width.
        title.setMaxWidth(getMaxSuggestionWidth() - UiUtils.dpToPx(28f));

        ChatMessagesAdapter.setMessageText(title, chatMessage.getMessage(), sender);

        MessagePayload payload = chatMessage.getPayload();

        boolean fitContent = false;
        boolean noImage;

        // Any missing link, whether payload, card or image, hides the image instead of failing.
        if (payload != null && payload.getCard() != null && payload.getCard().getImage() != null) {
            image.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(image, payload.getCard().getImage(), 12f);
            noImage = false;
        } else {
            image.setVisibility(View.GONE);
            noImage = true;
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardClickListener.onImageClick(chatMessage);
            }
        });

        // A card without a payload or an input card asks for nothing, so it shows no button
        isLastPosition = isLastPosition && payload != null && payload.getInput() != null;
        if (isLastPosition) {
            // The payload and its input card are there, as checked above.
            String buttonLabel = payload.getInput().getButtonLabel();
            if (buttonLabel == null) {
                // Without a label from the input, the button shows the default schedule text.
                buttonText.setText(R.string.livechat_widgets_calendar_schedule);
            } else {
                buttonText.setText(buttonLabel);
            }
            button.setVisibility(View.VISIBLE);
            // The holder itself handles the tap, and onClick checks that the view is the button.
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.GONE);
            fitContent = noImage;
        }

        // The card wraps its content only when it shows neither image nor button
        if(fitContent){
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            calendarParent.setLayoutParams(relativeLayoutParams);
        } else {
            // With an image or button shown, the card takes the full suggestion width.
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            calendarParent.setLayoutParams(relativeLayoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == button.getId()) {
            // The Handler posts to the current thread's looper, so the tap must run on a looper
            // thread. The fragment appears 200 ms after the tap.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The whole payload goes to the fragment as a string under the "data"
                    // argument.
                    String appointmentData = message.getPayload().toString();
                    // The button's context must be an AppCompatActivity, or this cast throws.
                    AppCompatActivity activity = (AppCompatActivity) button.getContext();
                    FragmentManager fm = activity.getSupportFragmentManager();
                    CalendarFragment calendarFragment = new CalendarFragment();
                    calendarFragment.setResultListener(new CalendarResultListener() {
                        @Override
                        public void onResult(String action, Hashtable hashtable) {
                            if (calendarListener != null) {
                                // A null listener drops the calendar result without sending
                                // anything.
                                calendarListener.sendMessage(action, hashtable);
                            }
                        }
                    });
                    Bundle arguments = new Bundle();
                    arguments.putString("data", appointmentData);
                    calendarFragment.setArguments(arguments);
                    // The fragment is added over the window content and put on the back stack, so
                    // Back removes it.
                    fm.beginTransaction().add(android.R.id.content, calendarFragment).addToBackStack(null).commit();
                }
            }, 200);
        }
    }
}
