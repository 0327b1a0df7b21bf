package com.zoho.livechat.android.image;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.zoho.livechat.android.settings.UiUtils;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Loads the SDK's images from the network into its views, through Glide.
 */
public class ImageLoader {

    /**
     * Loads the image at url into imageView, which shows placeholder until then. options, when
     * not null, adds Glide options; crossFade fades the image in; circleCrop crops it to a
     * circle. key tells apart images cached under the same url (such as an avatar's owner). The
     * listener hears of the result first; when it returns true, it has set the view itself.
     */
    public static void loadImage(ImageView imageView, String url, RequestOptions options, boolean crossFade, boolean circleCrop, RequestListener<Drawable> listener, Drawable placeholder, String key) {
        RequestBuilder<Drawable> request = Glide.with(imageView).load(url).placeholder(placeholder).signature(new ObjectKey(key)).listener(listener);
        if (options != null) {
            request = request.apply(options);
        }
        if (crossFade) {
            request = request.transition(DrawableTransitionOptions.withCrossFade());
        }
        if (circleCrop) {
            request = request.circleCrop();
        }
        request.into(imageView);
    }

    public static void loadImage(ImageView imageView, String url) {
        loadImage(imageView, url, null, true, false, null, null, url);
    }

    /**
     * Loads the image with its corners rounded by radius dp.
     */
    public static void loadRoundedImage(ImageView imageView, String url, float radius) {
        loadImage(imageView, url, RequestOptions.bitmapTransform(new RoundedCorners(Math.max(1, UiUtils.dpToPx(radius)))), true, false, null, null, url);
    }

    /**
     * Loads the image stored in file into imageView; options and crossFade as in loadImage.
     */
    public static void load(ImageView imageView, File file, RequestOptions options, boolean crossFade) {
        RequestBuilder<Drawable> request = Glide.with(imageView).load(file);
        if (options != null) {
            request = request.apply(options);
        }
        if (crossFade) {
            request = request.transition(DrawableTransitionOptions.withCrossFade());
        }
        request.into(imageView);
    }

}
