// Stand-in for the image library's entry point, kept under its renamed name a_2: no registry serves it.
package com.facebook.drawee.a.a;

/** a.b() gives a new controller builder. */
public final class a_2 {
    public static final a_2 a = new a_2();

    public c_2 b() {
        return new c_2();
    }
}
