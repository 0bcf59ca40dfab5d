// Stand-in for the cards library's card class, kept under its renamed name b_2: no registry serves it.
package it.gmariotti.cardslib.library.a;

import android.content.Context;

/** A card: its Context, and whether it is drawn with a shadow. */
public class b_2 {
    public final Context v;
    public boolean shadow = true;

    public b_2(Context context) {
        v = context;
    }

    public void a(boolean shadow) {
        this.shadow = shadow;
    }
}
