/*
 * Receives XMPP message packets for one account and routes them. processPacket first handles error
 * text, chat states, delivery receipts and read marks. It then sends groupchat packets to the
 * group or subject handler, and chat, normal and headline packets either to a friend-count
 * exchange or to handleChatMessage. Each handler puts a ChatContact in ChatRegistry.ContactStore
 * if none exists, stores a ChatEvent through MessageStore and may raise a Notifier notification.
 * The static funds, tmezText, lastSubjects and nicknames are shared state written here.
 * AudioDownloadTask caches and plays a clip, and playNotificationSound runs its sound work on a
 * TaskQueue with one lazily built SoundPool.
 */
package com.selterio.android.notify;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selterio.R;
import com.selterio.android.Chats.ChatEvent;
import com.selterio.android.Chats.ChatEvent.MessageStatus;
import com.selterio.android.Chats.ChatHelper;
import com.selterio.android.MemberAdapter.profail.PageProfailShow;
import com.selterio.android.MessageStore;
import com.selterio.android.Notifier;
import com.selterio.android.Notifier.NotificationType;
import com.selterio.android.model.ChatContact;
import com.selterio.android.model.ChatContact.ChatType;
import com.selterio.android.nawrs.MelodyService;
import com.selterio.android.nawrs.service;
import com.selterio.android.talk.ChatRegistry;
import com.selterio.android.talk.TaskQueue;
import com.selterio.android.talk.chat.ChatUtils;
import config.ConferenceConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import other.melody.ejabberd.PacketListener;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.packet.ReceiptExtension;

public class MessageHandler implements PacketListener {
	/**
	 * Only playNotificationSound reads this, and its ringer-mode check sits in a catch-all, so a
	 * failed lookup does not stop the sound.
	 */
	protected AudioManager audioManager;
	/**
	 * Set from bot messages with the phrase removed, so a body "your funds 120" leaves " 120",
	 * leading space included.
	 */
	public static String funds = "0";
	/**
	 * Set from bot messages containing "tmez", with every occurrence of that word removed.
	 */
	public static String tmezText = "";

	private Context context;
	private MelodyService melodyService;
	private String account;
	private SharedPreferences prefs;
	private XMPPConnection connection;
	/**
	 * Keyed by bare room address; each value is the fixed heading plus the room subject.
	 */
	public static Hashtable<String, String> lastSubjects = new Hashtable<String, String>();
	/**
	 * Keyed by bare room address; the first nickname recorded for a room is kept and later ones
	 * are ignored.
	 */
	public static Hashtable<String, String> nicknames = new Hashtable<String, String>();
	/**
	 * Sound runnables are posted here, so the sound fields below are changed only from this
	 * queue's work.
	 */
	private TaskQueue notificationQueue = new TaskQueue("notificationsQueue");
	private SoundPool soundPool;
	/**
	 * Set before load is called, so the sample is requested at most once, even when load returns
	 * 0.
	 */
	private boolean soundLoaded;
	/**
	 * Time of the last accepted sound request, used to drop requests that come close together.
	 */
	private long lastSoundTime;
	/**
	 * Zero means no sample id has been obtained yet.
	 */
	private int soundId;

	/**
	 * Stores the connection and account, reads default shared preferences and takes the
	 * MelodyService singleton.
	 */
	public MessageHandler(Context context, XMPPConnection connection, String account) {
		this.context = context;
		this.connection = connection;
		this.account = account;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		melodyService = MelodyService.getInstance();

	}

	/**
	 * Downloads the clip named by thread into the cache directory off the UI thread and plays it.
	 * The result is the file path or the string "error".
	 */
	public class AudioDownloadTask extends AsyncTask<String, Integer, String> {

		private String thread;

		public AudioDownloadTask(String thread) {
			this.thread = thread;
		}

		@Override
		protected String doInBackground(String... strings) {
			String urls = "http://media.example/upload/upload/uploadaudio/" + thread;

			File cacheDir = new File(ConferenceConfig.cacheDir);
			if (!cacheDir.exists())
				cacheDir.mkdirs();
			// The cache name is "0" followed by thread. An existing file of that name is reused
			// with no network access.
			String filename = "0" + thread;
			try {
				MessageDigest digester = MessageDigest.getInstance("MD5");
				digester.reset();
				digester.update(urls.getBytes(Charset.forName("UTF8")));
				digester.digest();
			} catch (NoSuchAlgorithmException e) {
			}
			String fileWithPath = ConferenceConfig.cacheDir + filename;
			File filecheck = new File(fileWithPath);
			// Rejects a thread value such as one containing "../" that would resolve outside
			// cacheDir, and no file is written.
			if (!isInsideDir(cacheDir, filecheck))
				return "error";
			if (filecheck.exists()) {
			} else {
				InputStream input = null;
				FileOutputStream output = null;
				try {
					URL url = new URL(urls);
					URLConnection urlConnection = url.openConnection();
					// Progress is total*100/lengthOfFile, so 512 of 2048 bytes reports 25.
					int lengthOfFile = urlConnection.getContentLength();
					input = new BufferedInputStream(new URL(urls).openStream());
					output = new FileOutputStream(fileWithPath);
					byte[] data = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data, 0, 1024)) != -1) {
						total += count;
						publishProgress((int) ((total * 100) / lengthOfFile));
						output.write(data, 0, count);
					}

					input.close();
					output.close();
					return fileWithPath;
				} catch (Exception e) {
					// a failed download leaves no partial clip in the cache
					try {
						if (input != null)
							input.close();
						if (output != null)
							output.close();
					} catch (IOException closing) {
					}
					// Deletes whatever was written before the failure so the next call downloads
					// the clip again.
					filecheck.delete();
					return "error";
				}

			}

			return fileWithPath;
		}

		/**
		 * Compares canonical paths, with a separator added to the base. With base "/data/cache/",
		 * a file "/data/cacheX/f" does not match even though it shares the prefix "/data/cache".
		 */
		private boolean isInsideDir(File dir, File file) {
			try {
				String base = dir.getCanonicalPath();
				if (!base.endsWith(File.separator))
					base = base + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// nothing to play when the download failed
			if (result == null || result.equals("error"))
				return;
			File file = new File(result);
			MediaPlayer mediaPlayer = new MediaPlayer();

			try {
				mediaPlayer.setDataSource(file + "");
				mediaPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				mediaPlayer.release();
				return;
			}
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});

			mediaPlayer.start();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Handles a room message with a body and no subject. For the numeric id, the digits of the
	 * packet id are parsed, so "msg-12a34" gives 1234. An empty id becomes the 13-digit current
	 * time, which overflows int, so parsing fails and the time cast to int is used.
	 */
	private void handleGroupMessage(final Message message) {

		String from = message.getFrom();

		String body = message.getBody();
		String pid = message.getPacketID();
		if (pid == null || pid.isEmpty())
			pid = System.currentTimeMillis() + "";
		int numericId;
		try {
			numericId = Integer.parseInt(pid.replaceAll("[\\D]", ""));
		} catch (NumberFormatException exc) {
			numericId = (int) System.currentTimeMillis();
		}

		String id = numericId + "";

		// nick is the occupant nickname (the resource) and jid is the bare room address.
		String nick = StringUtils.parseResource(from);
		String jid = StringUtils.parseBareAddress(from);
		String requester = message.getThread();
		if (requester != null && requester.length() > 1) {
			// This thread marker only produces a broadcast with nick and room; the message is not
			// stored.
			if (requester.equals("is Upload Room")) {
				final Bundle aut = new Bundle();
				aut.putString("nick", nick);
				aut.putString("jid", jid);
				ChatUtils.broadcastEvent(465, "shatstat", aut, null);
				return;
			} else if (requester.equals("\u0627\u0644\u062a\u0645\u064a\u0632")) {
				Intent re = new Intent("com.selterio.android.CONNECTION_RECONNECT");
				if (body != null) {
					String mj = body.split("\u0627\u0644\u062a\u0645\u064a\u0632:\u062d\u0633\u0627\u0628")[1];
					String[] mjl = mj.split(":");
					Bundle aut = new Bundle();
					aut.putString("nick", mjl[1].replaceAll(" ", ""));
					aut.putString("room", jid);
					ChatUtils.broadcastEvent(8, "TMAYZ", aut, null);
					if (nicknames.get(jid) != null) {
						nicknames.get(jid).length();
					} else {
						nicknames.put(jid, mjl[1].replaceAll(" ", ""));
					}

				}
			}

		}
		// Defaults to the R.string.Me text and is replaced by the room's own nickname when the
		// account has joined the room.
		String ownNick = this.context.getResources().getString(R.string.Me);

		String msgType = "msg";
		if (message.getFileType() != null) {
			if (message.getFileType().contains("audio") || message.getFileType().contains("video") || message.getFileType().contains("img"))
				msgType = message.getFileType();
		}

		if (melodyService.getRoomsFor(account).containsKey(jid))
			ownNick = melodyService.getRoomsFor(account).get(jid).getNickname();
		// An echo of our own message only updates the stored status, looked up by the raw packet
		// id, and is not stored again.
		if (ownNick.equals(nick)) {
			MessageStore.updateStatus(jid, pid, ChatEvent.MessageStatus.stlam);
			return;
		}
		// Blocked nicknames are dropped only after the echo check, so our own echoes still update
		// status.
		if (isBlocked(from))
			return;
		if (ChatRegistry.ContactStore.get(jid) == null) {
			ChatContact c = new ChatContact();
			c.jid = jid;
			c.type = ChatType.room;
			ChatRegistry.ContactStore.put(c);
		}
		ChatContact con = ChatRegistry.ContactStore.get(jid);
		// Stored with the numeric id, the thread value and the sender nickname.
		MessageStore.add(new ChatEvent(id, ChatHelper.nextId(), con, body, false, msgType, MessageStatus.none, false, true,
				requester, nick, message.getFile(), 0));

		// A notification is raised only when the body contains our own nickname.
		if (body.contains(ownNick)) {

			Notifier.show(account, from, NotificationType.Direct, nick + ":" + body, null, null, null, null, null);
		}

	}

	/**
	 * uid is the digits-only packet id from processPacket, and mtype is the packet type name.
	 */
	private void handleChatMessage(final Message message, String mtype, String uid) {

		final String from = message.getFrom();
		String body = message.getBody();
		String jid = StringUtils.parseBareAddress(from).toLowerCase();
		PacketExtension img = message.getExtension("img");
		PacketExtension ved = message.getExtension("ved");
		PacketExtension file = message.getExtension("file");
		PacketExtension ply = message.getExtension("ply");

		// true when the bare address is a joined room, meaning a private message from an occupant.
		boolean isRoom = melodyService.getRoomsFor(account).containsKey(jid);

		// messages from the bot account carry account commands in the body
		if (jid.equals(ConferenceConfig.botJid)) {
			if (body != null && body.length() > 1) {
				// The keywords are tested in order, so a body containing both "your funds" and
				// "tmez" takes only the first branch. The vip and clip branches fall through and
				// the message is still stored below.
				if (body.contains("your funds")) {
					funds = body.replaceAll("your funds", "");
					service.updatePointsDisplay();

					return;
				} else if (body.contains("tmez")) {
					tmezText = body.replaceAll("tmez", "");

					Bundle aut = new Bundle();

					ChatUtils.broadcastEvent(77, "TMYZ", aut, null);
					return;
				} else if (body.contains("vip")) {
					// Only when the first space-separated word contains "vip". The error text is
					// set and broadcast, and its reset is scheduled on the UI thread.
					if (body.split(" ")[0].contains("vip")) {
						MelodyService.lastError = body.replaceAll("vip", "");
						Bundle aut = new Bundle();

						ChatUtils.broadcastEvent(31, "", aut, null);
						melodyService.postToUiThread(new Runnable() {
							@Override
							public void run() {
								MelodyService.scheduleErrorReset();
							}
						});
					}
				} else if (body.contains("\u0645\u0642\u0637\u0639 \u0635\u0648\u062a\u064a \u062c\u0645\u0627\u0639\u064a")) {
					// thread names the clip to fetch.
					new AudioDownloadTask(message.getThread()).execute();
				} else if (prefs.getBoolean("zngarmsg", false)) {
					if (mtype.equals("normal"))
						return;
				}
			}
		}

		// Non-room senders other than the bot are checked against isFiltered; room occupants skip
		// that check.
		if (!from.equals(ConferenceConfig.botJid)) {
			if (!isRoom) {
				if (isFiltered(jid)) {
					return;
				}
			}
		}
		// Messages carrying a jabber:x:conference extension are dropped here.
		if (message.getExtension("jabber:x:conference") != null)
			return;
		// With this preference, incoming chats get a fixed automatic reply on a background thread.
		// The message is neither counted nor stored.
		if (prefs.getBoolean("nutmsgz", false)) {
			final Message ms = new Message(jid, Message.Type.chat);

			String mid = "" + System.currentTimeMillis();
			ms.setBody("\u0627\u0644\u062f\u0631\u062f\u0634\u0629 \u0627\u0644\u062e\u0627\u0635\u0629 \u0645\u063a\u0644\u0642\u0629 \u062d\u0627\u0644\u064a\u0627\n\u0645\u0646 \u0627\u0644\u0637\u0631\u0641 \u0627\u0644\u0627\u062e\u0631");
			ms.setPacketID(mid);
			ms.setSubject("\u062a\u0646\u0628\u064a\u0647:");
			new Thread() {
				public void run() {
					if (connection != null) {
						if (connection.getUser() != null) {
							connection.sendPacket(ms);
						}
					}
				}
			}.start();
			return;
		}
		// The unread count is raised unless the bare address equals the service nickname.
		if (!melodyService.getNickname().equals(jid))
			melodyService.incrementUnread(account, jid);

		String msgType = "msg";
		// Room private messages are keyed by the full from address, giving one chatroom contact
		// per occupant.
		if (isRoom) {

			if (isBlocked(from))
				return;
			if (ChatRegistry.ContactStore.get(from) == null) {
				ChatContact c = new ChatContact();
				c.jid = from;
				c.type = ChatType.chatroom;
				ChatRegistry.ContactStore.put(c);
			}
			ChatContact con = ChatRegistry.ContactStore.get(from);

			if (message.getFileType() != null) {
				if (message.getFileType().contains("audio") || message.getFileType().contains("video") || message.getFileType().contains("img"))
					msgType = message.getFileType();
			} else if (jid.equals(ConferenceConfig.botJid)) {
				if (body.contains("~~"))
					msgType = "ad";
			}
			MessageStore.add(new ChatEvent(uid, ChatHelper.nextId(), con, body, false, msgType, MessageStatus.none, false, false, null, null,
					message.getFile(), 0));
			Notifier.show(account, from, NotificationType.Chat, body, img, ved, file, ply, con);
			return;

		}

		// One-to-one contacts are keyed by the lowercased bare address, and their type is left at
		// its default.
		if (ChatRegistry.ContactStore.get(jid) == null) {
			ChatContact c = new ChatContact();
			c.jid = jid;
			ChatRegistry.ContactStore.put(c);

		}
		ChatContact con = ChatRegistry.ContactStore.get(jid);
		if (message.getFileType() != null) {
			if (message.getFileType().contains("audio") || message.getFileType().contains("video") || message.getFileType().contains("img"))
				msgType = message.getFileType();
		} else if (jid.equals(ConferenceConfig.botJid)) {
			if (body.contains("~~"))
				msgType = "ad";
		}
		MessageStore.add(new ChatEvent(uid, ChatHelper.nextId(), con, body, false, msgType, MessageStatus.none, false, false, null, null,
				message.getFile(), 0));
		Notifier.show(account, jid, NotificationType.Chat, body, img, ved, file, ply, con);

	}

	public static boolean isFiltered(String jid) {

		for (int i = 0; i < ChatRegistry.MuteList.entries.size(); i++) {
			if (jid.contains("@conference.chat.example")) {
				if (ChatRegistry.MuteList.entries.get(i).pattern.equals(StringUtils.parseResource(jid))) {
					return true;

				}
			} else {
				if (ChatRegistry.MuteList.entries.get(i).pattern.equals(StringUtils.parseName(jid))) {
					return true;

				}
			}
		}
		return false;
	}

	/**
	 * Stores a room subject as a message with a fixed heading in front of it. The id is derived
	 * the same way as in handleGroupMessage.
	 */
	private void handleSubjectMessage(Message message) {
		String from = message.getFrom();
		String subject = "\u0645\u0648\u0636\u0648\u0639 \u0627\u0644\u063a\u0631\u0641\u0629\n" + message.getSubject();
		String requester = message.getThread();
		String pid = message.getPacketID();
		if (pid == null || pid.isEmpty())
			pid = System.currentTimeMillis() + "";
		int numericId;
		try {
			numericId = Integer.parseInt(pid.replaceAll("[\\D]", ""));
		} catch (NumberFormatException exc) {
			numericId = (int) System.currentTimeMillis();
		}
		String id = numericId + "";
		String _jid = StringUtils.parseBareAddress(from);

		String ownNick = this.context.getResources().getString(R.string.Me);
		// An existing entry is replaced only if it has at least two characters; a shorter one is
		// left unchanged.
		if (lastSubjects.get(_jid) != null) {
			if (lastSubjects.get(_jid).length() >= 2) {
				lastSubjects.remove(_jid);
				lastSubjects.put(_jid, subject);
			}
		} else {
			lastSubjects.put(_jid, subject);
		}
		if (melodyService.getRoomsFor(account).containsKey(_jid))
			ownNick = melodyService.getRoomsFor(account).get(_jid).getNickname();
		if (ChatRegistry.ContactStore.get(_jid) == null) {
			ChatContact c = new ChatContact();
			c.jid = _jid;
			c.type = ChatType.room;
			ChatRegistry.ContactStore.put(c);
		}
		ChatContact con = ChatRegistry.ContactStore.get(_jid);
		// Stored with an empty nick, since subjects are not tied to a sender here.
		MessageStore.add(new ChatEvent(id, ChatHelper.nextId(), con, subject, false, "msg", MessageStatus.none, false, true, requester, "",
				message.getFile(), 0));
		// The mention check runs over the whole text, heading included.
		if (subject.contains(ownNick)) {

			Notifier.show(account, from, NotificationType.Direct, ":" + subject, null, null, null, null, null);
		}
	}

	/**
	 * Compares the resource of the address, exactly, with each BlockList pattern.
	 */
	public static boolean isBlocked(String user) {
		String nick = StringUtils.parseResource(user);
		for (int i = 0; i < ChatRegistry.BlockList.entries.size(); i++) {
			if (ChatRegistry.BlockList.entries.get(i).pattern.equals(nick)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns at once in silent ringer mode; otherwise queues the sound work on notificationQueue.
	 */
	public void playNotificationSound() {
		try {
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
				return;
		} catch (Exception e) {

		}

		final Runnable soundRunnable = (new Runnable() {

			@Override
			public void run() {

				try {
					// skip sounds that follow each other within 100 ms
					if (Math.abs(System.currentTimeMillis() - lastSoundTime) <= 100)
						return;

					// Updated before loading, so a request within 100 ms of this one is skipped
					// even while the sample is still loading.
					lastSoundTime = System.currentTimeMillis();
					if (soundPool == null) {
						// The listener plays each sample as soon as it loads successfully. That
						// covers the first request, whose direct play call is made before loading
						// finishes.
						soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
						soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
							@Override
							public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
								if (status == 0) {
									try {
										soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
									} catch (Exception ex) {
									}

								}
							}
						});
					}
					if (soundId == 0 && !soundLoaded) {
						soundLoaded = true;
						soundId = soundPool.load(melodyService, R.raw.sound_out, 1);
					}
					if (soundId != 0) {
						soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
					}

				} catch (Exception ex) {
				}
			}
		});
		notificationQueue.post(soundRunnable);
	}

	@Override
	public void processPacket(Packet packet) {
		final Message message = (Message) packet;
		Log.e("mmnm", message.toXML());
		String from = message.getFrom(), id = message.getPacketID();
		String jid = StringUtils.parseBareAddress(from).toLowerCase();

		String mtype = message.getType().name();
		String body = message.getBody();

		// The id is reduced to its digits, so "ab12-3" becomes "123". An empty id becomes the
		// current time in milliseconds.
		if (id == null || id.isEmpty())
			id = System.currentTimeMillis() + "";
		id = id.replaceAll("\\D+", "");

		// Error text longer than one character is broadcast, and processing still continues.
		if (mtype.equals("error")) {
			if (message.getError().getMessage() != null)
				if (message.getError().getMessage().length() > 1) {
					Bundle aut = new Bundle();
					aut.putString("msg", message.getError().getMessage());
					ChatUtils.broadcastEvent(64, "MSG_ERROR", aut, null);
				}
		}
		// A body containing this fixed phrase is reported as an error and goes no further.
		if (body != null && body.contains("\u0627\u0644\u062e\u0627\u0635 \u0645\u063a\u0644\u0642")) {
			Log.e("hhh", message.toXML());
			Bundle aut = new Bundle();
			aut.putString("msg", "\u0627\u0644\u062e\u0627\u0635 \u0645\u063a\u0644\u0642 \u0644\u062f\u0649 \u0647\u0630\u0627 \u0627\u0644\u0634\u062e\u0635");
			ChatUtils.broadcastEvent(64, "MSG_ERROR", aut, null);
			return;
		}

		PacketExtension readMark = message
				.getExtension("reding");
		PacketExtension ext = message
				.getExtension("http://jabber.org/protocol/chatstates");
		// Chat states are handled only for non-error packets that are not from a joined room. An
		// element name that is not a ChatState value throws inside the try and leaves state null.
		if (ext != null) {
			if (!mtype.equals("error") && !melodyService.getRoomsFor(account).containsKey(jid)) {
				ChatState state = null;
				try {
					state = ChatState.valueOf(ext.getElementName());
					melodyService.getRoster(account).setChatState(jid, state);
				} catch (Exception exc) {
				}

				// an element that names no chat state sends no state event
				if (state != null) {
					final Bundle aut = new Bundle();
					aut.putString("state", state.name());
					aut.putString("jid", jid);
					ChatUtils.broadcastEvent(5, "shatstat", aut, null);
					state = ChatState.active;
				}

			}
		}

		// delivery receipts: answer requests, mark own messages as delivered
		ReceiptExtension rec = (ReceiptExtension) message.getExtension("urn:xmpp:receipts");
		// For room addresses with a resource, the full address is used as jid. A request is
		// answered and processing continues, while a received receipt marks the message as stlam
		// and stops.
		if (rec != null) {
			if (!mtype.equals("error")) {
				if (from.contains("conference")) {
					if (!StringUtils.parseResource(from).equals(""))
						jid = from;
				}

				String uid = id;
				String elem = rec.getElementName();
				if (elem.equals("request")) {
					melodyService.sendReceipt(connection, jid, uid);
				} else if (elem.equals("received")) {
					String packetId = rec.getId();
					if (packetId != null)
						packetId.isEmpty();
					MessageStore.updateStatus(jid, uid, MessageStatus.stlam);
					return;
				}

			}

		}

		// A read mark plays the sound, marks the message red and stops.
		if (readMark != null) {
			playNotificationSound();
			MessageStore.updateStatus(jid, id, MessageStatus.red);
			return;
		}

		// A subject takes precedence over a body. Only a non-empty subject or body leads to
		// handling.
		if (mtype.equals("groupchat")) {
			if (body != null && body.length() > 0 && message.getSubject() == null)
				handleGroupMessage(message);
			else if (message.getSubject() != null) {
				if (message.getSubject().length() > 0) {
					handleSubjectMessage(message);
				}
			}

		} else if (mtype.equals("chat") || mtype.equals("normal") || mtype.equals("headline")) {
			// the friend-count answer ("mael" and the count, the sender's account as thread) and
			// question (exactly "test"); any other message is an ordinary chat message
			if (body != null && body.startsWith("mael") && message.getThread() != null) {

				Log.e("mmnmxxzz", message.toXML());

				// Runs on the main looper. The inner Handler, created there, updates the profile
				// view 900 ms later, and a NullPointerException from unset views is caught.
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (message.getThread() != null) {
							if (message.getThread().length() > 1) {

								try {
									Handler mainHandler = new Handler();
									mainHandler.postDelayed(new Runnable() {
										@Override
										public void run() {

											PageProfailShow.friendNumberView.setText(String.valueOf(message.getBody()).replaceAll("mael", ""));
											PageProfailShow.pendingJid = message.getThread();
											PageProfailShow.addFriendButton.setEnabled(true);
											PageProfailShow.presenceIndicator.stop();
											PageProfailShow.friendNumberView.setCompoundDrawables(null, null, null, null);

										}

									}, 900);

								} catch (NullPointerException e) {
									e.printStackTrace();

								}
							}
						}

						final Message ms = new Message(ConferenceConfig.botJid, Message.Type.normal);

						String mid = "" + System.currentTimeMillis();
						ms.setBody("tmez");
						ms.setSubject(message.getThread().replaceAll("@chat.example", ""));

						ms.setPacketID(mid);

						new Thread() {
							public void run() {
								XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
								if (connection != null) {
									if (connection.getUser() != null) {
										connection.sendPacket(ms);
									}
								}
							}
						}.start();
					}
				});
				return;
			} else if ("test".equals(body)) {

				// reply with the roster entry count of the current account
				Log.e("mmnmxx", message.toXML());
				// With 42 roster entries, the reply body is "mael42" and its thread is the current
				// account, which the "mael" branch on the receiving side reads.
				int liveUsersCount = melodyService.getRoster(MelodyService.currentAccount).getEntryCount();
				final Message reply = new Message(message.getFrom(), Message.Type.normal);
				String mid = "" + System.currentTimeMillis();
				reply.setBody("mael" + liveUsersCount);
				reply.setThread(MelodyService.currentAccount);
				reply.setPacketID(mid);
				new Thread() {
					public void run() {
						XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
						if (connection != null) {
							if (connection.getUser() != null) {
								connection.sendPacket(reply);

							}
						}
					}
				}.start();
				return;
			}
			// Only a non-empty body reaches handleChatMessage; other packets end here.
			if (message.getBody() != null && message.getBody().length() > 0) {
				handleChatMessage(message, mtype, id);
			}
		}

	}

}
