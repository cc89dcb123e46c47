/*
 * Each DiscoverTask asks the current account's connection for a jid's items in the background.
 * Back on the main thread it either replaces the list with the result or shows the error as a
 * toast. The first task asks for the server domain.
 */
package com.selterio.android.nawrs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selterio.R;

import java.util.Iterator;

import config.ConferenceConfig;
import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.packet.DiscoverItems;

// Service discovery: the items the server lists for its domain, a row each (name, then jid and points);
// a row click lists that item's own items.
public class SDiscovery extends Activity {
    private ArrayAdapter<DiscoverItems.Item> itemsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemsAdapter = new ArrayAdapter<DiscoverItems.Item>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                DiscoverItems.Item item = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(item.getNumber() == null ? item.getEntityID() : item.getEntityID() + " - " + item.getNumber());
                return row;
            }
        };
        ListView list = new ListView(this);
        list.setAdapter(itemsAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap starts a new lookup for the tapped item's jid; its result replaces the
                // current list rather than adding to it.
                new DiscoverTask().execute(itemsAdapter.getItem(position).getEntityID());
            }
        });
        setContentView(list);
        new DiscoverTask().execute(ConferenceConfig.domain);
    }

    private class DiscoverTask extends AsyncTask<String, Void, DiscoverItems> {
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask runs these two in order, so
         * the main thread sees the value.
         */
        private String error;

        protected DiscoverItems doInBackground(String... params) {
            try {
                return ServiceDiscoveryManager.getInstanceFor(MelodyService.getInstance().getConnection(MelodyService.currentAccount)).discoverItems(params[0]);
            } catch (XMPPException e) {
                error = e.getMessage();
            } catch (NullPointerException e) {
                error = getString(R.string.Tryagainlater);
            }
            return null;
        }

        protected void onPostExecute(DiscoverItems items) {
            // A null result means the lookup failed: the previous list stays on screen and the
            // error text is shown.
            if (items == null) {
                Toast.makeText(SDiscovery.this, error, Toast.LENGTH_LONG).show();
                return;
            }
            // The list is cleared before the new items are added. ArrayAdapter notifies the list
            // on each change by default, so the view refreshes as items arrive.
            itemsAdapter.clear();
            for (Iterator<DiscoverItems.Item> i = items.getItems(); i.hasNext(); ) {
                itemsAdapter.add(i.next());
            }
        }
    }
}
