package loader;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Map;

/**
 * Loads an image as a bitmap through Glide, sending the item's request headers (referer, cookie)
 * with it. The grid cells and the viewer pages both load through here.
 */
public class ImageLoaderHelper {

    /**
     * Grid cell: loads into the image view, at the view's size.
     */
    public static void load(View view, String url, Map<String, String> headers, ImageView target, RequestListener<Bitmap> listener) {
        request(Glide.with(view), url, headers, listener).into(target);
    }

    /**
     * Viewer page: loads at the given size (0 leaves it to the target) into a custom target.
     */
    public static void load(Fragment fragment, String url, Map<String, String> headers, int width, int height, Target<Bitmap> target, RequestListener<Bitmap> listener) {
        RequestBuilder<Bitmap> builder = request(Glide.with(fragment), url, headers, listener);
        if (width > 0 && height > 0) {
            builder = builder.override(width, height);
        }
        builder.into(target);
    }

    private static RequestBuilder<Bitmap> request(RequestManager manager, String url, Map<String, String> headers, RequestListener<Bitmap> listener) {
        Object model = url;
        if (!TextUtils.isEmpty(url) && headers != null && !headers.isEmpty()) {
            LazyHeaders.Builder builder = new LazyHeaders.Builder();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (!TextUtils.isEmpty(header.getKey()) && header.getValue() != null) {
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }
            model = new GlideUrl(url, builder.build());
        }
        return manager.asBitmap().load(model).listener(listener);
    }
}
