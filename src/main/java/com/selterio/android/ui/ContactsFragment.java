package com.selterio.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.selterio.R;
import com.selterio.android.Chats.ChatEvent;
import com.selterio.android.MemberAdapter.profail.PageProfailShow;
import com.selterio.android.nawrs.MelodyService;
import com.selterio.android.talk.ChatEventListener;
import com.selterio.android.talk.chat.ChatUtils;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.RosterEntry;

// The contacts tab: the roster of the current account, reloaded on CONTACT_UPDATED events
// and on the UPDATE broadcast that follows connecting.
public class ContactsFragment extends android.support.v4.app.Fragment implements ChatEventListener {

    public static ArrayAdapter<String> contactsAdapter;
    private BroadcastReceiver updateReceiver;

    // Asks for a JID and adds it to the roster of the current account.
    public static void showAddDialog(final Activity activity, String jid) {
        final EditText jidInput = new EditText(activity);
        jidInput.setHint("معرف الصديق");
        if (jid != null) {
            jidInput.setText(jid);
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("إضافة صديق").setView(jidInput)
                .setPositiveButton("إضافة", null).setNegativeButton(activity.getString(R.string.cancel_a), null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String newJid = jidInput.getText().toString().trim();
                        if (newJid.length() < 1) {
                            jidInput.setError("ادخل معرف الصديق");
                            return;
                        }
                        dialog.cancel();
                        MelodyService.getInstance().addRosterContact(MelodyService.currentAccount, newJid, newJid, "");
                        Bundle data = new Bundle();
                        data.putString("jid", newJid);
                        ChatUtils.broadcastEvent(2, "CONTACT_UPDATED", data, null);
                    }
                });
            }
        });
        dialog.show();
    }

    private void reload() {
        contactsAdapter.clear();
        Roster roster = MelodyService.getInstance().getRoster(MelodyService.currentAccount);
        if (roster != null) {
            for (RosterEntry entry : roster.getEntries()) {
                contactsAdapter.add(entry.getUser());
            }
        }
    }

    @Override
    public void onChatEvent(int type, String from, Bundle data, ChatEvent event) {
        if ("CONTACT_UPDATED".equals(from)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.page_list);
        contactsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(contactsAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PageProfailShow.class);
                intent.putExtra("jid", contactsAdapter.getItem(position));
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatUtils.registerListener(this, 1000);
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reload();
            }
        };
        getActivity().registerReceiver(updateReceiver, new IntentFilter("com.selterio.android.UPDATE"));
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatUtils.unregisterListener(this);
        getActivity().unregisterReceiver(updateReceiver);
    }
}
