// Stand-in for the image library's image view: no registry serves the library.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.drawee.a.a.c_2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Shows its controller's image: a resource at once, a URL's image once loaded off the main thread. */
public class SimpleDraweeView extends ImageView {
    private c_2 controller;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public c_2 getController() {
        return controller;
    }

    /**
     * Fresco fetches images through its cached pipeline and accepts a null controller. This stub
     * downloads every URL afresh without a cache and throws on null.
     */
    public void setController(final c_2 controller) {
        this.controller = controller;
        if (controller.request.uri == null) {
            setImageResource(controller.request.resourceId);
            return;
        }
        setImageDrawable(null);
        new Thread(new Runnable() {
            public void run() {
                try (InputStream in = new URL(controller.request.uri.toString()).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    post(new Runnable() {
                        public void run() {
                            if (SimpleDraweeView.this.controller == controller)
                                setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException ex) {
                    Log.w("SimpleDraweeView", "image not loaded", ex);
                }
            }
        }).start();
    }
}
