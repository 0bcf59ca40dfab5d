// Stand-in for the image library's controller builder, kept under its renamed name c_2: no registry serves it.
package com.facebook.drawee.a.a;

import com.facebook.imagepipeline.l.b_2;

/**
 * Builds the controller that a SimpleDraweeView shows; in this stand-in the controller is the built
 * builder, holding its image request. Static images need neither the boolean option nor the old
 * controller, so both are taken and left unused.
 */
public class c_2 {
    public b_2 request;

    public c_2 a(b_2 request) {
        this.request = request;
        return this;
    }

    public c_2 a(boolean option) {
        return this;
    }

    public c_2 a(c_2 oldController) {
        return this;
    }

    public c_2 c() {
        return this;
    }
}
