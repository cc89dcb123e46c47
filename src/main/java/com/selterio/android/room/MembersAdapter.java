package com.selterio.android.room;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selterio.R;

import java.util.Collection;

import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;

	/**
	 * Rows of a room's affiliates: the jid, then the affiliation. A member who is in the room
	 * (has a nick) opens the role menu on click.
	 */
	public class MembersAdapter extends ArrayAdapter<Affiliate> {
		private MultiUserChat chat;

		public MembersAdapter(Context context, MultiUserChat chat) {
			super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
			this.chat = chat;
		}

		public void setMembers(Collection<Affiliate> members) {
			clear();
			addAll(members);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			final Affiliate affiliate = getItem(position);
			String affiliation = affiliate.getAffiliation();
			if ("owner".equals(affiliation)) {
				affiliation = getContext().getString(R.string.owner);
			} else if ("admin".equals(affiliation)) {
				affiliation = getContext().getString(R.string.admin);
			} else if ("member".equals(affiliation)) {
				affiliation = getContext().getString(R.string.member);
			} else if ("none".equals(affiliation)) {
				affiliation = getContext().getString(R.string.participant);
			}
			((TextView) row.findViewById(android.R.id.text1)).setText(affiliate.getJid());
			((TextView) row.findViewById(android.R.id.text2)).setText(affiliation);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (affiliate.getNick() != null) {
						new AffiliateDialogListener((Activity) getContext(), chat, affiliate.getNick()).showAffiliateMenu();
					}
				}
			});
			return row;
		}
	}
