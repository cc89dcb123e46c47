/*
 * Screen where the user spends points and starts purchases: it shows the point balance, the count
 * of sent messages and the saved message color, and it sends chat or presence packets to
 * ConferenceConfig.botJid over the current account's XMPP connection. Point buttons go through
 * buyClick to checkCreditAndBook, which either sends a booking message or opens a low-credit
 * dialog. The activity implements c_3 and passes itself as the listener when onCreate builds the
 * c_2 instance; its d, c and a overrides re-enable the purchase button and react to product ids.
 * That instance also gets first claim on onActivityResult.
 */
package com.selterio.android.nawrs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import b.c.a.a.a.i;
import config.ConferenceConfig;

import com.selterio.R;
import com.selterio.android.Chats.ActivityChatDetails;
import com.selterio.android.notify.MessageHandler;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.xmpp.packet.Version;

public class service extends AppCompatActivity
        implements b.c.a.a.a.c_2.c_3 {

    /**
     * Static and assigned in onCreate, so onResume can read the saved color from it and onCreate
     * can read the message count.
     */
    private static SharedPreferences preferences;

    /**
     * Taken from MelodyService.getInstance() in onCreate; every send path asks it for the
     * connection of MelodyService.currentAccount.
     */
    private MelodyService melodyService;

    private android.widget.Button buy50000Button;
    private android.widget.Button buy70000Button;
    private android.widget.Button buy100000Button;

    private android.widget.Button buy30000Button;
    private android.widget.Button removeAdsButton;
    private android.widget.Button colorChangeButton;
    private android.widget.Button purchaseCreditsButton;
    private android.widget.ImageView colorIdImage;

    /**
     * Static so updatePointsDisplay can refresh the balance without a reference to this activity;
     * it still points at this screen's view after the screen is gone.
     */
    public static TextView creditsText;
    public static TextView messageText;
    /**
     * Created in onCreate with this activity as both context and listener, and released in
     * onDestroy.
     */
    b.c.a.a.a.c_2 billingHelper;


    private void showToast(String message) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * Booking is a chat message whose subject carries the amount as text, so 50000 goes out as the
     * subject "50000".
     */
    private void sendBooking(int mount) {

        XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);

        Message bill = new Message(ConferenceConfig.botJid, Message.Type.chat);


        // With no connection nothing is sent and no toast appears; with a connection the toast
        // always appears, either the failure text or the success text.
        if (connection != null) {

            bill.setBody("settmyz");
            bill.setSubject(mount + "");
            String toastMsg = getString(R.string.Tryagainlater);

            //check if connection is authenticated and send the message
            if (connection != null && connection.getUser() != null) {
                connection.sendPacket(bill);

                toastMsg = mount + getString(R.string.Excellencehasbeensuccessfullybooked);
            }

            showToast(toastMsg);
        }
    }


    /**
     * Compares the requested amount with MessageHandler.funds read as an int: with funds of 60000,
     * a request for 50000 is sent and a request for 70000 opens the low-credit dialog instead.
     */
    private void checkCreditAndBook(int mount) {
        int available_credit = Integer.valueOf(MessageHandler.funds);


        if (available_credit >= mount) {

            sendBooking(mount);

        } else {
            // The second setPositiveButton and setNegativeButton calls replace the first ones, so
            // each button ends up with an empty listener and only closes the dialog.
            new android.app.AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_send_cancel_dnd)
                    .setTitle(getString(R.string.Lowcredit))
                    .setMessage(getString(R.string.reditpointsPleasebuypointstocontinue))
                    .setPositiveButton(getString(R.string.Buypoints), null)
                    .setNegativeButton(getString(R.string.cancel_a), null)
                    .setPositiveButton(getString(R.string.Buypoints), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            // Do nothing.
                        }
                    }).setNegativeButton(getString(R.string.cancel_a), new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int which) {
                    // Do nothing.
                }
            }).show();
        }
    }

    /**
     * Same send path as sendBooking but with no subject and no toast, so it runs silently from
     * onResume and after some purchases.
     */
    private void sendStatusRequest() {


        XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);

        Message bill = new Message(ConferenceConfig.botJid, Message.Type.chat);


        if (connection != null) {

            bill.setBody("nkats");

            //check if connection is authenticated and send the message
            if (connection != null && connection.getUser() != null) {
                connection.sendPacket(bill);
            }
        }
    }

    /**
     * The null check lets callers outside this class call it before onCreate has set creditsText.
     */
    public static void updatePointsDisplay() {
        if (creditsText != null)
            creditsText.setText(MessageHandler.funds + " Points");
    }

    /**
     * Listener callback: its only effect is to enable the purchase button again.
     */
    @Override
    public void d() {

        purchaseCreditsButton.setEnabled(true);
    }

    /**
     * Matches by substring, and the first branch that matches wins. The first id sends an
     * available presence and returns, so it skips sendStatusRequest; the other two send their
     * presence and then fall through to sendStatusRequest. Any other id returns at once and leaves
     * the button as it was.
     */
    @Override
    public void a(String productId, i details) {

        if (productId.contains("nawrs12789nawrs")) {
            purchaseCreditsButton.setEnabled(true);
            // Builds a GET Version IQ whose packet id is the current time in milliseconds plus a
            // fixed suffix, then registers a collector on the connection for that id; the IQ
            // itself is never sent here.
            Version version = new Version();
            version.setPacketID(System.currentTimeMillis() + "nkatsaddnew");
            version.setType(IQ.Type.GET);
            version.setTo("nkatsaddnew");
// Create a packet filter to listen for a version result.
            PacketIDFilter filter = new PacketIDFilter(version.getPacketID());

// Listen for a version result.
            melodyService.getConnection(MelodyService.currentAccount).createPacketCollector(filter);
            sendAvailablePresence();
            return;
        } else if (productId.contains("nawrs222nawrs")) {
            purchaseCreditsButton.setEnabled(true);
            Version version = new Version();
            version.setPacketID(System.currentTimeMillis() + "nkatsaddnew");
            version.setType(IQ.Type.GET);
            version.setTo("nkatsaddnew");
// Create a packet filter to listen for a version result.
            PacketIDFilter filter = new PacketIDFilter(version.getPacketID());

// Listen for a version result.
            melodyService.getConnection(MelodyService.currentAccount).createPacketCollector(filter);
            melodyService.sendOnlinePresence();
        } else if (productId.contains("nawrs3333nawrs")) {
            purchaseCreditsButton.setEnabled(true);
            Version version = new Version();
            version.setPacketID(System.currentTimeMillis() + "nkatsaddnew");
            version.setType(IQ.Type.GET);
            version.setTo("nkatsaddnew");
// Create a packet filter to listen for a version result.
            PacketIDFilter filter = new PacketIDFilter(version.getPacketID());

// Listen for a version result.
            melodyService.getConnection(MelodyService.currentAccount).createPacketCollector(filter);
            melodyService.sendChatPresence();
        } else {
            return;
        }


        sendStatusRequest();

    }

    /**
     * Re-enables purchase and calls b on the helper once for each of the three product ids that
     * the a callback recognises.
     */
    @Override
    public void c() {
        purchaseCreditsButton.setEnabled(true);
        billingHelper.b("nawrs12789nawrs");
        billingHelper.b("nawrs222nawrs");
        billingHelper.b("nawrs3333nawrs");
    }

    /**
     * On any error code the only reaction is to make the purchase button usable again.
     */
    @Override
    public void a(int errorCode, Throwable error) {
        purchaseCreditsButton.setEnabled(true);
    }


    /**
     * One click handler serves every button; each if compares view identity on its own, so a view
     * matching none of the buttons does nothing.
     */
    public void buyClick(android.view.View v) {
        if (v == this.purchaseCreditsButton) {


            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            android.view.LayoutInflater inflater = getLayoutInflater();
            android.view.View vv = inflater.inflate(R.layout.tmyz_deal,
                    (android.view.ViewGroup) findViewById(R.id.set_affiliate_dialog));

            builder.setView(vv);
            android.widget.TextView jankel = (android.widget.TextView) vv.findViewById(R.id.jankel);
            android.widget.TextView ward = (android.widget.TextView) vv.findViewById(R.id.ward);
            android.widget.TextView yazn = (android.widget.TextView) vv.findViewById(R.id.yazn);
            android.widget.Button close = (android.widget.Button) vv.findViewById(R.id.close_button);
            final android.app.AlertDialog popup = builder.create();
            // The animation style has to be set on the created dialog's window before show() for
            // the open animation to apply.
            popup.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            yazn.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View view) {
                    // All three links in this dialog open the same support chat and then close
                    // this screen, and only when the connection is authenticated; otherwise the
                    // tap does nothing.
                    if (melodyService.hasAuthenticatedConnection()) {
                        melodyService.postToUiThread(new Runnable() {
                            public void run() {
                                Intent chatIntent = new Intent(service.this, ActivityChatDetails.class);
                                chatIntent.putExtra("jid", "support@chatservice.example");
                                startActivity(chatIntent);
                                finish();
                            }
                        });
                    }
                }
            });
            ward.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View view) {
                    if (melodyService.hasAuthenticatedConnection()) {
                        melodyService.postToUiThread(new Runnable() {
                            public void run() {
                                Intent chatIntent = new Intent(service.this, ActivityChatDetails.class);
                                chatIntent.putExtra("jid", "support@chatservice.example");
                                startActivity(chatIntent);
                                finish();
                            }
                        });
                    }
                }
            });

            jankel.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View view) {
                    if (melodyService.hasAuthenticatedConnection()) {
                        melodyService.postToUiThread(new Runnable() {
                            public void run() {
                                Intent chatIntent = new Intent(service.this, ActivityChatDetails.class);
                                chatIntent.putExtra("jid", "support@chatservice.example");
                                startActivity(chatIntent);
                                finish();
                            }
                        });
                    }
                }
            });

            close.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View view) {
                    popup.cancel();
                }
            });
            popup.show();
        }
        if (v == this.colorChangeButton)

        {
            Intent i = new Intent(this, GoogleAdscolor.class);
            // Request code 11 sends the color screen's result back through onActivityResult, which
            // offers it to the helper first.
            startActivityForResult(i, 11);
        }

        if (v == this.removeAdsButton) {

            // The same product id is first passed to a on its own and then to a together with this
            // activity.
            billingHelper.a("remove_ad_migchat");
            billingHelper.a(this, "remove_ad_migchat");

        }

        if (v == this.buy100000Button)

        {
            checkCreditAndBook(100000);
        }


        if (v == this.buy70000Button)

        {
            checkCreditAndBook(70000);
        }

        if (v == this.buy50000Button)

        {
            checkCreditAndBook(50000);
        }


        if (v == this.buy30000Button)

        {
            checkCreditAndBook(30000);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // The helper sees every result first; only when it returns false does the normal activity
        // handling run.
        if (!billingHelper.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        melodyService = MelodyService.getInstance();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The layout has to be set before any findViewById, or every lookup below returns null.
        setContentView(R.layout.activity_credits);
        this.purchaseCreditsButton = (android.widget.Button) findViewById(R.id.purchase_credits_button);
        this.colorChangeButton = (android.widget.Button) findViewById(R.id.color_id_change_button);
        this.removeAdsButton = (android.widget.Button) findViewById(R.id.remove_ads_button);

        this.buy100000Button = (android.widget.Button) findViewById(R.id.mlky);
        this.buy70000Button = (android.widget.Button) findViewById(R.id.zhby);
        this.buy50000Button = (android.widget.Button) findViewById(R.id.krstaly);
        this.buy30000Button = (android.widget.Button) findViewById(R.id.fdy);


        creditsText = (android.widget.TextView) findViewById(R.id.credits_value_tv);
        messageText = (android.widget.TextView) findViewById(R.id.message);
        colorIdImage = (android.widget.ImageView) findViewById(R.id.color_id_image);

        creditsText.setText(MessageHandler.funds + " Points");

        String googlePlayKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY"; // Google Play license key
        // The helper needs the key and this listener at construction, and c() is called right
        // after.
        billingHelper = new b.c.a.a.a.c_2(this, googlePlayKey, this);

        billingHelper.c();
        // The sent-message count defaults to 0 when the key has never been written.
        int totalMessages = preferences.getInt("svd_posqzsd", 0);

        messageText.setText(getString(R.string.Numberofmessagesyouhavesent) + totalMessages);

        android.view.animation.AnimationUtils.loadAnimation(this, R.anim.zoominx);
    }

    @Override
    public void onDestroy() {
        // Null check covers the case where onCreate ended before the helper was assigned.
        if (billingHelper != null) billingHelper.f();

        super.onDestroy();
    }


    /**
     * Sent only on an authenticated connection. Mode.valueOf resolves the enum constant by name
     * and throws IllegalArgumentException if no constant has that name.
     */
    public void sendAvailablePresence() {
        XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
        if (connection != null && connection.getUser() != null) {
            Presence presence = new Presence(Presence.Type.available);
            presence.setMode(Presence.Mode.valueOf("available"));
            presence.setStatus("dnd");
            presence.setTo(ConferenceConfig.botJid);
            presence.setxmls("away");
            connection.sendPacket(presence);
        }
    }


    @Override
    public void onBackPressed() {
        // Enables the purchase button again before the normal back handling closes the screen.
        purchaseCreditsButton.setEnabled(true);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh status request goes out every time the screen returns to the foreground, not
        // only on first start.
        sendStatusRequest();
        // Show the saved message color
        String colors = preferences.getString(("msgcolornew"),
                "@");
        // "@" is the default for a missing key, so no saved choice shows black.
        if (colors.contains("@")) {
            this.colorIdImage.setBackgroundResource(R.color.black);

        } else {
            // The checks are independent and run in order, so a value holding more than one word
            // keeps the last match: "bluegreen" ends up with the green resource.
            if (colors.contains("blue")) {
                this.colorIdImage.setBackgroundResource(R.color.blue3);
            }

            if (colors.contains("green")) {
                this.colorIdImage.setBackgroundResource(R.color.button_green);
            }


            if (colors.contains("red")) {
                this.colorIdImage.setBackgroundResource(R.color.button_red);
            }

            if (colors.contains("orang")) {
                this.colorIdImage.setBackgroundResource(R.color.blue);
            }

            if (colors.contains("gray")) {
                this.colorIdImage.setBackgroundResource(R.color.grey_hard);
            }

            if (colors.contains("zhr")) {
                this.colorIdImage.setBackgroundResource(R.color.blue2);
            }
        }


    }
}
