package com.selterio.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.selterio.R;
import com.selterio.android.AppTestBase;
import com.selterio.android.dbsqlitfor.MelodyProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        assertNull(shadowOf(signIn).getNextStartedActivity());

        password.setText("alice123");
        signIn.findViewById(R.id.sign_in_button).performClick();
        Cursor c = signIn.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = ?", new String[]{"1"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("alice@chat.example", c.getString(c.getColumnIndex("jid")));
        assertEquals("alice123", c.getString(c.getColumnIndex("password")));
        assertEquals(1, c.getCount());
        c.close();
        Intent next = shadowOf(signIn).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(signIn.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Robolectric.buildService(MelodyService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> MelodyService.getInstance().hasAuthenticatedConnection());
        assertEquals("alice@chat.example", MelodyService.currentAccount);
    }

    @Test
    public void storedAccountOpensMainAtOnce() {
        storeAccount("bob", "bob123");
        rxsem signIn = Robolectric.buildActivity(rxsem.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signIn.isFinishing());
        assertNull(signIn.findViewById(R.id.sign_in_button));
    }
}
