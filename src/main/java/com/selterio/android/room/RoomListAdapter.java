/*
 * Feeds conference rooms to a ListView. Rooms come either from the cached list or from service
 * discovery on the conference domain, sorted by rank from highest to lowest, and a text filter can
 * narrow them. refresh chooses between the cache and a new query, and loadRooms refills both the
 * shared rooms list and the adapter. getView binds each row's name, occupant count, rank, online
 * status and avatar, and drives one marquee animator shared by all rows. Context and preferences
 * are static and replaced by each new adapter, and the static AvatarLoadTask uses that context
 * when it finishes.
 */
package com.selterio.android.room;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.selterio.R;
import com.selterio.android.AppStorage;
import com.selterio.android.Chats.ChatHelper;
import com.selterio.android.nawrs.MelodyService;

import config.ConferenceConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.packet.DiscoverItems;

@SuppressLint({"NewApi", "SdCardPath", "ResourceType"})
public class RoomListAdapter  extends ArrayAdapter<RoomInfo> {

    // Static, so the context of the most recently built adapter is the one all instances and every
    // AvatarLoadTask use.
    static Context    context;
   // Jids whose avatar download getView has started; while a jid is present, later binds of that
   // room show the default image instead of starting another download.
   public static Hashtable<String, String>pendingAvatars = new Hashtable<String, String>();

    private static MelodyService melodyService;
    // Shared across adapters; getView removes a room's entry when that room's icon is clicked.
    public static Hashtable<String, String> clickedRooms =new Hashtable<>();
    private  static SharedPreferences preferences;
    private String filterText = "";
    private boolean filterActive;
    // One animator per adapter, running from 0 to 1 and shared by all rows; each bound row adds
    // its own update listener, so a single start moves every listening row together.
    final ValueAnimator marqueeAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);

    List<RoomInfo> rooms = new ArrayList<RoomInfo>();

    public RoomListAdapter(Context context, List<RoomInfo>result)
    {

        // ListView rows come from the overridden getView, which inflates its own layout rather
        // than this resource.
        super(context, R.id.name);
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        melodyService = MelodyService.getInstance();
        // The caller's list is kept, not copied, so loadRooms clears and refills that same list.
        rooms = result;


        // refresh may query the server on the constructing thread when the given list holds two
        // rooms or fewer.
        refresh();
    }

    /**
     * Clears the list and refills it from the cached rooms (applying the filter),
     * or loads the rooms from the server when too few are cached.
     */
    public void refresh() {
        this.clear();

        // More than two cached rooms are shown from the cache with the filter applied; with 0, 1
        // or 2 the server is queried, and loadRooms adds every room it finds without filtering.
        if(!rooms.isEmpty() && rooms.size()>2) {

            for (int i = 0; i < this.rooms.size(); i++) {
                if (!filterActive || matchesFilter(this.rooms.get(i).localPart)) {

                    this.add(this.rooms.get(i));
                }

            }
        }else{

            loadRooms();
        }

    }


    // Schedules work on the UI thread: it sets the shared animator to an endless 9 second linear
    // sweep, attaches this holder's listener once, restarts the animator and puts the text in both
    // labels of the row.
    public void animateRoomName(final RoomViewHolder holder, final String text){


        melodyService.postToUiThread(new Runnable() {
                @SuppressLint("NewApi")
                public void run() {

                    marqueeAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    marqueeAnimator.setInterpolator(new LinearInterpolator());
                    marqueeAnimator.setDuration(9000L);
                    // Each row's holder adds its listener once; a recycled row keeps the one it has.
                    if (!holder.marqueeListening) {
                        holder.marqueeListening = true;
                        marqueeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float fraction = (Float) animation.getAnimatedValue();
                                // The two labels stay one width apart: with width 200 and fraction
                                // 0.25, vip1 sits at 50 and vip2 at -150, so vip2 slides in from
                                // the left as vip1 moves off to the right.
                                float width = holder.vip1.getWidth();
                                holder.vip1.setTranslationX(fraction * width);
                                holder.vip2.setTranslationX(holder.vip1.getTranslationX() - width);
                            }
                        });
                    }
                    marqueeAnimator.start();
                    holder.vip2.setText(text);
                    holder.vip1.setText(text);

            }
        });
    }

    // refresh calls this with the room's local part. It strips the conference suffix and tests
    // whether the filter text occurs anywhere in the rest. Only the filter is lowercased, so the
    // filter "ab" matches "lab1" but not "LAB1".
    public boolean matchesFilter(String roomjid){
        String roomname = roomjid.replaceAll("@conference.chat.example", "");
        boolean ok = roomname.indexOf(filterText) != -1 && roomname.contains(filterText);
        if (ok){
            return ok;
        }
        return false;
    }

    // Queries the conference service synchronously on the calling thread and rebuilds the list.
    // The adapter and the rooms list are emptied first, so a missing account or connection, or a
    // failed query, leaves both empty.
    public void loadRooms() {

        ServiceDiscoveryManager discoveryManager;
            String myJabberId = MelodyService.currentAccount;
        this.clear();
        rooms.clear();
            // Runs only when the account id has at least two characters and the service returns a
            // connection for it.
            if (myJabberId.length() >= 2) {
                XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
                if (connection != null) {
                    discoveryManager = ServiceDiscoveryManager.getInstanceFor(connection);

                    DiscoverItems discoveryItems = new DiscoverItems();
                    try {
                        discoveryItems = discoveryManager.
                                discoverItems("conference." + ConferenceConfig.domain);
                    } catch (XMPPException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Get the discovered items of the queried XMPP entity
                    Iterator<DiscoverItems.Item> it = discoveryItems.getItems();

                    // An item whose jid splits into no parts, such as a bare "@", throws on
                    // localPart[0] and ends the loop before the sort. No room then reaches the
                    // adapter, though rooms keeps the ones parsed so far.
                    try {

                        while (it.hasNext()) {
                            DiscoverItems.Item nextItem = it.next();
                            String jid = nextItem.getEntityID();
                            String nodeId = nextItem.getNode();
                            String name = nextItem.getName();
                            // An item without a name uses its jid as its name.
                            if(name==null || name.length() <=0){

                                name = jid;
                            }

                            // localPart is the text before the first "@". The name is split at "
                            // (", so "Lobby (12)" gives the name "Lobby" and, once the ")" is
                            // removed, the occupants "12".
                            String [] localPart = jid.split("\\@");
                            String [] nNumberText = name.split("\\ \\(");
                            RoomInfo roomInfo = new RoomInfo();
                            roomInfo.jid = jid;
                            roomInfo.localPart = localPart[0];
                            roomInfo.name = nNumberText[0];
                            try {

                                roomInfo.occupants = nNumberText[1].replaceAll("\\)", "");
                            }catch (ArrayIndexOutOfBoundsException e)
                            {

                                e.printStackTrace();

                                // A name without " (" has no count, so the occupants show as "?".
                                roomInfo.occupants = "?";
                            }

                            // The item's number, with spaces removed, becomes the rank; null, or a
                            // value of one character or fewer, becomes "1".
                            roomInfo.rank = nextItem.getNumber() == null || nextItem.getNumber().length() <= 1 ? "1": nextItem.getNumber().replaceAll(" ","");

                            rooms.add(roomInfo);

                        }

                        // Sorting by ascending rank and then reversing puts the highest rank
                        // first.
                        Collections.sort(rooms, new RankComparator());
                        Collections.reverse(rooms);

                            for (int i = 0; i < this.rooms.size(); i++) {

                                this.add(this.rooms.get(i));

                            }

                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                }
            }

    }

    // Kept on each row view through setTag, so a recycled row skips the findViewById lookups.
    static class RoomViewHolder {

        protected ImageView icon;
        protected TextView roomName;
        protected TextView occupantCount;
        protected TextView vip1;
        protected TextView vip2;
        protected TextView rankText;
        protected ProgressBar progressBar;
        protected ImageView statusIcon;
        /**
         * Set once this row's listener is on the shared animator, so rebinding a recycled row adds
         * no second listener.
         */
        protected boolean marqueeListening;
    }

    // Null is ignored. The text is lowercased and only a change triggers refresh: setFilter("Abc")
    // right after setFilter("abc") does nothing, and an empty string turns the filter off.
    public void setFilter(String filterText) {

        if(filterText != null) {
            filterText = filterText.toLowerCase();
            if (!this.filterText.equals(filterText)) {
                if (filterText.length() > 0) {
                    this.filterText = filterText;
                    filterActive = true;
                    refresh();
                } else {
                    this.filterText = "";
                    filterActive = false;
                    refresh();

                }

            }
        }
    }

    public View getView(final int position, View convertView, ViewGroup parent) {


        RoomViewHolder holder;

        final RoomInfo item = getItem(position);
        final String roomJid = item.jid;


        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.room_list_item_layout, null);

            holder = new RoomViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.room_icon);
            holder.roomName = (TextView) convertView.findViewById(R.id.room_list_roomname);
            holder.occupantCount = (TextView) convertView.findViewById(R.id.room_list_occupantcount);
            holder.vip1 = (TextView)convertView.findViewById(R.id.vip1);
            holder.vip2 =(TextView)convertView.findViewById(R.id.vip2);
            holder.rankText =(TextView)convertView.findViewById(R.id.room_item_rank_tv);
            holder.progressBar =(ProgressBar)convertView.findViewById(R.id.progresso);
            holder.statusIcon = (ImageView)convertView.findViewById(R.id.statusicon);



            convertView.setTag(holder);


        } else {

            holder = (RoomViewHolder) convertView.getTag();
        }

        // Shows the row's place in the current, possibly filtered, list rather than its rank
        // value.
        holder.rankText.setText(""+(position+1));
        holder.roomName.setText(item.localPart);
        // The occupant count is shown against a fixed 200 and followed by the rank, with Arabic
        // labels.
        holder.occupantCount.setText("الموجودين:" + item.occupants + "/200  |  عدد النقاط:" +item.rank);
        animateRoomName(holder, item.name);

        // An avatar file named by the full room jid in the avatar directory is loaded at 100x100
        // with the circle transform.
        File imgFile = new File(AppStorage.avatarDir + "/"+roomJid);
        if (imgFile.exists()) {

            try {
                RequestCreator request = Picasso.with(context).load(imgFile);
                request.resize(100, 100);
                request.transform(new com.selterio.android.mymenu.CircleTransform());
                request.into(holder.icon);
            }catch (IllegalArgumentException e)
            {

                e.printStackTrace();
            }

        } else {

            // The "avater_room" preference defaults to true; while it is true, only the bundled
            // group image is shown and nothing is downloaded.
            if(preferences.getBoolean("avater_room", true)){

                RequestCreator request = Picasso.with(context).load(R.drawable.avatar_group);
                request.resize(100, 100);
                request.transform(new com.selterio.android.mymenu.CircleTransform());
                request.into(holder.icon);

            }else {

                // The jid is marked before the task is posted, so further binds of the same room
                // before the post runs queue no second download.
                if (!pendingAvatars.containsKey(roomJid)) {

                    final RoomViewHolder viewHolder = holder;

                    pendingAvatars.put(roomJid, "");

                    // Posting to the main looper runs the task start and notifyDataSetChanged only
                    // after this getView has returned.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            new RoomListAdapter.AvatarLoadTask(viewHolder, roomJid).execute();
                            notifyDataSetChanged();
                        }
                    });
                }else {

                    try {
                        RequestCreator request = Picasso.with(context).load(R.drawable.avatar_group);
                        request.resize(100, 100);
                        request.transform(new com.selterio.android.mymenu.CircleTransform());
                        request.into(holder.icon);

                    }catch (IllegalArgumentException e){

                        e.printStackTrace();
                    }
                }
            }

        }

        // A room shows as online when the service holds a room request for its jid under the
        // current account.
        if(!melodyService.getRoomRequests(MelodyService.currentAccount).containsKey(roomJid)){

            holder.statusIcon.setImageResource(R.drawable.status_ofline);

        }else {

            holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.status_online));

        }



        // Each bind sets a new listener, so a recycled row opens the room it was last bound to.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                clickedRooms.remove(roomJid);
                RoomListFragment.openRoom(item, context);

            }
        });


        return convertView;



    }
    // Ranks must parse as integers, since Integer.valueOf throws NumberFormatException on any
    // other text.
    public class RankComparator implements Comparator<RoomInfo> {
        public int compare(RoomInfo entry1, RoomInfo entry2) {
            Integer rank1 = Integer.valueOf(entry1.rank);
            Integer rank2 = Integer.valueOf(entry2.rank);
            return rank1.compareTo(rank2);
        }
    }

    // Downloads one room's avatar in the background. onPreExecute shows the row's progress bar,
    // and doInBackground streams the image to a file and returns its path or "error".
    // onPostExecute then sets the result on the holder captured at creation.
    public static class AvatarLoadTask extends AsyncTask<String, Integer, String> {
        private RoomViewHolder holder;
        private String roomJid;

        public AvatarLoadTask(RoomViewHolder holder, String roomJid) {
            this.holder = holder;
            this.roomJid = roomJid;
        }


        @Override
        protected String doInBackground(String... sUrls) {

            String avatarUrl = "http://files.example/upload/upload/avaterRoom/" +ChatHelper.encodeJid(roomJid) + ".jpg";


            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.reset();
                md.update(avatarUrl.getBytes(Charset.forName("UTF8")));
                byte[] resultByte = md.digest();
            } catch (NoSuchAlgorithmException ex) {
            }

            // Creates the avatar directory when it is missing, so FileOutputStream can create the
            // file in it.
            File folder = new File(AppStorage.avatarDir);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // Every "/" in the jid is replaced by "%", so the jid adds no directory levels to the
            // file name.
            String tempfile = AppStorage.avatarDir+ roomJid.replace("/", "%");

            int count;
            String result = null;
            InputStream input = null;
            OutputStream output = null;


            try {

                URL url = new URL(avatarUrl);
                url.openConnection();

                // download the file
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(tempfile);

                // Copies in chunks of up to 1024 bytes; each pass writes only the count that read
                // returned, and -1 marks the end of the stream.
                byte data[] = new byte[1024];

                while ((count = input.read(data, 0, 1024)) != -1) {
                    output.write(data, 0, count);

                }

                result = tempfile;

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure, network or file, is reported as "error", after the streams are closed
                // and a partial file is removed; success returns the saved path.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException closing) {
                }
                new File(tempfile).delete();
                result = "error";
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String result) {

            super.onPostExecute(result);

            // onPostExecute runs on the UI thread, so this Handler posts back to it; 2.5 seconds
            // later the bar is hidden and the image is set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    holder.progressBar.setVisibility(View.GONE);

                    // A null or empty result, or one containing "error", shows the default group
                    // image; any other result is loaded as the saved file's path.
                    if (result == null || result.isEmpty()) {
                        try {
                            RequestCreator request = Picasso.with(context).load(R.drawable.avatar_group);
                            request.resize(100, 100);
                            request.transform(new com.selterio.android.mymenu.CircleTransform());
                            request.into(holder.icon);
                        }catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        }
                    } else {
                        if (!result.contains("error")) {

                            try {
                                RequestCreator request = Picasso.with(context).load(new File(result));
                                request.resize(100, 100);
                                request.transform(new com.selterio.android.mymenu.CircleTransform());
                                request.into(holder.icon);
                            }catch (IllegalArgumentException e)
                            {

                                e.printStackTrace();
                            }


                        } else {

                            try {
                                RequestCreator request = Picasso.with(context).load(R.drawable.avatar_group);
                                request.resize(100, 100);
                                request.transform(new com.selterio.android.mymenu.CircleTransform());
                                request.into(holder.icon);
                            }catch (IllegalArgumentException e)
                            {
                                e.printStackTrace();
                            }

                        }
                    }

                }
            }, 2500);

        }


        @Override
        protected void onPreExecute() {

            // Shows the bar before the download starts; onPostExecute hides it again.
            holder.progressBar.setVisibility(View.VISIBLE);
            com.github.ybq.android.spinkit.g.e_2 doubleBounce = new com.github.ybq.android.spinkit.h.k();
            holder.progressBar.setIndeterminateDrawable(doubleBounce);
            doubleBounce.b(context.getResources().getColor(R.color.colorPrimaryvioe));

            super.onPreExecute();
        }

    }

}
