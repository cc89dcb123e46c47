/*
 * Shows the profile of the contact or room occupant named by the "jid" intent extra. onCreate
 * draws the cached avatar and, when the account's connection is authenticated, starts background
 * tasks that fill the name, address, birthday, organization, presence and resource fields. A plain
 * address gets a vCard task and a presence task. An address containing the conference domain gets
 * a vCard task and an occupant task that reads the room affiliation and role, and its add-friend
 * button is enabled only when the derived bare address is missing from the roster. While the
 * activity is resumed it listens for chat events, and event 77 plays a sparkle animation over the
 * text held in MessageHandler.tmezText.
 */
package com.selterio.android.MemberAdapter.profail;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.balysv.materialripple.MaterialRippleLayout;
import com.daasuu.library.FPSTextureView;
import com.github.ybq.android.spinkit.g.g;
import com.github.ybq.android.spinkit.h.m;
import com.github.ybq.android.spinkit.h.o;
import com.selterio.R;
import com.selterio.android.AppStorage;
import com.selterio.android.AvatarProvider;
import com.selterio.android.Chats.ChatEvent;
import com.selterio.android.notify.MessageHandler;
import com.selterio.android.model.ChatContact;
import com.selterio.android.mymenu.CircleTransform;
import com.selterio.android.nawrs.MelodyService;
import com.selterio.android.talk.ChatEventListener;
import com.selterio.android.talk.MeloDyTalkApp;
import com.selterio.android.talk.chat.ChatUtils;
import com.selterio.android.talk.ChatRegistry.ContactStore;
import com.selterio.android.vrvbnm.CustomTextView;
import com.selterio.android.vrvbnm.img;
import com.selterio.imageslider.FullScreenViewActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import config.ConferenceConfig;
import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.packet.MUCUser;
import other.melody.xmpp.packet.VCard;

/**
 * Implements ChatEventListener, so onChatEvent receives events only between onResume, which
 * registers it, and onPause, which unregisters it.
 */
public class PageProfailShow extends AppCompatActivity implements ChatEventListener {
    private MelodyService melodyService;
    /**
     * Public static, so it holds the view of the most recently created instance. It is filled with
     * resource names, one per line, or with the occupant's resource.
     */
    public static EditText resourceField;
    public static EditText emailField;
    /**
     * Carries presenceIndicator as its top compound drawable until a presence or vCard result
     * removes it.
     */
    public static TextView friendNumberView;
    private TextView statusTitleView;
    private TextView statusIconView;
    private TextView nameView;
    private TextView addressView;
    private TextView birthdayView;
    private TextView organizationView;
    private ImageView statusImageView;
    /**
     * Starts disabled. It is enabled only in the conference branch of onCreate when the occupant's
     * derived address has no roster entry. Every outcome of a click disables it again.
     */
    public static Button addFriendButton;
    private img photoView;
    /**
     * Bare address the add-friend click acts on. It is assigned in the conference branch of
     * onCreate, and the click handler does nothing while it is null.
     */
    public static String pendingJid;
    private m nameSpinner;
    private m addressSpinner;
    private m birthdaySpinner;
    private m organizationSpinner;
    /**
     * Replaced with a fresh VCard by each VCardLoadTask in the background, then read on the UI
     * thread once the load has finished.
     */
    private VCard vCard;
    /**
     * Read from the intent. The code calls length() and replace() on it without a null check, so
     * callers must always supply the extra.
     */
    private String jid;
    private b.d.a.a.a.b_2 notifier;
    /**
     * Copied from vCard after the load. It decides whether the cached avatar file is rewritten,
     * deleted or left alone.
     */
    private byte[] avatarBytes = null;
    private ProgressBar progressBar;
    public static o presenceIndicator;
    private ImageView onlineIconView;
    private RelativeLayout headerLayout;
    private static FPSTextureView sparkleView;
    public static CustomTextView messageView;
    /**
     * Set by the conference branch of onCreate and again by the click handler, which looks up the
     * roster at click time.
     */
    private RosterEntry rosterEntry = null;
    /**
     * Created once per activity and handed to sparkleView by every startSparkleAnimation run.
     */
    private com.daasuu.library.c_2 particleSystem = new com.daasuu.library.c_2();


    /* Called when the activity is first created. */
    @SuppressLint({"NewApi", "SetTextI18n"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        /*C O N N E C T I O N  S E R V I C E*/
        melodyService = MelodyService.getInstance();

        /*INIT VIEW*/
        headerLayout = (RelativeLayout) findViewById(R.id.lyt_usernamed);
        // Static field, reassigned on each onCreate and used by the sparkle animation and by the
        // background thread that animation starts.
        sparkleView = (FPSTextureView) findViewById(R.id.animation_texture_view);

        PreferenceManager.getDefaultSharedPreferences(this);

        progressBar = (ProgressBar) findViewById(R.id.progresso);

        /*SPINKIT ANIMATION*/
        g spinnerDrawable = new com.github.ybq.android.spinkit.h.d_2();
        progressBar.setIndeterminateDrawable(spinnerDrawable);
        spinnerDrawable.b(getResources().getColor(R.color.colorPrimary));

        // A missing "jid" extra gives null here, and the code below then throws on jid.length().
        Intent intent = getIntent();
        jid = intent.getStringExtra("jid");
        photoView = (img) this.findViewById(R.id.myphoto);
        friendNumberView = (TextView) findViewById(R.id.frindnumber);
        MaterialRippleLayout clickitem = (MaterialRippleLayout) this.findViewById(R.id.ssddf);
        resourceField = (EditText) this.findViewById(R.id.profile1_resurse_tv);
        emailField = (EditText) this.findViewById(R.id.profile1_email_tv);
        messageView = (CustomTextView) findViewById(R.id.altmez);
        statusImageView = (ImageView) findViewById(R.id.statusivonx);
        onlineIconView = (ImageView) findViewById(R.id.merc);
        addFriendButton = (Button) findViewById(R.id.addfrind);
        // Kept disabled until the roster check in the conference branch shows the occupant has not
        // been added yet.
        addFriendButton.setEnabled(false);

        // Given fixed 50x100 bounds and a white tint, then placed above friendNumberView.
        // PresenceLoadTask starts it; a presence result that reads as offline or the vCard result
        // removes it.
        presenceIndicator = new o();
        presenceIndicator.setBounds(0, 0, 50, 100);
        presenceIndicator.b(getResources().getColor(R.color.white));
        friendNumberView.setCompoundDrawables(null, presenceIndicator, null, null);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.in_top2);
        headerLayout.startAnimation(animation);

        // Without an authenticated connection, or with a jid of one character or less, no task
        // runs and only the cached or default avatar is shown.
        if (melodyService.hasAuthenticatedConnection() && jid.length() > 1) {

            // Plain contact branch. The ping message goes first, then the vCard and presence tasks
            // are queued, each updating its own views when it finishes.
            if (!jid.contains("@conference.chat.example")) {
                sendPingMessage();
                addFriendButton.setText(getString(R.string.frind));
                addFriendButton.setEnabled(false);
                try {
                    // execute() runs the task's onPreExecute right away on this thread, so the
                    // name and status views it looks up exist before the next task is started.
                    new VCardLoadTask().execute();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Started after VCardLoadTask because its result writes statusTitleView and
                    // statusIconView, which only VCardLoadTask.onPreExecute looks up.
                    new PresenceLoadTask().execute();
                } catch (final RuntimeException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                sendTestMessage();
                try {
                    rosterEntry = melodyService.getRoster(MelodyService.currentAccount).getEntry(StringUtils.parseResource(jid) + "@chat.example");
                    // No roster entry means the occupant can be added, so the derived address is
                    // kept in pendingJid for the click handler.
                    if (rosterEntry == null) {
                        addFriendButton.setVisibility(View.VISIBLE);
                        pendingJid = StringUtils.parseResource(jid) + "@chat.example";
                        addFriendButton.setEnabled(true);
                    } else {
                        addFriendButton.setText(getString(R.string.frind));
                        addFriendButton.setEnabled(false);
                    }
                } catch (NullPointerException e) {
                    // Any NullPointerException from the roster lookup is only logged, and the
                    // button stays disabled with its layout text.
                    e.printStackTrace();
                }
                if (jid.contains("@conference.chat.example") && StringUtils.parseResource(jid) != "") {
                    try {
                        // Same ordering rule as the plain branch: the vCard task runs first so the
                        // status views are looked up before ParticipantInfoTask posts to them.
                        new VCardLoadTask().execute();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The task ignores its parameters; the three nulls only satisfy the
                        // varargs signature.
                        new PageProfailShow.ParticipantInfoTask().execute(new String[]{null, null, null});
                    } catch (final RuntimeException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        final String filePath = AppStorage.avatarDir + "/" + jid.replace("/", "%");
        File imgFile = new File(filePath);
        if (imgFile.exists()) {
            try {
                // Skips the image request once the activity is finishing, so Picasso never targets
                // a view that is going away.
                if (!isFinishing()) {
                    RequestCreator request = Picasso.with(this).load(imgFile);
                    // Same 100x100 resize plus CircleTransform pipeline as the vCard result uses,
                    // so the cached and refreshed avatars look the same.
                    request.resize(100, 100);
                    request.transform(new CircleTransform());
                    request.into(photoView);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        } else {
            try {
                if (!isFinishing()) {
                    // With no cached file, the bundled default contact drawable goes through the
                    // same pipeline.
                    RequestCreator request = Picasso.with(this).load(R.drawable.avatar_contact);
                    request.resize(100, 100);
                    request.transform(new CircleTransform());
                    request.into(photoView);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }

        photoView.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {

                        // Passes the cache path whether or not the file exists. "position" is sent
                        // as the literal string "null".
                        Intent i = new Intent(PageProfailShow.this, FullScreenViewActivity.class);
                        i.putExtra("position", "null");
                        i.putExtra("image", filePath);
                        i.putExtra("jidrr", jid.replace("/", "%"));
                        startActivity(i);

                    }
                }
        );


        addFriendButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Needs a non-empty jid, an authenticated connection and a non-null
                        // pendingJid; otherwise the tap is ignored.
                        if (jid.length() > 0 && melodyService.hasAuthenticatedConnection()) {
                            String jidu = pendingJid;
                            if (jidu != null) {

                                // The roster and contact-store work runs as a Runnable posted
                                // through melodyService.
                                melodyService.postToUiThread(
                                        new Runnable() {
                                            public void run() {
                                                // The roster is checked again at click time, since
                                                // it may have changed since onCreate.
                                                rosterEntry = melodyService.getRoster(MelodyService.currentAccount).getEntry(jidu);
                                                if (rosterEntry == null) {
                                                    // Second guard: an address already in ContactStore,
                                                    // for example from an earlier tap on this screen,
                                                    // counts as previously added.
                                                    if (ContactStore.get(jidu) == null) {
                                                        // Requests the roster addition, using the bare
                                                        // address as both the address and the name argument.
                                                        melodyService.addRosterContact(MelodyService.currentAccount, jidu, jidu, "");
                                                        // Local placeholder entry with subscription "none"
                                                        // and the "new addition" status text. Putting it in
                                                        // ContactStore makes a later click take the
                                                        // already-added branch.
                                                        ChatContact contact = new ChatContact();
                                                        contact.jid = jidu;
                                                        contact.subscription = "none";
                                                        contact.name = jidu;
                                                        contact.presenceType = 6;
                                                        contact.statusMessage = getString(R.string.Newaddition);
                                                        ContactStore.put(contact);

                                                        Bundle data = new Bundle();
                                                        data.putString("jid", jidu);
                                                        // Broadcasts event type 2, "CONTACT_UPDATED", with
                                                        // the jid in the bundle so registered listeners can
                                                        // pick up the new entry.
                                                        ChatUtils.broadcastEvent(2, "CONTACT_UPDATED", data, null);

                                                        // The notice shows the request-sent text in dark
                                                        // gray. The two already-added branches below use the
                                                        // same call sequence with red and a different
                                                        // string.
                                                        notifier = b.d.a.a.a.b_2.a(PageProfailShow.this, new b.d.a.a.a.a_2(), 1);
                                                        notifier.a(getString(R.string.requestsent));

                                                        notifier.c(2000);
                                                        notifier.b(Color.DKGRAY);
                                                        notifier.d(1);
                                                        notifier.a(2);
                                                        notifier.k();
                                                        // All three outcomes disable the button, so each
                                                        // screen sends at most one request.
                                                        addFriendButton.setEnabled(false);
                                                    } else {

                                                        notifier = b.d.a.a.a.b_2.a(PageProfailShow.this, new b.d.a.a.a.a_2(), 1);
                                                        notifier.a(MeloDyTalkApp.loadString(R.string.Thepersonyouhavepreviouslyadded));
                                                        notifier.c(2000);
                                                        notifier.b(Color.RED);
                                                        notifier.d(1);
                                                        notifier.a(2);
                                                        notifier.k();
                                                        addFriendButton.setEnabled(false);
                                                    }
                                                } else {

                                                    notifier = b.d.a.a.a.b_2.a(PageProfailShow.this, new b.d.a.a.a.a_2(), 1);
                                                    notifier.a(MeloDyTalkApp.loadString(R.string.Thepersonyouhavepreviouslyadded));
                                                    notifier.c(2000);
                                                    notifier.b(Color.RED);
                                                    notifier.d(1);
                                                    notifier.a(2);
                                                    notifier.k();
                                                    addFriendButton.setEnabled(false);
                                                }
                                            }
                                        }
                                );
                            }
                        }
                    }
                }
        );

    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Loads the vCard for jid off the UI thread. On a load error onPostExecute gets 0 and an empty
     * VCard: it falls back to parts of the jid and keeps the cached avatar.
     */
    private class VCardLoadTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Runs on a worker thread. It returns 1 after a successful load and 0 on any exception,
         * and the result picks the avatar branch in onPostExecute.
         */
        protected Integer doInBackground(Integer... params) {

            vCard = new VCard();
            try {
                vCard.load(melodyService.getConnection(MelodyService.currentAccount), jid);

            } catch (Exception e) {
                return 0;
            }

            return 1;
        }


        protected void onPreExecute() {
            // These views are looked up here rather than in onCreate, so every task that uses them
            // relies on a VCardLoadTask having run its onPreExecute first.
            nameView = (TextView) findViewById(R.id.myname);
            addressView = (TextView) findViewById(R.id.addres);
            birthdayView = (TextView) findViewById(R.id.mylad);
            organizationView = (TextView) findViewById(R.id.frommy);
            statusTitleView = (TextView) findViewById(R.id.status_title);
            statusIconView = (TextView) findViewById(R.id.status_icon);
            // Four drawables, one per field, each with 50x100 bounds and a white tint. They are
            // set as bottom compound drawables and started so each field shows activity until the
            // result arrives.
            nameSpinner = new m();
            nameSpinner.setBounds(0, 0, 50, 100);
            nameSpinner.b(getResources().getColor(R.color.white));

            addressSpinner = new m();
            addressSpinner.setBounds(0, 0, 50, 100);
            addressSpinner.b(getResources().getColor(R.color.white));

            birthdaySpinner = new m();
            birthdaySpinner.setBounds(0, 0, 50, 100);
            birthdaySpinner.b(getResources().getColor(R.color.white));
            organizationSpinner = new m();
            organizationSpinner.setBounds(0, 0, 50, 100);
            organizationSpinner.b(getResources().getColor(R.color.white));
            nameView.setCompoundDrawables(null, null, null, nameSpinner);
            addressView.setCompoundDrawables(null, null, null, addressSpinner);
            birthdayView.setCompoundDrawables(null, null, null, birthdaySpinner);
            organizationView.setCompoundDrawables(null, null, null, organizationSpinner);

            nameSpinner.start();
            addressSpinner.start();
            birthdaySpinner.start();
            organizationSpinner.start();

            // Stays visible until the delayed runnable in onPostExecute hides it.
            progressBar.setVisibility(View.VISIBLE);
        }


        protected void onPostExecute(final Integer result) {
            // The Handler is created on the UI thread here, so the runnable applies the results
            // there 1200 ms after the load completes.
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    progressBar.setVisibility(View.GONE);
                    nameSpinner.stop();
                    addressSpinner.stop();
                    birthdaySpinner.stop();
                    organizationSpinner.stop();
                    nameView.setCompoundDrawables(null, null, null, null);
                    addressView.setCompoundDrawables(null, null, null, null);
                    birthdayView.setCompoundDrawables(null, null, null, null);
                    organizationView.setCompoundDrawables(null, null, null, null);
                    // Also removes presenceIndicator from friendNumberView, whatever the presence
                    // task reported.
                    friendNumberView.setCompoundDrawables(null, null, null, null);

                    // Read only after doInBackground has finished, so the vCard it sees is fully
                    // loaded or empty.
                    avatarBytes = vCard.getAvatar();

                    try {
                        // The NullPointerException catch shows the "try again later" toast when
                        // posting fails.
                        melodyService.postToUiThread(
                                new Runnable() {
                                    public void run() {

                                        // Three cases: avatar bytes rewrite the cache file; no
                                        // avatar after a successful load deletes it and shows the
                                        // default; no avatar after a failed load leaves the cache
                                        // and the current image as they are.
                                        if (avatarBytes != null) {

                                            // Same key rule as onCreate: "%" replaces "/", so both
                                            // code paths use one file per full jid.
                                            final String fileName = jid.replaceAll("/", "%");

                                            File folder = new File(AppStorage.avatarDir);
                                            File f = new File(AppStorage.avatarDir + "/" + fileName);
                                            // Any cached avatar is deleted before the new bytes
                                            // are written. If opening or writing fails, the file
                                            // is closed and removed, and the finally block still
                                            // runs and loads the file only when it exists.
                                            if (f.exists()) {

                                                f.delete();

                                            }
                                            // Creates the avatar directory before opening the
                                            // stream, so the very first avatar can be written.
                                            if (!folder.exists()) {

                                                folder.mkdirs();
                                            }
                                            FileOutputStream fos = null;
                                            try {

                                                fos = new FileOutputStream(AppStorage.avatarDir + "/" + fileName);

                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                fos.write(avatarBytes);
                                                fos.close();
                                            } catch (NullPointerException | IOException e) {
                                                e.printStackTrace();
                                                try {
                                                    fos.close();
                                                } catch (NullPointerException | IOException closing) {
                                                }
                                                f.delete();

                                            } finally {
                                                // Invalidates Picasso's cache entry for this file,
                                                // so the fresh bytes are shown instead of the bitmap
                                                // cached under the same path.
                                                Picasso.with(PageProfailShow.this).invalidate(f);
                                                if (f.exists()) {

                                                    try {
                                                        if (!isFinishing()) {
                                                            RequestCreator request = Picasso.with(PageProfailShow.this).load(f);
                                                            request.resize(100, 100);
                                                            request.transform(new CircleTransform());
                                                            request.into(photoView);
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            }


                                        } else if (result == 1) {
                                            // When the loaded vCard has no avatar, the cached file
                                            // is removed so later visits show the default drawable
                                            // too.
                                            final String fileName = jid.replaceAll("/", "%");
                                            File f = new File(AppStorage.avatarDir + "/" + fileName);
                                            if (f.exists()) {

                                                f.delete();
                                            }
                                            try {
                                                if (!isFinishing()) {
                                                    RequestCreator request = Picasso.with(PageProfailShow.this).load(R.drawable.avatar_contact);
                                                    request.resize(100, 100);
                                                    request.transform(new CircleTransform());
                                                    request.into(photoView);

                                                }
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }


                                        }

                                        if (vCard.getNickName() != null) {
                                            nameView.setText(vCard.getNickName());
                                        } else {
                                            if (StringUtils.parseServer(jid).contains("conference")) {

                                                nameView.setText(StringUtils.parseResource(jid));
                                            } else {
                                                nameView.setText(StringUtils.parseName(jid));
                                            }
                                        }

                                        // Address, birthday and organization each keep their
                                        // layout text when the vCard has no value.
                                        if (vCard.getAddressHomex() != null) {

                                            addressView.setText(vCard.getAddressHomex());

                                        }

                                        // BDAY is shown as the raw field text, with no date
                                        // formatting.
                                        if (vCard.getField("BDAY") != null) {

                                            birthdayView.setText(vCard.getField("BDAY"));
                                        }
                                        if (vCard.getOrganization() != null) {
                                            organizationView.setText(vCard.getOrganization());
                                        }
                                    }
                                }
                        );

                    } catch (NullPointerException e) {
                        // Shown when posting the UI update throws a NullPointerException.
                        Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }, 1200);

        }
    }


    public void onPause() {
        super.onPause();
        // Stops events from reaching a paused screen; onResume registers the listener again.
        ChatUtils.unregisterListener(this);
        // Clears any pending text, so a message that arrived before the pause is not shown after
        // the screen resumes.
        MessageHandler.tmezText = "";

    }

    /**
     * Registered here, so again after each onPause unregisters it.
     */
    public void onResume() {
        super.onResume();
        ChatUtils.registerListener(this, 1500);
    }


    /**
     * Background presence read for a plain contact. It collects the status text, the presence
     * stanza and the available resources, then fills the status and resource views on the UI
     * thread.
     */
    private class PresenceLoadTask extends AsyncTask<String, Void, Void> {
        private Presence presence;
        private String resourceText;
        private RosterEntry rosterEntry = null;
        private String statusText;
        private AvatarProvider presenceFormatter;

        protected Void doInBackground(String... params) {

            melodyService.getCapsNode(MelodyService.currentAccount, jid);
            this.statusText = melodyService.getStatusText(MelodyService.currentAccount, jid);
            // A missing status becomes a single space, so statusTitleView shows a blank instead of
            // keeping its layout text.
            if (statusText == null) {
                this.statusText = " ";
            }

            this.presenceFormatter = melodyService.getAvatars();
            // May be null; presenceText and the offline check below map that case to the offline
            // text.
            this.presence = melodyService.getPresence(MelodyService.currentAccount, jid);
            // Only available presences add their resource, each followed by a newline. Sessions
            // "alice@x/phone" and "alice@x/laptop" give "phone\nlaptop\n".
            Iterator presences = PageProfailShow.this.melodyService.getRoster(MelodyService.currentAccount).getPresences(jid);
            resourceText = "";
            if (presences != null) {
                Presence resourcePresence = null;
                while (presences.hasNext()) {
                    resourcePresence = (Presence) presences.next();

                    if (resourcePresence.isAvailable()) {
                        resourceText += StringUtils.parseResource(resourcePresence.getFrom());
                        resourceText += "\n";
                    }
                }
            }
            try {
                this.rosterEntry = PageProfailShow.this.melodyService.getRoster(MelodyService.currentAccount).getEntry(PageProfailShow.this.jid);
            } catch (final RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.rosterEntry != null)
                this.rosterEntry.getType().name();
            else
                getString(R.string.Youarenotadded);
            return null;
        }

        protected void onPreExecute() {

            // Started before the background work. onPostExecute stops it only when the presence
            // reads as offline; otherwise the vCard result removes it from the view.
            presenceIndicator.start();
        }


        protected void onPostExecute(Void result) {
            try {
                melodyService.postToUiThread(
                        new Runnable() {
                            public void run() {

                                // Relies on statusTitleView and statusIconView having been looked
                                // up by VCardLoadTask.onPreExecute.
                                statusTitleView.setText(statusText);
                                statusImageView.setImageBitmap(presenceFormatter.getStatusIcon(presence));
                                statusIconView.setText(presenceText(presence));
                                resourceField.setVisibility(View.VISIBLE);
                                emailField.setVisibility(View.VISIBLE);
                                resourceField.setText(resourceText);
                                emailField.setText(StringUtils.parseBareAddress(jid));
                                // Detects offline by matching the localized offline text, which
                                // presenceText returns for null, unavailable and any other
                                // non-available, non-error type.
                                if (presenceText(presence).contains(getString(R.string.ofline))) {
                                    presenceIndicator.stop();
                                    friendNumberView.setCompoundDrawables(null, null, null, null);
                                }
                            }
                        }
                );

            } catch (NullPointerException e) {
                Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }


    }


    /**
     * Maps a presence to display text. Null, and any type other than available or error, give the
     * offline text; error gives "no information".
     */
    private String presenceText(Presence presence) {
        if (presence != null) {

            Presence.Type type = presence.getType();
            Presence.Mode mode;

            if (type == Presence.Type.available) {

                // Within available: away, xa and dnd have their own texts, chat reads as
                // "Available", and any other mode, including null, reads as "online".
                mode = presence.getMode();
                //Check for away status.
                if (mode == Presence.Mode.away) {
                    return getString(R.string.away);
                } else if (mode == Presence.Mode.xa) {
                    return getString(R.string.not_available);
                } else if (mode == Presence.Mode.dnd) {
                    return getString(R.string.do_not_disturb);
                } else if (mode == Presence.Mode.chat) {
                    return getString(R.string.Available);
                } else {
                    return getString(R.string.online);
                }
            } else if (type == Presence.Type.error) {
                return getString(R.string.Noinformationavailable);
            } else {
                return getString(R.string.ofline);
            }
        } else {

            return getString(R.string.ofline);
        }
    }

    /**
     * Background read for a room occupant. It takes the presence, status text and the MUC user
     * extension, builds an " affiliation/role" suffix, and uses the occupant's real jid when the
     * room reveals one.
     */
    private class ParticipantInfoTask extends AsyncTask<String, Void, Void> {
        private String statusText;
        private Presence presence;
        private AvatarProvider presenceFormatter;
        /**
         * Defaults to the occupant's room jid and is only replaced when the extension carries a
         * usable item jid.
         */
        private String participantJid = jid;
        private String discoItem = "";

        protected Void doInBackground(String... params) {

            this.presenceFormatter = melodyService.getAvatars();
            Iterator presences = melodyService.getRoster(MelodyService.currentAccount).getPresences(jid);
            RosterEntry rosterEntry = null;

            try {
                rosterEntry = melodyService.getRoster(MelodyService.currentAccount).getEntry(jid);

            } catch (final NullPointerException e) {
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            }
            String shortName = StringUtils.parseName(jid);
            String domain = StringUtils.parseServer(jid);
            String roomJID = shortName + "@" + domain;
            presence = melodyService.getPresence(MelodyService.currentAccount, jid);
            statusText = melodyService.getStatusText(MelodyService.currentAccount, jid);
            // The muc#user "x" extension holds the occupant's affiliation, role and, in some
            // rooms, real jid.
            MUCUser mucUser = (MUCUser) melodyService.getPresence(MelodyService.currentAccount, jid).getExtension("x", "http://jabber.org/protocol/muc#user");

            String participantRole = "";
            String participantAffiliation = "";
            if (mucUser != null) {
                MUCUser.Item item = mucUser.getItem();
                String affiliation = item.getAffiliation();


                // Affiliations owner, admin, member and none map to localized labels, with none
                // shown as participant. Any other value leaves the label empty.
                if (affiliation.equals("owner")) {
                    participantAffiliation = getString(R.string.owner);

                }
                if (affiliation.equals("admin")) {
                    participantAffiliation = getString(R.string.admin);

                }
                if (affiliation.equals("member")) {
                    participantAffiliation = getString(R.string.member);

                }
                if (affiliation.equals("none")) {
                    participantAffiliation = getString(R.string.participant);

                }


                String role = item.getRole();


                // Roles participant, moderator and visitor map to localized labels; any other
                // value leaves the role empty.
                if (role.equals("participant")) {

                    participantRole = getString(R.string.participant);

                }
                if (role.equals("moderator")) {

                    participantRole = getString(R.string.moderator);

                }
                if (role.equals("visitor")) {

                    participantRole = getString(R.string.visitor);
                }
                if (item != null && affiliation != null && role != null) {
                    // For affiliation "admin" and role "moderator" the suffix is " " + admin label
                    // + "/" + moderator label. An unknown value leaves its side empty, as in " /"
                    // + moderator label.
                    discoItem = " " + participantAffiliation + "/" + participantRole;
                }


                String j = item.getJid();

                // The item jid is used only when it is longer than 3 characters; otherwise the
                // occupant's room jid stands in, as it does when the extension is missing.
                if (j != null && j.length() > 3) {
                    participantJid = j;
                } else {
                    participantJid = jid;
                }


            }


            return null;
        }


        protected void onPreExecute() {
        }

        protected void onPostExecute(Void result) {

            try {
                // onPostExecute already runs on the UI thread, so runOnUiThread executes the
                // Runnable at once.
                runOnUiThread(
                        new Runnable() {
                            public void run() {


                                // The resource and email fields change only when participantJid is
                                // a real user address. While it is still the room jid they are
                                // left untouched.
                                if (!StringUtils.parseServer(participantJid).contains("conference")) {

                                    resourceField.setVisibility(View.VISIBLE);
                                    emailField.setVisibility(View.VISIBLE);
                                    resourceField.setText(StringUtils.parseResource(participantJid));
                                    emailField.setText(StringUtils.parseBareAddress(participantJid));
                                }

                                statusTitleView.setText(statusText);

                                statusImageView.setImageBitmap(presenceFormatter.getStatusIcon(presence));
                                // The occupant's affiliation and role suffix follows the presence
                                // text, for example the online text then " admin label/moderator
                                // label".
                                statusIconView.setText(presenceText(presence) + discoItem);
                            }
                        });

            } catch (NullPointerException e) {
                Toast.makeText(PageProfailShow.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onChatEvent(int type, String xmppAddress, Bundle data, ChatEvent event) {


        // Event 77 starts the sparkle animation on Jelly Bean or later; 57 and every other type
        // are ignored.
        switch (type) {

            case 77: {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startSparkleAnimation();
                }
                break;
            }
            case 57: {

                break;
            }

        }
    }


    /**
     * Sent only when the peer's caps node contains the given URI. The body "tmez" goes to
     * ConferenceConfig.botJid, with the local part of jid as subject ("alice@host/res" gives
     * "alice").
     */
    private void sendPingMessage() {
        String node = melodyService.getCapsNode(MelodyService.currentAccount, jid);
        if (node != null && node.toLowerCase().contains("http://im-server.example/capsnew")) {
            // Splitting on "@" takes the local part as the subject. A jid without "@" yields the
            // whole jid.
            final String[] split = jid
                    .split("\\@");
            final XMPPConnection conn = melodyService.getConnection(MelodyService.currentAccount);
            final Message message = new Message(ConferenceConfig.botJid,
                    Message.Type.chat);
            if (conn != null) {

                message.setBody("tmez");
                message.setSubject(split[0]);
                // The packet goes out only when the connection has a logged-in user.
                if (conn != null && conn.getUser() != null) {
                    conn.sendPacket(message);
                }
            }
        }
    }


    private void sendTestMessage() {
        String node = melodyService.getCapsNode(MelodyService.currentAccount, jid);
        if (node != null && node.toLowerCase().contains("http://im-server.example/capsnew")) {

            final XMPPConnection conn = melodyService.getConnection(MelodyService.currentAccount);
            final Message message = new Message(jid,
                    Message.Type.chat);
            if (conn != null) {

                message.setBody("test");
                message.setSubject(StringUtils.parseResource(jid));
                if (conn != null && conn.getUser() != null) {
                    conn.sendPacket(message);
                }
            }
        }
    }

    /**
     * Null or empty text does nothing. Before Honeycomb the old text clipboard is used; later
     * versions set a plain-text clip labelled "Your OTP". Either way a bottom-right toast reads
     * the "Copied" text followed by message.
     */
    public void copyToClipboard(String text, final String message) {
        if (text != null && text.length() >= 1) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = ClipData.newPlainText("Your OTP", text);
                clipboard.setPrimaryClip(clip);
            }

            Toast toast = Toast.
                    makeText(getApplicationContext(), getString(R.string.Copied) + " " + message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 50, 50);
            toast.show();
        }
    }

    /**
     * Only the copystatus view id is handled; it copies the current status line under the "status
     * text" label.
     */
    public void actionClick(View view) {
        int id = view.getId();
        if (id == R.id.copystatus) {
            copyToClipboard(statusTitleView.getText().toString(),
                    getString(R.string.Status_text));

        }
    }


    /**
     * Acts only while messageView exists and the pending text is longer than two characters. The
     * text is cleared once it is shown, so each message plays at most once.
     */
    public void startSparkleAnimation() {

        if (messageView != null && MessageHandler.tmezText.length() > 2) {

            melodyService.postToUiThread(
                    new Runnable() {
                        public void run() {
                            String descriptionText = MessageHandler.tmezText;
                            // Text containing "Marchint" also makes onlineIconView visible.
                            if (descriptionText.contains("Marchint")) {
                                onlineIconView.setVisibility(View.VISIBLE);
                            }
                            messageView.setText(descriptionText);
                            MessageHandler.tmezText = "";
                            // Fades from 0.2 to full opacity over one second and repeats
                            // indefinitely, keeping the final state.
                            Animation animation = new AlphaAnimation(0.2f, 1.0f);
                            animation.setDuration(1000);
                            animation.setRepeatCount(Animation.INFINITE);
                            animation.setFillAfter(true);
                            messageView.startAnimation(animation);
                            sparkleView.a(particleSystem);
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spritesheet_sparkle);
                            final int COLS = 13;
                            final int ROWS = 13;
                            float screenWidth = com.daasuu.library.l.a_2.c(PageProfailShow.this);
                            float screenHeight = com.daasuu.library.l.a_2.b(PageProfailShow.this) - com.daasuu.library.l.a_2.a(PageProfailShow.this);
                            // Cell size for the sprite grid. The loops use <=, so with a width
                            // value of 1080 and a cell size of 180 w runs from 0 to 6, giving
                            // seven columns with the last starting at the edge.
                            final int PARTICLE_SIZE = (int) com.daasuu.library.l.b_2.a(60f, PageProfailShow.this);
                            // Fill the screen with a grid of sparkle sprites
                            for (int w = 0; w <= (int) (screenWidth / PARTICLE_SIZE); w++) {
                                for (int h = 0; h <= (int) (screenHeight / PARTICLE_SIZE); h++) {
                                    final com.daasuu.library.i.c_2
                                            drawable
                                            = new com.daasuu.library.i.c_2(bitmap, bitmap.getWidth() / COLS, bitmap.getHeight(), COLS, ROWS);
                                    drawable.a(true);
                                    // Math.random() lies in [0,1), so 1 + random * 3 truncates to
                                    // 1, 2 or 3.
                                    drawable.a((int) (1 + (Math.random() * 3)));
                                    com.daasuu.library.e_2 colorParticleGenerator = new com.daasuu.library.e_2();

                                    com.daasuu.library.g.b_2.b_3 spriteOptions = colorParticleGenerator.b(drawable).b();
                                    // Places each sprite at its cell's top-left corner, cell size
                                    // times the column and row index.
                                    spriteOptions.a(PARTICLE_SIZE * w, PARTICLE_SIZE * h);
                                    spriteOptions.a();
                                    particleSystem.a(colorParticleGenerator
                                    );
                                }
                            }
                            sparkleView.b();
                            // A plain thread waits four seconds and then makes the two closing
                            // calls. An interrupt only logs, and the calls still run.
                            new Thread() {
                                public void run() {

                                    try {
                                        Thread.sleep(4000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    sparkleView.a();
                                    particleSystem.b();

                                }
                            }.start();

                        }
                    }
            );

        }
    }


}
