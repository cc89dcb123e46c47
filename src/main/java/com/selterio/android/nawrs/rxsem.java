package com.selterio.android.nawrs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selterio.R;
import com.selterio.android.dbsqlitfor.MelodyProvider;

import config.ConferenceConfig;

// Launcher: opens MainActivity when an account is enabled, otherwise asks for one.
public class rxsem extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor c = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = ?", new String[]{"1"}, null);
        boolean hasAccount = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        if (hasAccount) {
            openMain();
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
                openMain();
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
