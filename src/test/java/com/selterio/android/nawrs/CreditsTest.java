/*
 * Robolectric tests for the credits screen (the activity class service), opened from the main menu
 * while a "bot" peer is online. Opening the screen sends "nkats" to the bot. A bot reply starting
 * with "your funds" sets the points text, and later steps depend on that amount. The tests cover
 * the sent-message count read from preferences, colour choice through GoogleAdscolor, booking with
 * enough or too few points, purchase options that open the support chat, and the a(...) callback
 * that sends presences.
 */
package com.selterio.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toolbar;

import com.selterio.R;
import com.selterio.android.AppTestBase;
import com.selterio.android.Chats.ActivityChatDetails;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.Presence;

public class CreditsTest extends AppTestBase {
    /**
     * Shared by the helpers: bot answers as the credits service, toBot queues what alice sends it,
     * and controller drives pause and resume of the open screen.
     */
    private XMPPConnection bot;
    private PacketCollector toBot;
    private ActivityController<service> controller;

    // The bot online; the credits screen opened from the main menu.
    private service openCredits() throws Exception {
        bot = peer("bot");
        // A null filter queues every packet the bot receives, presences included, which the
        // billing test relies on.
        toBot = bot.createPacketCollector(null);
        signIn("alice");
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mtgr));
        controller = Robolectric.buildActivity(service.class, shadowOf(main).getNextStartedActivity()).setup();
        // Consumes the initial "nkats" so later nextResult calls see only packets sent after the
        // screen opened.
        assertEquals("nkats", body(toBot.nextResult(3000)));
        return controller.get();
    }

    private static String body(Packet p) {
        return ((Message) p).getBody();
    }

    /**
     * The body is the prefix plus the amount, so "500" gives "your funds500". The call waits until
     * creditsText reads "500 Points".
     */
    private void funds(String points) {
        Message m = new Message("alice@chat.example", Message.Type.chat);
        m.setBody("your funds" + points);
        bot.sendPacket(m);
        waitFor(() -> service.creditsText.getText().toString().equals(points + " Points"));
    }

    private static int background(service credits) {
        // Reads the colour swatch background and assumes it is a ColorDrawable.
        return ((ColorDrawable) credits.findViewById(R.id.color_id_image).getBackground()).getColor();
    }

    @Test
    public void creditsShowPointsMessageCountAndColour() throws Exception {
        // The integer stored under this preference key is appended after the sent-messages string,
        // so 12 gives that label followed by "12".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("svd_posqzsd", 12).commit();
        service credits = openCredits();
        funds("500");
        assertEquals(credits.getString(R.string.Numberofmessagesyouhavesent) + 12, service.messageText.getText().toString());
        assertEquals(credits.getColor(R.color.black), background(credits));

        credits.findViewById(R.id.color_id_change_button).performClick();
        Intent pick = shadowOf(credits).getNextStartedActivityForResult().intent;
        GoogleAdscolor colours = Robolectric.buildActivity(GoogleAdscolor.class, pick).setup().get();
        ViewGroup content = colours.findViewById(android.R.id.content);
        ((ListView) content.getChildAt(0)).performItemClick(null, 2, 2);
        assertTrue(colours.isFinishing());
        // Resuming sends "nkats" again, which is asserted before the colour.
        controller.pause().resume();
        assertEquals("nkats", body(toBot.nextResult(3000)));
        assertEquals(credits.getColor(R.color.button_red), background(credits));
    }

    @Test
    public void bookingNeedsEnoughPoints() throws Exception {
        service credits = openCredits();
        funds("50000");
        credits.findViewById(R.id.krstaly).performClick();
        // With 50000 points, this option sends "settmyz" with 50000 as subject and shows a toast
        // starting with that amount.
        Message booking = (Message) toBot.nextResult(3000);
        assertEquals("settmyz", booking.getBody());
        assertEquals("50000", booking.getSubject());
        assertEquals("50000" + credits.getString(R.string.Excellencehasbeensuccessfullybooked), ShadowToast.getTextOfLatestToast());

        credits.findViewById(R.id.mlky).performClick();
        // The other option opens the low-credit dialog instead, and nothing reaches the bot within
        // 300 ms.
        AlertDialog low = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(credits.getString(R.string.Lowcredit), shadowOf(low).getTitle().toString());
        assertNull(toBot.nextResult(300));
    }

    @Test
    public void purchaseOptionsOpenSupportChat() throws Exception {
        service credits = openCredits();
        credits.findViewById(R.id.purchase_credits_button).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Each of the three options starts ActivityChatDetails for the support address; idle(0)
        // lets the click's queued work run first.
        for (int id : new int[]{R.id.jankel, R.id.ward, R.id.yazn}) {
            options.findViewById(id).performClick();
            idle(0);
            Intent chat = shadowOf(credits).getNextStartedActivity();
            assertEquals(ActivityChatDetails.class.getName(), chat.getComponent().getClassName());
            assertEquals("support@chatservice.example", chat.getStringExtra("jid"));
        }
        assertTrue(credits.isFinishing());
        // After every connection is dropped, clicking an option starts no activity.
        MelodyService.getInstance().disconnectAll();
        options.findViewById(R.id.ward).performClick();
        idle(0);
        assertNull(shadowOf(credits).getNextStartedActivity());
    }

    @Test
    public void billingAnswersUnpaidAndPurchaseSendsPresence() throws Exception {
        XMPPConnection bob = peer("bob");
        PacketCollector toBob = bob.createPacketCollector(new PacketTypeFilter(Presence.class));
        service credits = openCredits();
        // The purchase button is disabled by hand so the test can see that the remove-ads click
        // enables it again without sending anything to the bot.
        credits.findViewById(R.id.purchase_credits_button).setEnabled(false);
        credits.findViewById(R.id.remove_ads_button).performClick();
        assertTrue(credits.findViewById(R.id.purchase_credits_button).isEnabled());
        assertNull(toBot.nextResult(300));

        // This argument makes a(...) send exactly one presence to the bot: status "dnd" plus an
        // xmls element holding "away".
        credits.a("nawrs12789nawrs", null);
        Presence presence = (Presence) toBot.nextResult(3000);
        assertEquals("dnd", presence.getStatus());
        assertTrue(presence.toXML().contains("<xmls>away</xmls>"));
        assertNull(toBot.nextResult(300));

        // This argument sends "nkats" to the bot and a chat-mode presence that bob sees. The loop
        // skips earlier presences in bob's queue until one has chat mode.
        credits.a("nawrs3333nawrs", null);
        assertEquals("nkats", body(toBot.nextResult(3000)));
        Presence chat;
        do {
            chat = (Presence) toBob.nextResult(3000);
        } while (chat.getMode() != Presence.Mode.chat);
        assertEquals("alice@chat.example/android", chat.getFrom());
    }
}
