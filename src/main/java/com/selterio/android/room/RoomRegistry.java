/*
 * Keeps rooms both by jid in a map and in a list ordered by name. add writes to both, and a binary
 * search places each new room so the list stays sorted without re-sorting. Adding the same jid
 * twice replaces the map entry but gives the list a second entry.
 */
package com.selterio.android.room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
			// binary search by room name: the first index whose name sorts after the new room's
			while (start < end) {
				int middle = (start + end) / 2;
				middleItem = roomsInOrder.get(middle);
				// Equal names go after existing ones: with names a, b, b, c and a new b, start
				// moves past both b's and the method returns 3.
				if (middleItem.name.compareTo(roomInfo.name) <= 0)
					start = middle + 1;
				else
					end = middle;
			}
			return end;
		}
	}
