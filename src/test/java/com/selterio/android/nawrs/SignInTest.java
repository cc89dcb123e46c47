/*
 * Robolectric tests of the rxsem sign-in screen: the form is driven by clicking its button, and
 * the test reads the field errors, the enabled rows of the accounts table and the intents the
 * screen starts. After a successful sign-in, mainAfter builds MainActivity from the started intent
 * and stores it in the inherited field main. It then starts MelodyService by hand and waits for an
 * authenticated connection with the user's name as title. The logout test reuses main for its
 * accounts menu and builds the next sign-in screen from main's started intent.
 */
package com.selterio.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Toolbar;

import com.selterio.R;
import com.selterio.android.AppTestBase;
import com.selterio.android.dbsqlitfor.MelodyProvider;
import com.selterio.android.ui.chats.ChatListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import other.melody.ejabberd.packet.Message;

public class SignInTest extends AppTestBase {

    @Test
    public void emptyFieldsAreRefusedAndGoodInputStoresTheAccountAndOpensMain() {
        rxsem signIn = Robolectric.buildActivity(rxsem.class).setup().get();
        EditText jid = signIn.findViewById(R.id.sign_in_jid);
        EditText password = signIn.findViewById(R.id.sign_in_password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertEquals("ادخل اسم المستخدم", jid.getError().toString());
        jid.setText(" alice ");
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertEquals("ادخل كلمة المرور", password.getError().toString());
        // While either field is empty the click starts nothing.
        assertNull(shadowOf(signIn).getNextStartedActivity());

        password.setText("alice123");
        signIn.findViewById(R.id.sign_in_button).performClick();
        Cursor c = signIn.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = ?", new String[]{"1"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("alice@chat.example", c.getString(c.getColumnIndex("jid")));
        assertEquals("alice123", c.getString(c.getColumnIndex("password")));
        // Exactly one enabled account row exists after this sign-in.
        assertEquals(1, c.getCount());
        c.close();
        assertTrue(signIn.isFinishing());
        mainAfter(signIn, "alice");
        assertEquals("alice@chat.example", MelodyService.currentAccount);
    }

    // The main screen the sign-in screen opens, connected; its title is the signed-in name.
    private void mainAfter(rxsem signIn, String name) {
        Intent next = shadowOf(signIn).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Robolectric only records the service intent that MainActivity started, so create and
        // startCommand run it here; without them no connection is made and the wait below times
        // out.
        Robolectric.buildService(MelodyService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> MelodyService.getInstance().hasAuthenticatedConnection() && name.contentEquals(main.getActionBar().getTitle()));
    }

    private void signInAs(rxsem signIn, String user) {
        ((EditText) signIn.findViewById(R.id.sign_in_jid)).setText(user);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(user + "123");
        signIn.findViewById(R.id.sign_in_button).performClick();
        mainAfter(signIn, user);
    }

    @Test
    public void anotherUserAfterLogoutGetsOwnTitleAndNoUnreadChats() throws Exception {
        signInAs(Robolectric.buildActivity(rxsem.class).setup().get(), "alice");
        Message hello = new Message("alice@chat.example", Message.Type.chat);
        hello.setBody("مرحبا");
        peer("bob").sendPacket(hello);
        // bob's message gives alice one entry in the chat list.
        waitFor(() -> ChatListFragment.chatsAdapter.getCount() == 1);
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.accounts));
        // Confirming the accounts dialog logs out, and idle(0) runs the queued work before the
        // next sign-in intent is read from main.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        signInAs(Robolectric.buildActivity(rxsem.class, shadowOf(main).getNextStartedActivity()).setup().get(), "admin");
        // None of alice's chats carry over to admin.
        assertEquals(0, ChatListFragment.chatsAdapter.getCount());
    }

    @Test
    public void storedAccountOpensMainAtOnce() {
        storeAccount("bob", "bob123");
        rxsem signIn = Robolectric.buildActivity(rxsem.class).setup().get();
        // With an enabled stored account, the screen forwards to MainActivity during setup and
        // never inflates the sign-in form.
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signIn.isFinishing());
        assertNull(signIn.findViewById(R.id.sign_in_button));
        assertEquals("bob@chat.example", MelodyService.currentAccount);
    }
}
