/*
 * Shows the colour names as a plain list. A tap saves the matching colour key under msgcolornew
 * and closes the screen.
 */
package com.selterio.android.nawrs;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// Picks the message colour: stores its name as "msgcolornew", which service.onResume shows.
public class GoogleAdscolor extends Activity {

    /**
     * COLORS and NAMES are parallel arrays: list row i shows NAMES[i] and stores COLORS[i], so the
     * third row saves red. Both arrays must keep the same order and length.
     */
    private static final String[] COLORS = {"blue", "green", "red", "orang", "gray", "zhr"};
    private static final String[] NAMES = {"أزرق", "أخضر", "أحمر", "برتقالي", "رمادي", "زهري"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, NAMES));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // apply writes to disk asynchronously, so finish does not wait for the write.
                PreferenceManager.getDefaultSharedPreferences(GoogleAdscolor.this).edit()
                        .putString("msgcolornew", COLORS[position]).apply();
                finish();
            }
        });
        setContentView(list);
    }
}
