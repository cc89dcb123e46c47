package com.selterio.android.room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

	/**
	 * Stores rooms both by JID for lookup and in a list for order. A repeated JID replaces its map
	 * entry but adds another list entry.
	 */
	public class RoomRegistry {

		public Map<String, RoomInfo> roomsByJid = new HashMap<String, RoomInfo>();

		public List<RoomInfo> roomsInOrder = new ArrayList<RoomInfo>();

		public RoomInfo findRoom(String roomJid) {
			return roomsByJid.get(roomJid);
		}

		public void add(RoomInfo roomInfo) {
			roomsByJid.put(roomInfo.jid, roomInfo);
			roomsInOrder.add(findInsertIndex(roomInfo), roomInfo);
		}

		public int findInsertIndex(RoomInfo roomInfo) {
			int listSize = roomsInOrder.size();
			if (listSize == 0) {
				return 0;
			}

			int start = 0;
			int end = listSize;
			RoomInfo middleItem;
			// halves the end index without comparing any room values
			while (Math.abs(start - end) > 1) {
				end = (start + end) / 2;
				middleItem = roomsInOrder.get(end);
			}
			return end;
		}
	}
