/*
 * Checks that the app, launched through AppTest's startApp, shows exactly one entry in its meter
 * list.
 */
package de.valmebex.verbrauchsrechner;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void firstStartShowsTheDefaultMeter() {
        MainActivity activity = startApp().get();
        ListView list = activity.findViewById(R.id.meter_list);
        assertEquals(1, list.getAdapter().getCount());
    }
}
