package com.selterio.android.room;

	/**
	 * The account and room whose members MembersFragment lists.
	 */
	public class Owner {
		public static String account = "";
		public static String roomJid = "";
	}
