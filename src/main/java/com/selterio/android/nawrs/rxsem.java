package com.selterio.android.nawrs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.selterio.R;
import com.selterio.android.dbsqlitfor.MelodyProvider;
import com.selterio.android.talk.events.ChatStore;

import config.ConferenceConfig;

// Launcher: opens MainActivity when an account is enabled, otherwise asks for one.
public class rxsem extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor c = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = ?", new String[]{"1"}, null);
        String account = null;
        if (c != null) {
            if (c.moveToFirst()) {
                account = c.getString(c.getColumnIndex("jid"));
            }
            c.close();
        }
        if (account != null) {
            openMain(account);
            return;
        }
        setContentView(R.layout.activity_sign_in);
        final EditText jidInput = (EditText) findViewById(R.id.sign_in_jid);
        final EditText passwordInput = (EditText) findViewById(R.id.sign_in_password);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String jid = jidInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                if (jid.length() < 1) {
                    jidInput.setError("ادخل اسم المستخدم");
                    return;
                }
                if (password.length() < 1) {
                    passwordInput.setError("ادخل كلمة المرور");
                    return;
                }
                if (!jid.contains("@")) {
                    jid = jid + "@" + ConferenceConfig.domain;
                }
                ContentValues values = new ContentValues();
                values.put("jid", jid);
                values.put("password", password);
                values.put("enabled", "1");
                getContentResolver().insert(MelodyProvider.ACCOUNTS_URI, values);
                // A new account: the title name and the unread chats of the one before are dropped.
                PreferenceManager.getDefaultSharedPreferences(rxsem.this).edit().remove("some_key").apply();
                ChatStore.unreadChats.clear();
                openMain(jid);
            }
        });
    }

    private void openMain(String account) {
        MelodyService.currentAccount = account;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
