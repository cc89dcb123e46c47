/*
 * Robolectric test for the admin-only audio feature on the main screen. It starts a recording from
 * the toolbar menu and cancels it. It then records again and uploads to the local FileServer. A
 * chat-server message whose body is "audiofull" must appear, its thread naming the uploaded file,
 * and the served bytes must equal the clip's bytes.
 */
package com.selterio.android.nawrs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import com.selterio.R;
import com.selterio.android.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import chatserver.ChatServer;
import fileserver.FileServer;
import other.melody.ejabberd.packet.Message;

public class AdminAudioTest extends AppTestBase {

    // Starts recording from the menu and puts the clip where the recorder writes (no file is written here).
    private File record(MenuItem audio) throws Exception {
        main.onOptionsItemSelected(audio);
        // The output path is read from the shadow of the activity's mediaRecorder; the shadow
        // records where the recording would go.
        File clip = new File(shadowOf(main.mediaRecorder).getOutputPath());
        // Writing these bytes gives cancel and upload a real file to delete or send.
        Files.write(clip.toPath(), "#!AMR\nclip".getBytes());
        return clip;
    }

    /**
     * Returns the first server message with body "audiofull", or null while none has arrived, so
     * it can serve as a waitFor condition.
     */
    private static Message audioMessage() {
        for (Message m : ChatServer.get().getServerMessages()) {
            if ("audiofull".equals(m.getBody())) return m;
        }
        return null;
    }

    @Test
    public void adminRecordsCancelsAndUploadsAudio() throws Exception {
        // The file server is started before sign-in so the upload has somewhere to go.
        FileServer.start();
        signIn("admin");
        MenuItem audio = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.audio);
        assertTrue(audio.isVisible());
        View panel = main.findViewById(R.id.record_panel);
        TextView time = main.findViewById(R.id.recording_time_text);
        File clip = record(audio);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The timer text leaves "00:00" once counting starts and keeps the two-digit mm:ss form.
        waitFor(() -> !"00:00".contentEquals(time.getText()));
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
        main.findViewById(R.id.canselaudio).performClick();
        // Cancel deletes the clip, hides the record panel and resets the timer text.
        assertFalse(clip.exists());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("00:00", time.getText().toString());

        File clip2 = record(audio);
        main.findViewById(R.id.uploadaudio).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        waitFor(() -> audioMessage() != null);
        String name = audioMessage().getThread();
        // The thread holds the uploaded name, which ends with the clip's file name. That name is
        // appended to the upload path to fetch the served copy.
        assertTrue(name.endsWith(clip2.getName()));
        URL served = new URL("http://files.example/upload/upload/uploadaudio/" + name);
        assertArrayEquals(Files.readAllBytes(clip2.toPath()), served.openStream().readAllBytes());
    }
}
