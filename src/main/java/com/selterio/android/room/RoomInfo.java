/*
 * Plain holder for one room's listing data; every field starts as an empty string, and the
 * three-argument constructor sets only jid, nick and password.
 */
package com.selterio.android.room;

	public class RoomInfo {
		public String jid = "";
		public String name = "";
		public String localPart = "";
		public String description = "";
		public String rank = "";
		public String occupants = "";
		public String nick = "";
		public String password = "";

		public RoomInfo() {
		}

		public RoomInfo(String jid, String nick, String password) {
			this.jid = jid;
			this.nick = nick;
			this.password = password;
		}

	}
