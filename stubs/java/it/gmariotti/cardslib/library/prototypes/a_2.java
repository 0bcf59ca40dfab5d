// Stand-in for the cards library's card with a list, kept under its renamed name a_2: no registry serves it.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

/**
 * A card with a header and one row per entry. w() builds it: a() makes the header, b() sets the
 * card up and c() gives the rows; a(c_2, View) fills one row's view, inflated from d().
 */
public abstract class a_2 extends b_2 {
    public i header;
    public List<c_2> rows;

    public a_2(Context context) {
        super(context);
    }

    protected abstract i a();

    protected abstract void b();

    protected abstract List<c_2> c();

    public abstract View a(c_2 row, View convertView);

    public abstract int d();

    public void w() {
        header = a();
        b();
        // A null list from c() stays null here, whereas the library substitutes an empty list.
        rows = c();
    }

    /** A row of the list, with the listener that a tap on it calls. */
    public abstract static class c_2 {
        public d_2 listener;
    }

    public interface d_2 {
        void a(c_2 row);
    }

    public static class a_3 extends c_2 {
        public a_3(b_2 parentCard) {
        }

        public void a(d_2 listener) {
            this.listener = listener;
        }
    }
}
