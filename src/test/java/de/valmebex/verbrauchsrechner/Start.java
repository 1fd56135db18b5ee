/*
 * Builds MainActivity through Robolectric's full launch lifecycle and prints the action bar title.
 * It then asks the meter list's adapter for each row and prints the visible, non-empty texts of
 * that row on one line, each preceded by a bar.
 */
package de.valmebex.verbrauchsrechner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the system would and prints its main screen: `mvn -q test -Dtest=Start`. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // setup() runs create, start, postCreate, resume and visible, so the list is laid out as
        // on a real launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.meter_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A null convertView makes the adapter inflate a fresh row each time.
            texts(list.getAdapter().getView(i, null, list), row);
            System.out.println("-" + row);
        }
    }

    /**
     * A hidden view drops its whole subtree. A TextView with text adds that text. Other views are
     * descended into only if they are ViewGroups, in child order, so an empty TextView adds
     * nothing.
     */
    private static void texts(View view, StringBuilder row) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
        }
    }
}
