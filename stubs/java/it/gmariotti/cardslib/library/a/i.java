// Stand-in for the cards library's card header, kept under its renamed name i: no registry serves it.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

/** A card header: its layout and title; a(View) fills the header once its layout is inflated. */
public class i {
    public final int layout;
    public String A;

    public i(Context context, int layout) {
        this.layout = layout;
    }

    /**
     * Does nothing, unlike the library's header, which shows its title.
     */
    public void a(View view) {
    }
}
