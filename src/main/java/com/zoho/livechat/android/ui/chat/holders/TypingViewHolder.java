/*
 * Shows a typing indicator: three dots that pulse in a loop, plus a capitalised label when the
 * theme's indicator style is 1. Each bind cancels any running animation and builds a new set. In
 * it, each dot grows to 1.6 times its size and back, with the dots staggered by 250 ms. A listener
 * restarts the set whenever it ends, and stopAnimation breaks that loop.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;

public class TypingViewHolder extends MessageViewHolder {

    private View circle1;
    private View circle2;
    private View circle3;
    private AnimatorSet animatorSet;
    private TextView typingText;

    public TypingViewHolder(View view, boolean isSender) {
        super(view, isSender);

        circle1 = view.findViewById(R.id.siq_typing_circle1);
        circle2 = view.findViewById(R.id.siq_typing_circle2);
        circle3 = view.findViewById(R.id.siq_typing_circle3);

        GradientDrawable circleDrawable = ThemeUtils.createShapeDrawable(1, ThemeUtils.getAttrColor(circle1.getContext(), android.R.attr.textColorTertiary));
        circle1.setBackground(circleDrawable);
        circle2.setBackground(circleDrawable);
        circle3.setBackground(circleDrawable);

        // typingText is looked up only for style 1; for any other style the field stays null.
        if (ThemeUtils.getTypingIndicatorStyle(circle1.getContext()) == 1) {
            typingText = view.findViewById(R.id.siq_typing_text);
            String text = typingText.getContext().getResources().getString(R.string.livechat_message_typingindicator);
            // Capitalises the first letter, so "typing..." becomes "Typing...". The string needs
            // at least one character, because substring(0, 1) throws on an empty string.
            text = text.substring(0, 1).toUpperCase() + text.substring(1);
            typingText.setText(text);
        }
    }

    @Override
    public void bind(ChatItem chatItem, ChatMessage message, boolean hasActions) {
        super.bind(chatItem, message, hasActions);

        // Stopping first removes the old restart listener, so the previous set does not keep
        // looping alongside the new one.
        if (animatorSet != null && animatorSet.isRunning())
            stopAnimation();

        // Each dot scales from 1 to 1.6 and back to 1 on both axes, so it swells and shrinks in
        // place.
        ObjectAnimator circle1ScaleX = ObjectAnimator.ofFloat(circle1, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator circle1ScaleY = ObjectAnimator.ofFloat(circle1, "scaleY", 1f, 1.6f, 1f);
        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.playTogether(circle1ScaleX, circle1ScaleY);

        ObjectAnimator circle2ScaleX = ObjectAnimator.ofFloat(circle2, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator circle2ScaleY = ObjectAnimator.ofFloat(circle2, "scaleY", 1f, 1.6f, 1f);
        AnimatorSet animatorSet2 = new AnimatorSet();
        animatorSet2.playTogether(circle2ScaleX, circle2ScaleY);
        // The delays stagger the dots: the first starts at 0 ms, the second at 250 ms and the
        // third at 500 ms, which produces a wave.
        animatorSet2.setStartDelay(250);

        ObjectAnimator circle3ScaleX = ObjectAnimator.ofFloat(circle3, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator circle3ScaleY = ObjectAnimator.ofFloat(circle3, "scaleY", 1f, 1.6f, 1f);
        AnimatorSet animatorSet3 = new AnimatorSet();
        animatorSet3.playTogether(circle3ScaleX, circle3ScaleY);
        animatorSet3.setStartDelay(500);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorSet1, animatorSet2, animatorSet3);
        // An interpolator set on the outer set is passed on to every child animation.
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // setDuration on the outer set gives every child animation 500 ms; the start delays stay
        // as set. With the last delay at 500 ms, one cycle lasts about 1000 ms before the end
        // listener restarts it.
        animatorSet.setDuration(500);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarting from onAnimationEnd makes the loop endless. Only removing the
                // listener, as stopAnimation does, lets it stop.
                animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.start();
    }

    /**
     * Needs a set built by bind. Resets the scale to 1, so the dots do not stay enlarged
     * mid-pulse.
     */
    public void stopAnimation() {
        // The listener restarts the set on every end, cancel included, so it goes first.
        animatorSet.removeAllListeners();
        animatorSet.cancel();
        circle1.setScaleX(1);
        circle1.setScaleY(1);
        circle2.setScaleX(1);
        circle2.setScaleY(1);
        circle3.setScaleX(1);
        circle3.setScaleY(1);
    }

}
