package com.selterio.android.notify;

import android.content.Intent;

import com.selterio.android.nawrs.MelodyService;

	/**
	 * Turns every change in a room's occupants into an UPDATE broadcast carrying "updatex",
	 * which makes MembersFragment reload the members.
	 */
	public class ParticipantStatusListener implements other.melody.xmpp.muc.ParticipantStatusListener {
		private String account;
		private String roomJid;

		public ParticipantStatusListener(String account, String roomJid) {
			this.account = account;
			this.roomJid = roomJid;
		}

		private void update() {
			Intent intent = new Intent("com.selterio.android.UPDATE");
			intent.putExtra("updatex", true);
			intent.putExtra("account", account);
			intent.putExtra("jid", roomJid);
			MelodyService.getInstance().sendBroadcast(intent);
		}

		@Override
		public void joined(String participant) {
			update();
		}

		@Override
		public void left(String participant) {
			update();
		}

		@Override
		public void voiceGranted(String participant) {
			update();
		}

		@Override
		public void voiceRevoked(String participant) {
			update();
		}

		@Override
		public void membershipGranted(String participant) {
			update();
		}

		@Override
		public void membershipRevoked(String participant) {
			update();
		}

		@Override
		public void adminGranted(String participant) {
			update();
		}

		@Override
		public void adminRevoked(String participant) {
			update();
		}

		@Override
		public void ownershipGranted(String participant) {
			update();
		}

		@Override
		public void ownershipRevoked(String participant) {
			update();
		}
	}
