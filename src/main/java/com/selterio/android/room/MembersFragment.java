package com.selterio.android.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.selterio.R;
import com.selterio.android.nawrs.MelodyService;

import java.util.Collection;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;

	/**
	 * Lists the affiliated members of the room picked by Owner.account and Owner.roomJid.
	 */
	public class MembersFragment extends android.support.v4.app.Fragment {

		private ListView membersList;
		private MultiUserChat chat;
        private BroadcastReceiver updateReceiver;
		
		private void loadMembers() {
			new Thread() {
				@Override
				public void run() {
					// The members query runs on this thread, the adapter update and the error toast on
					// the UI thread. Nothing happens when no chat was found for the room.
					if (chat != null) {
						try {
							final Collection<Affiliate> members = chat.getMembers();
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									((MembersAdapter) membersList.getAdapter())
											.setMembers(members);
								}
							});
						} catch (final XMPPException e) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(
											getActivity(),
											"Members: " + e.getLocalizedMessage(),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}

				}
			}.start();
		}

        @Override
        public void onPause() {
            super.onPause();
            // Unregisters the receiver that onResume registers. onResume and onPause must stay
            // paired, since unregistering a receiver that was never registered throws.
            getActivity().unregisterReceiver(updateReceiver);
        }


		@Override
		public void onResume() {
			super.onResume();
            // Reloads the members only when a "com.selterio.android.UPDATE" broadcast carries
            // "updatex" set to true.
            updateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean doUpdate = intent.getBooleanExtra("updatex", false);
                    if (doUpdate) {
                        loadMembers();
                    }
                }
            };


            getActivity().registerReceiver(updateReceiver, new IntentFilter(
                    "com.selterio.android.UPDATE"));

			loadMembers();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			MelodyService.getInstance();
			// If this lookup yields null, loadMembers does nothing.
			chat = MelodyService.getInstance().getRoomsFor(Owner.account).get(Owner.roomJid);
			View rootView = inflater.inflate(R.layout.listmuc_admin, null);
			membersList = (ListView) rootView.findViewById(R.id.muc);
            membersList.setDividerHeight(3);
			MembersAdapter membersAdapter = new MembersAdapter(getActivity(),
					chat);
			membersList.setAdapter(membersAdapter);

			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

		}
	}
