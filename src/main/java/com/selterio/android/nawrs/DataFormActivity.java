/*
 * Validates the entered text and looks up the named account's connection through MelodyService. It
 * then sends one chat message and closes the screen. An empty field or a missing login leaves the
 * screen open and shows an error.
 */
package com.selterio.android.nawrs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selterio.R;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;

// A one-field form titled "name": sends its text to "jid" on the account's connection, the command "node" as thread.
public class DataFormActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        setTitle(intent.getStringExtra("name"));
        setContentView(R.layout.activity_data_form);
        final EditText textInput = (EditText) findViewById(R.id.data_form_text);
        findViewById(R.id.data_form_send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = textInput.getText().toString().trim();
                // The trimmed text must have at least one character, so input made only of
                // whitespace counts as empty and shows the field error.
                if (text.length() < 1) {
                    textInput.setError("اكتب نص الاعلان");
                    return;
                }
                XMPPConnection xmpp = MelodyService.getInstance().getConnection(intent.getStringExtra("account"));
                // getUser stays null until login completes, so a connection that exists but is not
                // logged in is also refused with the try-again toast.
                if (xmpp == null || xmpp.getUser() == null) {
                    Toast.makeText(DataFormActivity.this, R.string.Tryagainlater, Toast.LENGTH_LONG).show();
                    return;
                }
                Message newMessage = new Message(intent.getStringExtra("jid"), Message.Type.chat);
                newMessage.setBody(text);
                newMessage.setThread(intent.getStringExtra("node"));
                xmpp.sendPacket(newMessage);
                // Success is reported as soon as sendPacket returns; no reply from the recipient
                // is awaited.
                Toast.makeText(DataFormActivity.this, R.string.Messagesentsuccessfully, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
