/*
 * Shows a list dialog of moderation actions for one room occupant and sends the matching request
 * when a row is tapped. The constructor captures the activity, the chat, the target nick and the
 * room jid. showAffiliateMenu sizes the rows by the local user's own affiliation and registers
 * this listener as the click handler, so onClick's index follows the row order built there. The
 * voice rows act on the nick; the other rows first look up the occupant's jid. XMPP failures
 * appear as a toast.
 */
package com.selterio.android.room;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selterio.R;
import com.selterio.android.talk.MeloDyTalkApp;

import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.MultiUserChat;

	public class AffiliateDialogListener implements DialogInterface.OnClickListener {
		private Activity activity;
		private MultiUserChat chat;
		/**
		 * Nick of the occupant the actions target, as it appears in the room.
		 */
		private String nick;
		private String roomJid;
		public AffiliateDialogListener(Activity activity, MultiUserChat chat,
				String nick) {
			super();
			this.activity = activity;
			this.chat = chat;
			this.nick = nick;
			this.roomJid=chat.getRoom();
		}

		/**
		 * Row count follows the local user's own affiliation: an owner gets 8 rows, an admin 4,
		 * and anyone else 2, the voice rows only.
		 */
		public void showAffiliateMenu()  {
			String affiliation = "none";
			try {
				// Any exception here, including no occupant for the local nick, leaves the
				// affiliation at none, so only the two voice rows appear.
				affiliation = chat.getOccupant(chat.getRoom() + "/" + chat.getNickname()).getAffiliation();
			} catch (Exception e) {
			}
			int rowCount = 2;
			if (affiliation.equals("owner")) {
				rowCount = 8;
			} else {
				if (affiliation.equals("admin")) {
					rowCount = 4;
				}
			}

			// Row order sets the meaning of which in onClick: 0 and 1 voice, 2 and 3 membership, 4
			// and 5 ownership, 6 and 7 admin, with grant before revoke each time.
			CharSequence[] items = new CharSequence[rowCount];
			items[0] = MeloDyTalkApp.loadString(R.string.Granttherighttospeak);
			items[1] = MeloDyTalkApp.loadString(R.string.Pulltherighttospeak);

			if (affiliation.equals("owner")) {

				items[2] = MeloDyTalkApp.loadString(R.string.Grantmember);
				items[3] = MeloDyTalkApp.loadString(R.string.Membershipwithdrawal);
				items[4] = MeloDyTalkApp.loadString(R.string.Grantowner);
				items[5] = MeloDyTalkApp.loadString(R.string.PullOnwer);
				items[6] = MeloDyTalkApp.loadString(R.string.Grantadmin);
				items[7] = MeloDyTalkApp.loadString(R.string.Pulladmin);

			} else {
				if (affiliation.equals("admin")) {
					items[2] = MeloDyTalkApp.loadString(R.string.Grantmember);
					items[3] = MeloDyTalkApp.loadString(R.string.Membershipwithdrawal);
				}

			}

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
			// Passing this listener means a tap calls onClick with the index of the tapped item.
			builder.setItems(items, this);
			Dialog dialog = builder.create();
			dialog.show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// The rows from 2 on act on the occupant's jid; when the occupant has left the room
				// since the menu opened, there is none and no request is sent.
				if (which >= 2 && chat.getOccupant(roomJid + "/" + nick) == null) {
					return;
				}

				switch (which) {
				case 0:

					// Voice is changed by nick; the rows below need the occupant's jid instead.
					chat.grantVoice(StringUtils.escapeForXML(nick));
					break;
				case 1:

					chat.revokeVoice(StringUtils.escapeForXML(nick));
					break;
				case 2:

					String jid = chat
							.getOccupant(roomJid + "/" + nick)
							.getJid();
					// An occupant without a jid gets no request.
					if (jid != null) {
						chat.grantMembership(StringUtils.escapeForXML(jid));
					}
					break;
				case 3:

					String memberJid = chat
							.getOccupant(roomJid + "/" + nick)
							.getJid();
					if (memberJid != null) {
						chat.revokeMembership(StringUtils
								.escapeForXML(memberJid));
					}
					break;
				case 4:

					String newOwnerJid = chat
							.getOccupant(roomJid + "/" + nick)
							.getJid();
					if (newOwnerJid != null) {
						chat.grantOwnership(newOwnerJid);
					}
					break;
				case 5:

					String ownerJid = chat
							.getOccupant(roomJid + "/" + nick)
							.getJid();
					if (ownerJid != null) {
						chat.revokeOwnership(ownerJid);
					}
					break;
				case 6:

					String newAdminJid = chat
							.getOccupant(roomJid + "/" + nick)
							.getJid();
					if (newAdminJid != null) {
						chat.grantAdmin(StringUtils.escapeForXML(newAdminJid));
					}
					break;
				case 7:

					String adminJid = chat
							.getOccupant(roomJid + "/" + nick)
							.getJid();
					if (adminJid != null) {
						chat.revokeAdmin(StringUtils.escapeForXML(adminJid));
					}
					break;
				case 8:

					String nextOwnerJid = chat
							.getOccupant(roomJid + "/" + nick)
							.getJid();
					if (nextOwnerJid != null) {
						chat.grantOwnership(StringUtils.escapeForXML(nextOwnerJid));
					}
					break;

				case 9:

					String formerOwnerJid = chat
							.getOccupant(roomJid + "/" + nick)
							.getJid();
					if (formerOwnerJid != null) {
						chat.revokeOwnership(StringUtils.escapeForXML(formerOwnerJid));
					}
					break;
				}

			} catch (XMPPException e) {
				// Any XMPP failure is shown as a long toast with its message; the dialog still
				// closes after the tap.
				Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG)
						.show();
			}
		
	}

}
