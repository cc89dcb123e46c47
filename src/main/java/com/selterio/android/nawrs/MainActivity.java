/*
 * Runs the app's main screen: three tab pages (contacts, chats, public rooms) and a toolbar menu
 * that shows connection status and opens most other screens. Static fields keep the progress bar,
 * status menu item, toolbar and snackbar host. Static callers such as showError, showProgress and
 * refreshStatus can then update the screen without an instance, and they do nothing until onCreate
 * and onCreateOptionsMenu have set those fields. onResume registers the broadcast receivers, the
 * chat listener and the memory timer, and onPause undoes each of them, so the two must stay
 * paired. Voice clips follow one path: the audio menu item records to a timestamp-named file, and
 * the upload button sends it through UploadAudioTask, whose server reply is forwarded by
 * sendAudioMessage. Room joins run in JoinRoomTask, whose failure notices call back into
 * noticeListener to retry.
 */
package com.selterio.android.nawrs;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import config.ConferenceConfig;
import com.appeaser.sublimenavigationviewlibrary.h;
import com.selterio.R;
import com.selterio.android.AppStorage;
import com.selterio.android.Chats.ActivityChatDetails;
import com.selterio.android.Chats.ChatEvent;
import com.selterio.android.CrashHandler;
import com.selterio.android.Notifier;
import com.selterio.android.room.RoomInfo;
import com.selterio.android.MemberAdapter.profail.ProfailActivitynew;
import com.selterio.android.dbsqlitfor.MelodyProvider;
import com.selterio.android.ui.ContactsFragment;
import com.selterio.android.ui.chats.ChatListFragment;
import com.selterio.android.ui.chats.ChatViewHolder;
import com.selterio.android.ui.chats.UnreadChat;
import com.selterio.android.notify.ParticipantStatusListener;
import com.selterio.android.room.RoomListAdapter;
import com.selterio.android.room.RoomListFragment;
import com.selterio.android.talk.ChatEventListener;
import com.selterio.android.talk.events.ChatStore;
import com.selterio.android.talk.chat.ChatUtils;
import com.selterio.android.utils.DensityUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * Implements ChatEventListener so that onChatEvent receives events, but only while registered,
 * which is between onResume and onPause.
 */
public class MainActivity extends AppCompatActivity implements ChatEventListener {

    /**
     * Last presence mode read from the default preferences key "currentMode"; refreshStatus and
     * onCreateOptionsMenu map it to the status title.
     */
    private static String presenceMode;
    /**
     * Set only in onCreateOptionsMenu, so status updates before the menu exists are skipped by the
     * null checks in refreshStatus and showError.
     */
    private static MenuItem statusMenuItem;
    /**
     * Host view for every snackbar shown by showError and errorReceiver; it is assigned in
     * onCreate.
     */
    private static CoordinatorLayout snackbarContainer;
    /**
     * Kept static so that onResume can recolor it on every resume with the stored theme colors.
     */
    private static Toolbar toolbar;
    /**
     * Doubles as the "screen is ready" test: showError and showProgress do nothing while it is
     * still null, which is before onCreate has run.
     */
    private static ProgressBar progressBar;
    /**
     * When true, the next back press only hides ChatViewHolder.panel and clears this flag instead
     * of leaving the screen.
     */
    public static boolean chatPanelOpen;

    /**
     * Recreated on every onResume and unregistered in onPause; it is registered for three actions
     * at once.
     */
    private BroadcastReceiver updateReceiver;
    private ActionBar actionBar;
    private RainbowTextViewz marqueeView;
    private View recordPanel;
    private TextView recordingTimeText;
    private ImageView recordingIcon;
    private ImageView uploadButton;
    private ImageView cancelButton;
    MediaRecorder mediaRecorder;
    private WebView vipWebView;
    private Timer recordTimer;
    /**
     * Created in onResume and cancelled in onPause, so onPause must not run without a matching
     * onResume.
     */
    private MemoryCleanupTimer cleanupTimer;
    /**
     * Holds the "joining" notice built in JoinRoomTask.onPreExecute so that onPostExecute can act
     * on the same object before showing the result notice.
     */
    private b.d.a.a.a.b_2 noticeBuilder;

    private BroadcastReceiver errorReceiver;
    private BroadcastReceiver connectionClosedReceiver;
    private BroadcastReceiver incomingCallReceiver;

    private MelodyService melodyService;
    private SharedPreferences prefs;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Room of the most recently finished JoinRoomTask, set whether the join worked or not; the
     * re-enter action (2) of noticeListener joins this room again.
     */
    private String currentRoom = "";
    /**
     * Room key used by action 1 to look up a saved nick and password in the chatr preferences.
     */
    private String rejoinRoom = "";
    /**
     * Goes from 1 to 0; onCreate sets it to repeat forever and uses its value to slide two name
     * labels.
     */
    final ValueAnimator blinkAnimator = ValueAnimator.ofFloat(1f, 0f);
    /**
     * Timestamp-based file name, without the extension, that is set when recording starts;
     * recording, cancelling and uploading all rebuild the same path from it, so it must not change
     * between start and upload.
     */
    private String audioFileName = "";
    /**
     * Uptime in milliseconds when the current recording started; ElapsedTimeTask subtracts it from
     * the current uptime.
     */
    private long recordStartMillis = 0;
    /**
     * The timer task computes totalElapsed as savedElapsed plus sessionElapsed and formats the
     * result as mm:ss.
     */
    long sessionElapsed = 0;
    long totalElapsed = 0;
    long savedElapsed = 0;
    /**
     * Final, so it must be assigned in the constructor; JoinRoomTask passes it to every failure
     * notice it builds.
     */
    private final b.d.a.a.a.b_2.c_2 noticeListener;

    /**
     * Runs before onCreate, so noticeListener can only touch views and services later, when a
     * notice button is actually tapped.
     */
    public MainActivity() {
        DensityUtils.dpToPx(80.0F);
        // Button actions of the join notices: 1 = join again, 2 = re-enter with another nick, 3 = reconnect
        noticeListener = new b.d.a.a.a.b_2.c_2() {
            @Override
            public void a(View view, int action) {
                // Action 1 starts from the current account's display name and an empty password.
                // Any value saved for rejoinRoom then replaces them.
                if (action == 1) {
                    SharedPreferences chatrPrefs = getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                    String nick = toDisplayName(MelodyService.currentAccount);
                    String password = "";
                    // The loop only checks whether a matching key exists; the value itself is read
                    // by the exact key. For example, a saved "nick_r1" = "Sam" gives the nick
                    // "Sam" when rejoinRoom is "r1".
                    for (String key : chatrPrefs.getAll().keySet()) {
                        if (key.contains("nick_" + rejoinRoom)) {
                            nick = chatrPrefs.getString("nick_" + rejoinRoom, "");
                        }
                        if (key.contains("password_" + rejoinRoom)) {
                            password = chatrPrefs.getString("password_" + rejoinRoom, "");
                        }
                    }
                    // The join runs off the main thread; its outcome comes back through
                    // JoinRoomTask.onPostExecute as a new notice or an opened chat.
                    new JoinRoomTask(rejoinRoom, nick, password).execute();
                } else if (action == 2) {
                    // Action 2 reuses the add-room dialog layout and hides its password, auto-join
                    // and room fields, so that only a new nickname is asked for.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.add_room_dialog, (ViewGroup) findViewById(R.id.bookmarks_dialog_linear));
                    EditText passInput = (EditText) dialogView.findViewById(R.id.pass);
                    EditText roomInput = (EditText) dialogView.findViewById(R.id.room_name);
                    final EditText nickInput = (EditText) dialogView.findViewById(R.id.nick_name);
                    TextView title = (TextView) dialogView.findViewById(R.id.title);
                    CheckBox autoJoin = (CheckBox) dialogView.findViewById(R.id.auto_join);
                    title.setText(getString(R.string.Reentertheroom));
                    // Caps the new nickname at 100 characters.
                    nickInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                    Button okbtn = (Button) dialogView.findViewById(R.id.positive_button);
                    Button closebtn = (Button) dialogView.findViewById(R.id.close_button);
                    builder.setView(dialogView);
                    final AlertDialog dialog = builder.create();
                    // The window exists only after create(), so the dialog animation style is set
                    // on its attributes at this point.
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    passInput.setVisibility(View.GONE);
                    autoJoin.setVisibility(View.GONE);
                    roomInput.setVisibility(View.GONE);
                    okbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty nickname marks the field with an error and returns, which
                            // keeps the dialog open so the user can correct it.
                            if (nickInput.getText().toString().length() < 1) {
                                nickInput.setError("ادخلت اسم خاطئ");
                                nickInput.setHintTextColor(Color.parseColor("#110F10"));
                                return;
                            }
                            // Closes the dialog first, then rejoins currentRoom with the new nick
                            // and no password.
                            dialog.cancel();
                            new JoinRoomTask(currentRoom, nickInput.getText().toString(), "").execute();
                            // The new nick is saved under "nick_" + room only when some key
                            // contains "room_" + room, that is, for rooms already stored in the
                            // chatr preferences. Other rooms are joined without saving the nick.
                            SharedPreferences chatrPrefs = getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);
                            for (String key : chatrPrefs.getAll().keySet()) {
                                if (key.contains("room_" + currentRoom)) {
                                    SharedPreferences.Editor editor = chatrPrefs.edit();
                                    editor.putString("nick_" + currentRoom, nickInput.getText().toString());
                                    editor.apply();
                                }
                            }
                        }
                    });
                    closebtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                } else if (action == 3) {
                    melodyService.connectEnabledAccounts();
                }
            }
        };
    }

    /**
     * Turns a JID into a short label. An address without "conference" gives the part before the
     * first '@', so "alice@host/res" becomes "alice". A room address with a resource has the fixed
     * conference domain and its slash replaced by '_', so "room@<that domain>/bob" becomes
     * "room_bob". A null account throws.
     */
    public static String toDisplayName(String account) {
        if(account.contains("conference") == false){
            return account.split("\\@")[0];
        } else if(account.contains("conference") == true && StringUtils.parseResource(account) == "") {
            return account.split("\\@")[0];
        }
        return account.replaceAll("@conference.chat.example/","_");
    }

    /**
     * Static so that connectionClosedReceiver and other code can call it. A null message is shown
     * as empty text, and nothing happens before onCreate has set progressBar.
     */
    public static void showError(String str){
        if(str == null)
            str = "";
        if(progressBar != null) {
            if (statusMenuItem != null) {
                // The status title changes to the offline text only once the menu has been
                // created.
                statusMenuItem.setTitle("غير متصل");
            }
            progressBar.setVisibility(View.GONE);
            // LENGTH_INDEFINITE keeps the message on screen until its action is tapped; the tap
            // then shows a second, short snackbar with fixed text.
            Snackbar snackbar = Snackbar.make(snackbarContainer, str, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.ok_a, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar snackbar = Snackbar.make(snackbarContainer, "examplechat", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            });
            snackbar.setActionTextColor(Color.RED);
            View sbView = snackbar.getView();
            // snackbar_text is the design library's id for the message TextView inside a Snackbar,
            // so the message can be recolored here.
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    /**
     * Discards a recording. stop() throws when nothing was recorded or the recorder never started,
     * so both exceptions are caught. The finally block still releases the recorder and clears the
     * field, which lets the next recording create a fresh one.
     */
    private void cancelRecording(){
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            } catch (IllegalStateException ex){
                ex.printStackTrace();
            } catch (RuntimeException ex){
                ex.printStackTrace();
            } finally {
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }
        }
        // Stops the timer and resets the panel before the file is deleted, so the user sees the
        // cancel at once even if the delete fails.
        stopRecordTimer();
        recordPanel.setVisibility(View.GONE);
        recordingTimeText.setText("00:00");
        // This path has to match the one built in the audio menu branch; otherwise the partial
        // clip would stay on storage.
        String mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/examplechat/Audio/Sent/" + audioFileName + ".3gpp";
        File f = new File(mFilePath);
        if (f.exists()) {
          f.delete();
        }
    }

    /**
     * Adds up the positive unreadCount of every entry in ChatStore.unreadChats and skips zero or
     * negative counts. For example, counts 3, 0 and 2 give 5. A null list or entry is caught and
     * gives 0. The iteration is not synchronized, and updateReceiver catches the
     * ConcurrentModificationException that this can raise.
     */
    public static int getUnreadCount(){
        int i = 0;
        try {
            Iterator<UnreadChat> it = ChatStore.unreadChats.iterator();
            while (it.hasNext()) {
                UnreadChat entry = it.next();
                if (entry.unreadCount > 0) {
                    i = i + entry.unreadCount;
                }
            }
            return i;
        } catch (NullPointerException ex){
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Schedules ElapsedTimeTask on a new Timer thread. The first tick comes after one second and
     * the next ones every second. It also vibrates for 200 ms as feedback that recording started.
     */
    private void startRecordTimer()  {
        recordStartMillis = SystemClock.uptimeMillis();
        recordTimer = new Timer();
        ElapsedTimeTask elapsedTimeTask = new ElapsedTimeTask();
        recordTimer.schedule(elapsedTimeTask, 1000L, 1000L);
        vibrate();
    }

    /**
     * Static so that other classes can show the spinner; it does nothing before onCreate sets
     * progressBar.
     */
    public static void showProgress(){
        if(progressBar != null) {
            try {
                progressBar.setVisibility(View.VISIBLE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the tick timer. It vibrates only if the label had moved past "00:00". For example,
     * stopping after 0.6 s, before the first tick, resets silently with no second buzz.
     */
    private void stopRecordTimer() {
        if ( recordTimer != null) {
            recordTimer.cancel();
        }
        if (recordingTimeText.getText().toString().equals("00:00")){
            return;
        }
        recordingTimeText.setText("00:00");
        vibrate();
    }

    /**
     * Static refresh of the status title, used from onResume and elsewhere. It reads the service
     * instance first, but does nothing if the menu item or spinner is still missing.
     */
    public static void refreshStatus(){
        MelodyService mService = MelodyService.getInstance();
        if (statusMenuItem == null || progressBar == null) {
        } else if (mService.hasAuthenticatedConnection()) {
            // When authenticated, it re-applies the saved status line and broadcasts UPDATE, which
            // updateReceiver turns into a new toolbar title and unread badge.
            SharedPreferences xprefs = PreferenceManager.getDefaultSharedPreferences(mService);
            presenceMode = xprefs.getString("currentMode", "available");
            mService.setStatusLine(xprefs.getString("currentStatus", null));
            mService.sendBroadcast(new Intent("com.selterio.android.UPDATE"));
            // Maps the XMPP presence mode names to titles; a mode outside these five leaves the
            // previous title in place.
            if (presenceMode.equals("available")) {
                statusMenuItem.setTitle("متصل");
            } else if (presenceMode.equals("chat")) {
                statusMenuItem.setTitle("متوفر للدردشة");
            } else if (presenceMode.equals("away")) {
                statusMenuItem.setTitle("بعيد");
            } else if (presenceMode.equals("xa")) {
                statusMenuItem.setTitle("غير متوفر");
            } else if (presenceMode.equals("dnd")) {
                statusMenuItem.setTitle("عدم الازعاج");
            }
            progressBar.setVisibility(View.GONE);
        } else {
            // Without an authenticated connection it always shows the offline title and hides the
            // spinner.
            progressBar.setVisibility(View.GONE);
            statusMenuItem.setTitle("غير متصل");
        }
    }

    /**
     * The order of addPage calls fixes the tab positions: 0 is contacts, 1 is chats and 2 is
     * rooms. onCreate relies on that when it selects position 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addPage(new ContactsFragment(), "اضافاتي");
        adapter.addPage(new ChatListFragment(), " الدردشات");
        adapter.addPage(new RoomListFragment(), "الغرف العامة");
        viewPager.setAdapter(adapter);
    }

    /**
     * Buzzes for 200 ms. Any exception, such as when no vibrator service is returned, is printed
     * and ignored so that recording still goes on.
     */
    private void vibrate() {
        try {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the page fragments and their titles in two parallel lists that share one index. Every
     * addPage call must come before setAdapter, because the pager reads getCount when the adapter
     * is attached.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> pageFragments = new ArrayList<>();
        private final List<String> pageTitles = new ArrayList<>();
        /**
         * Records the fragment actually placed at each position. This can be a restored instance
         * that the FragmentManager found by tag rather than the one stored in pageFragments.
         */
        SparseArray<Fragment> fragmentsByPosition = new SparseArray<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // page count
        @Override
        public int getCount() {
            return pageFragments.size();
        }

        // page title
        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

        // instantiates the page and remembers its fragment
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The FragmentPagerAdapter superclass reuses a fragment that is already attached for
            // this position and calls getItem only when none exists.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // SparseArray.append is optimised for increasing keys and otherwise acts like put, so
            // instantiating a position again replaces its entry.
            fragmentsByPosition.append(position, fragment);
            return fragment;
        }

        public void addPage(Fragment pageFragment, String pageTitle) {
            pageFragments.add(pageFragment);
            pageTitles.add(pageTitle);
        }

        // fragment of the page
        @Override
        public Fragment getItem(int position) {
            return pageFragments.get(position);
        }
    }

    /**
     * Only event code 31 is handled here, by refreshing the error marquee; every other event is
     * ignored. Events arrive only while this activity is registered with ChatUtils.
     */
    @Override
    public void onChatEvent(int event, String from, Bundle bundle, ChatEvent talkEvent){
       switch (event) {
            case 31:
                // The work is handed to the service's UI-thread poster, and updateMarquee posts
                // its own view changes the same way.
                melodyService.postToUiThread(new Runnable() {
                    public void run() {
                        updateMarquee();
                    }
                });
                return;
        }
    }

    /**
     * ChatViewHolder.panel is static and must exist whenever chatPanelOpen is true; otherwise
     * hiding it would throw.
     */
    @Override
    public void onBackPressed() {
        if (chatPanelOpen) {
            chatPanelOpen = false;
            ChatViewHolder.panel.setVisibility(View.GONE);
        } else {
            // super.onBackPressed already finishes the activity by default; the explicit finish()
            // keeps that outcome if the superclass behavior changes.
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs CrashHandler as the default handler for uncaught exceptions on all threads of
        // the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        this.getSharedPreferences("com.MeloDyTalk.chatr", Context.MODE_PRIVATE);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ss.key.menu.1")) {
                h state = (h) savedInstanceState.getParcelable("ss.key.menu.1");
            }
            if (savedInstanceState.containsKey("ss.key.menu.2")) {
                h state2 = (h) savedInstanceState.getParcelable("ss.key.menu.2");
            }
        }

        // Starts MelodyService and caches its static instance; onResume and updateReceiver fetch
        // the instance again later.
        startService(new Intent(MainActivity.this, MelodyService.class));
        melodyService = MelodyService.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_main);
        recordPanel = findViewById(R.id.record_panel);
        recordingTimeText = (TextView) findViewById(R.id.recording_time_text);
        recordingIcon = (ImageView) findViewById(R.id.recording_img);
        uploadButton = (ImageView) findViewById(R.id.uploadaudio);
        cancelButton = (ImageView) findViewById(R.id.canselaudio);

        // Cancel throws the clip away, stops the timer and deletes the file.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancelRecording();
            }
        });

        // Upload stops the recorder in the same guarded way as cancelRecording but keeps the file,
        // then sends it from the path that audioFileName identifies.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                recordPanel.setVisibility(View.GONE);
                if (mediaRecorder != null) {
                    try {
                        mediaRecorder.stop();
                        mediaRecorder.reset();
                        mediaRecorder.release();
                        mediaRecorder = null;
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    } finally {
                        if (mediaRecorder != null) {
                            mediaRecorder.release();
                            mediaRecorder = null;
                        }
                    }
                }
                stopRecordTimer();
                // Same path as in the audio menu branch; UploadAudioTask opens it in onPreExecute.
                String mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/examplechat/Audio/Sent/" + audioFileName + ".3gpp";
                UploadAudioTask uploadTask = new UploadAudioTask(mFilePath);
                uploadTask.execute();
            }
        });

        findViewById(R.id.slideText);
        marqueeView = (RainbowTextViewz)findViewById(R.id.vipmsg);
        vipWebView = (TouchyWebView) findViewById(R.id.vip);
        // Both marquee views start hidden; updateMarquee shows them only while there is error
        // text. The transparent background lets only the HTML box show.
        marqueeView.setVisibility(View.GONE);
        vipWebView.setVisibility(View.GONE);
        vipWebView.setBackgroundColor(Color.TRANSPARENT);
        progressBar = (ProgressBar)findViewById(R.id.progressBar1x1);
        // Tints the spinner's indeterminate drawable with a fixed color using SRC_IN.
        progressBar.getIndeterminateDrawable().setColorFilter(-433358, PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.GONE);
        snackbarContainer = (CoordinatorLayout) findViewById(R.id.snackbarPosition);
        // The toolbar becomes the support action bar, and the static field keeps it for recoloring
        // in onResume.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        final TextView nameZ = (TextView) findViewById(R.id.namez);
        final TextView nameX = (TextView) findViewById(R.id.namex);
        // Runs forever with a linear 2 s cycle. Each frame moves nameZ by value × height and nameX
        // by value × height − height. With a height of 40, nameZ goes from +40 to 0 while nameX
        // goes from 0 to −40, so one label slides up in as the other slides out.
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.setInterpolator(new LinearInterpolator());
        blinkAnimator.setDuration(2 * 1000L);
        blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = ((Float) animation.getAnimatedValue()).floatValue();
                float height = (float) nameZ.getHeight();
                nameZ.setTranslationY(progress * height);
                nameX.setTranslationY((progress * height) - height);
            }
        });
        blinkAnimator.start();

        // Only for one fixed account JID do the two name labels open SDiscovery with the "nawrs"
        // extra.
        if(getAccountJid().equals("admin@chat.example")) {
            nameZ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent1 = new Intent(MainActivity.this, SDiscovery.class);
                    intent1.putExtra("nawrs", "nawrs");
                    startActivity(intent1);
                }
            });

            nameX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent1 = new Intent(MainActivity.this, SDiscovery.class);
                    intent1.putExtra("nawrs", "nawrs");
                    startActivity(intent1);
                }
            });
        }

        // The adapter is set before setupWithViewPager, so the tabs take their titles from
        // getPageTitle; position 1 opens on the chats page.
        viewPager = (ViewPager) findViewById(R.id.viewpagerx);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabsx);
        viewPager.setCurrentItem(1);
        tabLayout.setSelectedTabIndicatorHeight(3);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(-774);
        // The emotion assets are copied only when both table.xml and icondef.xml are missing; if
        // either one exists, no copy runs.
        File file1=new File(AppStorage.basePath+"/default/table.xml");
        File file2=new File(AppStorage.basePath+"/default/icondef.xml");

        if (!file1.exists()&&!file2.exists()) {
            new AssetCopyTask().execute();
            Log.e("yyyyxxx",String.valueOf(file2));
        }
    }

    /**
     * Support dialog: input is capped at 100 characters, and an empty text shows an error and
     * keeps the dialog open. Otherwise the dialog closes, the text goes out through the service's
     * sendSelfNote, and a success toast appears.
     */
    public void showContactDialog(final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View contactDialogView = activity.getLayoutInflater().inflate(R.layout.activity_contact_page, (ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));
        final EditText description = (EditText) contactDialogView.findViewById(R.id.help_description_tv);
        description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        description.setLineSpacing(2.0f,1.0f);
        builder.setView(contactDialogView);
        final Button addbtn = (Button) contactDialogView.findViewById(R.id.help_description_button);
        final AlertDialog dialog1 = builder.create();
        // The window exists once create() has run, which lets the dialog animation be set here.
        WindowManager.LayoutParams wmlp = dialog1.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogAnimation;
        addbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (description.getText().toString().length() < 1){
                    description.setError(getString(R.string.Iforgottowritethemessage));
                    description.setHintTextColor(Color.parseColor("#110F10"));
                }else {
                    dialog1.cancel();
                    melodyService.sendSelfNote(description.getText().toString());
                    Toast.makeText(activity, getString(R.string.Messagesentsuccessfully),Toast.LENGTH_LONG).show();

                }
            }
        });
        dialog1.show();
    }

    /**
     * Sends a chat message to ConferenceConfig.address with body "audiofull" and the upload reply
     * as its thread id. If there is no connection for the current account, or the connection has
     * no user yet, nothing is sent.
     */
    public void sendAudioMessage(String audiomsg){
        String account = MelodyService.currentAccount;
        XMPPConnection xmpp = melodyService.getConnection(account);
        if(xmpp != null && xmpp.getUser() != null) {
            Message newMessage = new Message(ConferenceConfig.address, Message.Type.chat);
            newMessage.setBody("audiofull");
            newMessage.setThread(audiomsg);
            xmpp.sendPacket(newMessage);
        }
    }

    /**
     * Reads the enabled accounts from MelodyProvider and keeps overwriting the result, so the last
     * row's trimmed jid wins. With no rows, or a null cursor, it returns "". Each call runs a new
     * query.
     */
    public String getAccountJid(){
        String accountJid = "";
        ContentResolver cr = getContentResolver();
        String where = "enabled = '1'";
        Cursor c = cr.query(MelodyProvider.ACCOUNTS_URI, null, where, null, null);
        if(c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                accountJid = c.getString(c.getColumnIndex("jid")).trim();
            } while (c.moveToNext());
            c.close();
        } else if (c != null) {
            c.close();
        }
        return accountJid;
    }

    /**
     * Creating the menu is the only place that sets statusMenuItem, so status updates only reach
     * the title after this has run. The repeated getAccountJid checks below run up to eight
     * provider queries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar2, menu);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_searchv).getActionView();
        statusMenuItem = menu.findItem(R.id.statuszx);
        MenuItem audioItem = menu.findItem(R.id.audio);
        MenuItem adminItem = menu.findItem(R.id.admin);
        // The local part of the current account becomes the default toolbar title through
        // "some_key".
        final String[] split = MelodyService.currentAccount.split("\\@");
        if(getAccountJid().equals("admin@chat.example") ||
                getAccountJid().equals("admin@chat.example") ||
                getAccountJid().equals("admin@chat.example") ||
                getAccountJid().equals("admin@chat.example") ||
                getAccountJid().equals("admin@chat.example") ) {
            // The admin and audio items are only made visible here, and only for the fixed account
            // JID.
            adminItem.setVisible(true);
        }

        if(getAccountJid().equals("admin@chat.example") ||
                getAccountJid().equals("admin@chat.example") ||
                getAccountJid().equals("admin@chat.example") ) {

            audioItem.setVisible(true);
        }

         if (melodyService.hasAuthenticatedConnection()) {
                 // The first authenticated menu creation stores the local part under "some_key";
                 // updateReceiver then shows it as the action bar title.
                 if (prefs.getString("some_key", "").equals("")) {
                     prefs.edit().putString("some_key",split[0]).apply();
                 }

                // Same status logic as refreshStatus, repeated here because statusMenuItem has
                // only just been assigned.
                SharedPreferences xprefs;
                xprefs = PreferenceManager.getDefaultSharedPreferences(melodyService);
                presenceMode = xprefs.getString("currentMode", "available");
                String status = xprefs.getString("currentStatus", null);
                melodyService.setStatusLine(status);
                melodyService.sendBroadcast(new Intent("com.selterio.android.UPDATE"));
                if (presenceMode.equals("available")) {
                    statusMenuItem.setTitle("متصل");

                } else if (presenceMode.equals("chat")) {
                    statusMenuItem.setTitle("متوفر للدردشة");

                } else if (presenceMode.equals("away")) {
                    statusMenuItem.setTitle("بعيد");

                } else if (presenceMode.equals("xa")) {
                    statusMenuItem.setTitle("غير متوفر");

                } else if (presenceMode.equals("dnd")) {
                    statusMenuItem.setTitle("عدم الازعاج");
                }

                progressBar.setVisibility(View.GONE);
            }else {
                statusMenuItem.setTitle("غير متصل");
         }


        // On each query change, the contacts, rooms and chats lists are filtered. The static
        // adapters must already exist, which means the fragments have been created.
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(final String text) {
                    melodyService.postToUiThread(new Runnable() {
                        public void run() {
                            ContactsFragment.contactsAdapter.getFilter().filter(text);
                            RoomListAdapter roomListAdapter = RoomListFragment.roomsAdapter;
                            // When the room adapter is absent or the text is null, event 7 is
                            // broadcast through ChatUtils instead of filtering rooms.
                            if (roomListAdapter != null && text != null) {
                                roomListAdapter.setFilter(text);
                            } else {
                                Bundle args = new Bundle();
                                ChatUtils.broadcastEvent(7, "", args, null);
                            }
                            ChatListFragment.chatsAdapter.filter(text);
                        }
                    });
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView itself; filtering
                    // happens only on text changes.
                    return false;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.home:
                finish();
                return true;
            case R.id.accounts:
                // The second setPositiveButton and setNegativeButton calls replace the first ones
                // with null listeners. Confirming disconnects, deletes every account row and opens
                // rxsem, so the next onResume finds no enabled account and exits.
                new AlertDialog.Builder(this).setTitle("تسجيل الخروج").setMessage(" هل انت متاكد من تسجيل الخروج").setPositiveButton("خروج", null).setNegativeButton(getString(R.string.cancel_a), null).setPositiveButton("خروج", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        melodyService.disconnectAll();
                        getContentResolver().delete(MelodyProvider.ACCOUNTS_URI, null, null);
                        Intent intent = new Intent(MainActivity.this, rxsem.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    }
                }).setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
                return true;
            case R.id.statuszx:
                View dialogView;
                final android.support.v7.app.AlertDialog alertDialog;
                Button okbtn, canbtn;
                // Offline, the dialog offers to reconnect all enabled accounts; online, it offers
                // to disconnect and shows the offline icon.
                if (!melodyService.hasAuthenticatedConnection()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    dialogView = getLayoutInflater().inflate(R.layout.alertdialog_custom_view, null);
                    builder.setView(dialogView);
                    okbtn = (Button) dialogView.findViewById(R.id.positive_button);
                    canbtn = (Button) dialogView.findViewById(R.id.close_button);
                    alertDialog = builder.create();
                    okbtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alertDialog.cancel();
                            melodyService.connectEnabledAccounts();
                        }
                    });
                    canbtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alertDialog.cancel();
                        }
                    });
                    alertDialog.show();
                } else {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    dialogView = getLayoutInflater().inflate(R.layout.alertdialog_custom_cancel, null);
                    builder.setView(dialogView);
                    okbtn = (Button) dialogView.findViewById(R.id.positive_button);
                    canbtn = (Button) dialogView.findViewById(R.id.close_button);
                    alertDialog = builder.create();
                    okbtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alertDialog.cancel();
                            melodyService.disconnectAll();
                            statusMenuItem.setIcon(R.drawable.status_ofline);
                        }
                    });
                    canbtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alertDialog.cancel();
                        }
                    });
                    alertDialog.show();
                }
                return true;
            case R.id.exit:
                // Exit optionally wipes all stored messages when the "DeleteHistory" preference is
                // on, then clears notifications and stops the service. System.exit then ends the
                // whole process rather than only this activity.
                if (prefs.getBoolean("DeleteHistory", false)) {
                    getContentResolver().delete(MelodyProvider.MESSAGES_URI, null, null);
                }
                Notifier.cancelAll(this);
                stopService(new Intent(MainActivity.this, MelodyService.class));
                finish();
                System.exit(0);
                return true;
            case R.id.msgsendz:
                // Opens DataFormActivity with the current account, the ConferenceConfig.address
                // target and an admin command node, titled with a fixed label.
                Intent dialogIntent = new Intent(MainActivity.this, DataFormActivity.class);
                dialogIntent.putExtra("account", MelodyService.currentAccount);
                dialogIntent.putExtra("comndx", true);
                dialogIntent.putExtra("jid", ConferenceConfig.address);
                dialogIntent.putExtra("name", "اعلان خاص");
                dialogIntent.putExtra("node", "http://jabber.org/protocol/admin#msg-users");
                startActivity(dialogIntent);
                return true;
            case R.id.mtgr:
                // Started with request code 10, and preferences below with code 3, so that a
                // result handler can tell the two apart.
                startActivityForResult(new Intent(this, service.class), 10);
                return true;
            case R.id.mProfile:
                Intent pro = new Intent(this, ProfailActivitynew.class);
                startActivity(pro);
                return true;
            case R.id.audio:
                    // Creates the Sent audio folder if needed. The file name is the current epoch
                    // milliseconds, so a value of 12345 records to ".../Sent/12345.3gpp".
                    File rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/examplechat/Audio/Sent/");
                    if(!rootDir.exists())
                        rootDir.mkdirs();
                    Date date = new Date();
                    new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(date);
                    audioFileName = "" + System.currentTimeMillis();
                   // Any earlier recorder is released first so that its native resources are not
                   // held twice.
                   if (mediaRecorder != null) {
                            mediaRecorder.release();
                        }
                    mediaRecorder = new MediaRecorder();
                    // MediaRecorder needs this order: source, then output format, then file and
                    // encoder, then prepare and start. Changing it makes the calls throw
                    // IllegalStateException.
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    String mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/examplechat/Audio/Sent/"+ audioFileName + ".3gpp";
                    mediaRecorder.setOutputFile(mFilePath);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    try {
                        mediaRecorder.prepare();
                        mediaRecorder.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return true;
                    }
                    startRecordTimer();
                    recordPanel.setVisibility(View.VISIBLE);
                    // The recording icon pulses from 20% to full opacity every 500 ms until the
                    // view's animation is replaced.
                    AlphaAnimation animation1 = new AlphaAnimation(0.2f, 1.0f);
                    animation1.setDuration(500);
                    animation1.setRepeatCount(Animation.INFINITE);
                    animation1.setFillAfter(true);
                    recordingIcon.startAnimation(animation1);
                return true;
            case R.id.admin:
                Intent adminx = new Intent(this, SDiscovery.class);
                startActivity(adminx);
                return true;
            case R.id.add:
                ContactsFragment.showAddDialog(this, null);
                return true;
            case R.id.support:
                showContactDialog(this);
                return true;
            case R.id.frinds_search:
                Toast toast = Toast.makeText(this,"قريباً", Toast.LENGTH_LONG);
                toast.show();
                return true;
            case R.id.prefs:
                Intent intent = new Intent(this, Preferences.class);
                startActivityForResult(intent, 3);
                return true;
            default:
                return false;
        }
    }

    /**
     * Mirrors onResume. unregisterReceiver throws IllegalArgumentException for a receiver that is
     * not registered, so each of these four must have been registered there. One call removes all
     * three filters of updateReceiver.
     */
    @Override
    public void onPause(){
        super.onPause();
        ChatUtils.unregisterListener(this);
        cleanupTimer.cancel();
        unregisterReceiver(connectionClosedReceiver);
        unregisterReceiver(incomingCallReceiver);
        unregisterReceiver(errorReceiver);
        unregisterReceiver(updateReceiver);
    }

    /**
     * Registers for chat events, refreshes the marquee and checks that an enabled account exists.
     * With none, for example after a logout, it cancels notifications, stops the service and ends
     * the process.
     */
    @Override
    public void onResume() {
        super.onResume();
        ChatUtils.registerListener(this, 1750);
        updateMarquee();
        final String[] split = MelodyService.currentAccount.split("\\@");
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        String where = "enabled = '1'";
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(MelodyProvider.ACCOUNTS_URI, null, where, null, null);
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            Notifier.cancelAll(this);
            stopService(new Intent(MainActivity.this, MelodyService.class));
            finish();
            System.exit(0);
        } else {
            cursor.close();
        }

        // When the service is flagged paused, the flag is cleared and the current presence status
        // and mode name are broadcast again.
        if (melodyService.paused) {
            melodyService.paused = false;
            melodyService.broadcastPresence(melodyService.currentPresence.getStatus(), melodyService.currentPresence.getMode().name(), 0);
        }


        // Theme colors come from the preferences, with fixed defaults: the toolbar, the tab bar,
        // the status bar and a shared text color.
        int accent_color = prefs.getInt("tollb_arcolorxcgg", -43230);
        int accent_color2 = prefs.getInt("taplyot_arcolorcvtr", -43230);
        int window_color = prefs.getInt("tollb_timexd", -2729425);
        // A new timer with a 5 s span and 5 s ticks; onFinish restarts it, so the heap check
        // repeats about every five seconds until onPause cancels it.
        cleanupTimer = new MemoryCleanupTimer(5000, 5000);
        cleanupTimer.start();
        toolbar.setBackgroundColor(accent_color);
        tabLayout.setBackgroundColor(accent_color2);
        final int text_color = prefs.getInt("tollb_textty", Color.WHITE);
        toolbar.setTitleTextColor(text_color);
        tabLayout.setTabTextColors(ColorStateList.valueOf(text_color));

        // setStatusBarColor exists only from Lollipop, and it takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(window_color);
        }

        // Expects an "error" string extra and shows it in a long snackbar; an intent without
        // extras would throw here.
        errorReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Snackbar snackbar = Snackbar.make(snackbarContainer, intent.getExtras().getString("error"), Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();
            }
        };

        // Forwards the "msg" extra to showError, which switches the status to offline and shows a
        // snackbar that stays until dismissed.
        connectionClosedReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                MainActivity.showError(intent.getStringExtra("msg"));
            }
        };

        // On update, new-message or presence broadcasts, it re-fetches the service, sets the title
        // from "some_key" or the local part, and passes a positive unread total to d.a.a.c_2.a;
        // otherwise it calls c_2.b.
        updateReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                melodyService = MelodyService.getInstance();
                getSupportActionBar().setTitle(prefs.getString("some_key", split[0]));

                try {
                    if (getUnreadCount() > 0) {
                        d.a.a.c_2.a(MainActivity.this, getUnreadCount());
                    } else {
                        d.a.a.c_2.b(MainActivity.this);
                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            }
        };

        // Registered with no action so that onPause can unregister all four receivers the same
        // way.
        incomingCallReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
            }
        };


        // One receiver is registered for three actions; they all lead to the same title and badge
        // refresh.
        registerReceiver(updateReceiver, new IntentFilter("com.selterio.android.UPDATE"));
        registerReceiver(updateReceiver, new IntentFilter("com.selterio.android.NEW_MESSAGE"));
        registerReceiver(updateReceiver, new IntentFilter("com.selterio.android.PRESENCE_CHANGED"));
        registerReceiver(errorReceiver, new IntentFilter("com.selterio.android.ERROR"));
        registerReceiver(connectionClosedReceiver, new IntentFilter("com.selterio.android.CONNECTION_CLOSED"));
        registerReceiver(incomingCallReceiver, new IntentFilter("com.selterio.android.INCOMING_CALL"));

        melodyService = MelodyService.getInstance();
        melodyService.setNickname("me");
        if (melodyService != null) {
            melodyService.noop();
        }
        // Runs after the receivers are registered, so the UPDATE broadcast it sends reaches
        // updateReceiver.
        refreshStatus();
        Bundle data = new Bundle();
        data.putString("jid", "");
        // Broadcasts event 266 with an empty jid as a contact update.
        ChatUtils.broadcastEvent(266, "CONTACT_UPDATED", data, null);
    }


    /**
     * Posts its work to the UI thread. When MelodyService.lastError has at least two characters,
     * both marquee views appear and the web view loads a scrolling HTML box. Otherwise both are
     * hidden. lastError must not be null.
     */
    public void updateMarquee(){
        melodyService.postToUiThread(new Runnable() {
            public void run() {
                if (MelodyService.lastError.length() >= 2) {
                    Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.life_to_right);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    marqueeView.setVisibility(View.VISIBLE);
                    vipWebView.setVisibility(View.VISIBLE);
                    // The error text is HTML-escaped before it goes into the markup, so tags
                    // inside it show as text. The page is passed as base64 data with "base64" as
                    // the encoding argument.
                    vipWebView.loadData(Base64.encodeToString(("<html>\n<div style=' color:#FFF; border:#23D456 solid thin; border-radius: 12px; font-weight:bold'>\n\n <marquee behavior='scroll' direction='right' scrollamount=5>" + TextUtils.htmlEncode(MelodyService.lastError)+"</marquee>\n \n </div>\n \n </html>").getBytes(), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
                    return;
                }

                    marqueeView.setVisibility(View.GONE);
                    vipWebView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs on the Timer thread every second and formats totalElapsed as mm:ss, with hours dropped.
     * For example, 75,500 ms gives 1 min and 75 − 60 = 15 s, so "01:15"; 3,700,000 ms gives 61 −
     * 60 = 1 min and 3700 − 3660 = 40 s, so "01:40".
     */
    class ElapsedTimeTask extends TimerTask {
        public void run() {
            MainActivity.this.sessionElapsed = SystemClock.uptimeMillis() - MainActivity.this.recordStartMillis;
            MainActivity.this.totalElapsed = MainActivity.this.savedElapsed + MainActivity.this.sessionElapsed;
            final String timeText = String.format("%02d:%02d", new Object[]{Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(MainActivity.this.totalElapsed) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(MainActivity.this.totalElapsed))), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(MainActivity.this.totalElapsed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(MainActivity.this.totalElapsed)))});
            System.out.println(TimeUnit.MILLISECONDS.toSeconds(MainActivity.this.totalElapsed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(MainActivity.this.totalElapsed)) + " hms " + timeText);
            // TextView changes must happen on the main thread, so the formatted text is handed to
            // runOnUiThread; any exception there is ignored.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (MainActivity.this.recordingTimeText != null) {
                            MainActivity.this.recordingTimeText.setText(timeText);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Joins a multi-user room for the current account in the background. It shows a "joining"
     * notice first, then either opens the chat screen or shows a failure notice whose button calls
     * noticeListener.
     */
    public class JoinRoomTask extends AsyncTask<Void, Void, String> {
        private String nickname = "";
        private String roomJid;
        private String password;

        public JoinRoomTask(String roomJid, String nickname, String password) {
            this.roomJid = roomJid;
            this.nickname = nickname;
            this.password = password;
        }

        protected String doInBackground(Void... voidArr) {
            String account = MelodyService.currentAccount;
            XMPPConnection connection = melodyService.getConnection(account);
            if (connection != null) {
                // Removes any existing room object under this JID so that the fresh MultiUserChat
                // below replaces it.
                while (melodyService.getRoomsFor(account).containsKey(this.roomJid)) {
                    melodyService.getRoomsFor(account).remove(this.roomJid);
                }

                DiscussionHistory history = new DiscussionHistory();
                // Zero max stanzas asks the room to send no history on join.
                history.setMaxStanzas(0);
                MultiUserChat muc = new MultiUserChat(connection, this.roomJid);
                muc.addParticipantStatusListener(new ParticipantStatusListener(account, this.roomJid));
                // The room is stored before join() runs, together with its participant listener
                // for this account and room.
                melodyService.getRoomsFor(account).put(this.roomJid, muc);
                Presence presence = new Presence(Presence.Type.available);
                presence.setStatus(prefs.getString("currentStatus", ""));
                // The stored mode name must match a Presence.Mode constant exactly, because
                // valueOf accepts nothing else.
                presence.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", "available")));
                try {
                    // Join uses a 10,000 ms timeout and sends the prepared presence and the
                    // preferences along.
                    muc.join(this.nickname, this.password, history, 10000L, presence,prefs);
                    // RoomInfo is saved only the first time, so rejoining under another nick keeps
                    // the earlier entry.
                    if (!melodyService.getRoomRequests(account).containsKey(this.roomJid)) {
                        RoomInfo roomInfo = new RoomInfo(this.roomJid, this.nickname, this.password);
                        melodyService.getRoomRequests(account).put(this.roomJid, roomInfo);
                    }
                    return null;
                } catch (Exception ex) {
                    // Maps the failure to text in this order: a message containing "400" gives the
                    // invalid-name string, no message gives "try again later", a message
                    // containing "999" gives the name-in-room string, and any other message is
                    // returned as is. A message containing both codes counts as "400".
                    return ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("400") ? getString(R.string.Yournameisnotvalidforlogin) : ex.getLocalizedMessage() == null ? getString(R.string.Tryagainlater) : !ex.getLocalizedMessage().contains("999") ? ex.getLocalizedMessage() : getString(R.string.Thisnameisintheroom);
                }
            } else {
                // onPostExecute looks for this exact string to choose the reconnect notice.
                return getString(R.string.notconnectedtotheprogram);
            }
        }

        /**
         * currentRoom is set before the error check, so a later re-enter (action 2) targets this
         * room even after a failure. A null result means the join worked.
         */
        protected void onPostExecute(String error) {
            currentRoom = this.roomJid;
            // The notice built in onPreExecute gets its a() call before any result notice is
            // built.
            if (noticeBuilder != null) {
                noticeBuilder.a();
            }
            if (error != null) {
                b.d.a.a.a.b_2 m;
                // "Not connected" gets a notice tied to action 3 (reconnect) with value 8500;
                // every other error gets action 2 (re-enter with a new nick) with value 2750.
                if (error.contains(getString(R.string.notconnectedtotheprogram))) {
                    m = b.d.a.a.a.b_2.a(MainActivity.this, new b.d.a.a.a.a_2(), 2);
                    m.e(R.drawable.icon_msg);
                    m.f(Color.WHITE);
                    m.a("good_tag_name", 3, noticeListener);
                    m.b(getString(R.string.Contacttheprogram));
                    m.e(R.drawable.ic_undo);
                    m.f(Color.BLUE);
                    m.a(error);
                    m.c(8500);
                    m.d(2);
                    m.b(b.d.a.a.a.e.d_2.a("F44336"));
                    m.a(3);
                    m.k();
                    return;
                }
                m = b.d.a.a.a.b_2.a(MainActivity.this, new b.d.a.a.a.a_2(), 2);
                m.e(R.drawable.icon_msg);
                m.f(Color.WHITE);
                m.a("good_tag_name", 2, noticeListener);
                m.b(getString(R.string.Re_enter));
                m.e(R.drawable.ic_undo);
                m.f(Color.BLUE);
                m.a(error);
                m.c(2750);
                m.d(2);
                m.b(b.d.a.a.a.e.d_2.a("F44336"));
                m.a(3);
                m.k();
                return;
            }
            // On success, it opens the chat screen for this room and the current account.
            Intent chatCIntent = new Intent(MainActivity.this, ActivityChatDetails.class);
            chatCIntent.putExtra("account", MelodyService.currentAccount);
            chatCIntent.putExtra("jid", roomJid);
            startActivity(chatCIntent);
        }

        /**
         * Runs on the main thread before doInBackground and stores the notice in noticeBuilder so
         * that onPostExecute can reach it.
         */
        protected void onPreExecute() {
            noticeBuilder = b.d.a.a.a.b_2.a(MainActivity.this, new b.d.a.a.a.a_2(), 3);
            b.d.a.a.a.b_2 m = noticeBuilder;
            m.e(R.drawable.icon_msg);
            m.f(Color.WHITE);
            m.a(getString(R.string.Joiningtheroom));
            m.c(8500);
            m.d(2);
            m.b(b.d.a.a.a.e.d_2.a("9E9E9E"));
            m.a(4);
            m.k();
        }
    }

    /**
     * Creates basePath/default and copies every file in the "emotion" asset folder into it. Each
     * file is read into a buffer sized by available(). The first exception is logged and stops the
     * remaining copies; the result is always 0.
     */
    private class AssetCopyTask extends AsyncTask<Integer, Integer, Integer> {
        protected Integer doInBackground(Integer... params) {
            File folder = new File(AppStorage.basePath + "/default");
            folder.mkdirs();
            Log.e("folder",String.valueOf(folder));
            try {
                AssetManager assetManager = getAssets();
                Log.e("ininin",String.valueOf(assetManager));
                  String[] files = assetManager.list("emotion");
                  for (String filename : files) {
                      Log.e("file",String.valueOf(filename));
                      InputStream in = assetManager.open("emotion/" + filename);
                      byte[] buffer = new byte[in.available()];
                      in.read(buffer);
                      in.close();
                      FileOutputStream fos = new FileOutputStream(AppStorage.basePath + "/default/" + filename);
                      fos.write(buffer);
                      fos.close();
                  }
              } catch (Exception e) {
                 Log.e("yyyy", String.valueOf(e));
            }
            return 0;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Integer result) {
        }
    }

    // Forces a garbage collection whenever free native heap runs low, restarting itself until
    // onPause cancels it
    private class MemoryCleanupTimer extends CountDownTimer {
        public MemoryCleanupTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Restarting on finish makes the timer cycle without end; only cancel() in onPause stops
         * it.
         */
        public void onFinish() {
            start();
        }

        public void onTick(long millisUntilFinished) {
            // When less than 100,000 bytes of native heap are free, it requests a garbage
            // collection.
            if (Debug.getNativeHeapFreeSize() < 100000) {
                forceGc();
            }
        }

        void forceGc() {
            System.gc();
        }
    }

    /**
     * Uploads a recorded clip as multipart/form-data and returns the server's reply text, or null
     * on any failure. onPreExecute resolves the File and its size on the main thread;
     * doInBackground depends on that having run first.
     */
    private class UploadAudioTask extends AsyncTask<String, String, String> {
        private int fileSize ;
        private File file;

        public UploadAudioTask(String filePath){
            // fileSize is set again in onPreExecute; the progress percentage divides by it.
            fileSize = 0;
            this.filePath = filePath;
        }

        private String filePath;

        @Override
        protected String doInBackground(String... args) {
            // setFollowRedirects is static and turns off redirect following for every
            // HttpURLConnection in the process.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection connection = null;
            String fileName = this.file.getName();
            MelodyService.currentAccount.split("\\@");
            // The current milliseconds are put in front of the file name in the form filename, for
            // example "12345" + "999.3gpp".
            String timestamp = System.currentTimeMillis() + "";
            try {
              URL url = new URL("http://files.example/upload/upload/uploadaudio.php");
              connection = (HttpURLConnection) url.openConnection();
              connection.setRequestMethod("POST");
              String boundary = "---------------------------boundary";
              String tail = "\r\n--" + boundary + "--\r\n";
              connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
              connection.setDoOutput(true);
              // The metadata part is sent with an empty value.
              String metadataPart = "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"metadata\"\r\n" + "\r\n" + "\r\n";
              String fileHeader1 = "-----------------------------boundary\r\n" +
                                       "Content-Disposition: form-data; name=\"fileToUpload\"; filename=\""+timestamp + fileName + "\"\r\n" +
                                       "Content-Type: application/octet-stream\r\n" +
                                       "Content-Transfer-Encoding: binary\r\n";
              // Counts the file bytes and the closing boundary together; the same value goes into
              // the part's own Content-length header.
              long fileLength = this.file.length() + tail.length();
              String fileHeader2 = "Content-length: " + fileLength + "\r\n";
              String fileHeader = fileHeader1 + fileHeader2 + "\r\n";
              String stringData = metadataPart + fileHeader;
              // The total is header text plus file plus tail. writeBytes writes one byte per char,
              // and these headers are plain ASCII, so string lengths equal byte counts, as
              // fixed-length streaming requires.
              long requestLength = ((long) stringData.length()) + fileLength;
              connection.setRequestProperty("Content-length", "" + requestLength);
              // Fixed-length streaming sends the body without buffering it all. The number of
              // bytes written must equal requestLength exactly.
              connection.setFixedLengthStreamingMode((int) requestLength);
              connection.connect();
              DataOutputStream out = new DataOutputStream(connection.getOutputStream());
              out.writeBytes(stringData);
              out.flush();
              int progress = 0;
              int bytesRead = 0;
              byte buf[] = new byte[1024];
              try (BufferedInputStream bufInput = new BufferedInputStream(new FileInputStream(this.file))) {
                // Streams the file in 1 KB chunks. An empty file ends the loop at once, so the
                // division by fileSize never runs. For example, 2048 of 4096 bytes publishes "50".
                while ((bytesRead = bufInput.read(buf)) != -1) {
                  out.write(buf, 0, bytesRead);
                  out.flush();
                  progress += bytesRead;
                  publishProgress("" + progress * 100 / this.fileSize);
                }
              }
              // The closing boundary comes last; its length is already counted in fileLength.
              out.writeBytes(tail);
              out.flush();
              out.close();
              // Reads the whole reply and joins the lines without separators; the joined text
              // becomes the task result.
              BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
              StringBuilder stringBuilder = new StringBuilder();
              while (true) {
                String line = reader.readLine();
                if (line != null) {
                  stringBuilder.append(line);
                } else {
                  return String.valueOf(stringBuilder);
                }
              }
            } catch (Exception e) {
              return null;
            } finally {
              if (connection != null) {
                connection.disconnect();
              }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A reply counts as success only if it is non-empty and does not contain "error"; it
            // is then sent as the thread of an audio chat message.
            if (result !=null && !result.isEmpty() && !result.contains("error")) {
                sendAudioMessage(result);
            } else {
                Toast.makeText(MainActivity.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Resolving the file here, on the main thread before the background work, gives
            // doInBackground a non-null file and a size for the progress math.
            this.file = new File(this.filePath);
            this.fileSize = (int) this.file.length();
            super.onPreExecute();
        }
    }
}
