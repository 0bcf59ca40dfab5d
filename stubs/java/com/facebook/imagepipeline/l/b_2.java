// Stand-in for the image library's image request builder, kept under its renamed name b_2: no registry serves it.
package com.facebook.imagepipeline.l;

import android.net.Uri;

/** An image request for a URL or for a drawable resource; a() builds it. */
public class b_2 {
    public Uri uri;
    public int resourceId;

    public static b_2 a(Uri uri) {
        b_2 request = new b_2();
        request.uri = uri;
        return request;
    }

    /**
     * Leaves uri null; the library turns the id into a URI.
     */
    public static b_2 a(int resourceId) {
        b_2 request = new b_2();
        request.resourceId = resourceId;
        return request;
    }

    public b_2 a() {
        return this;
    }
}
