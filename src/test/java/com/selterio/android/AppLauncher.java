package com.selterio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import com.selterio.R;
import com.selterio.android.nawrs.MainActivity;
import com.selterio.android.nawrs.MelodyService;
import com.selterio.android.nawrs.rxsem;
import com.selterio.android.room.RoomInfo;
import com.selterio.android.room.RoomListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import fileserver.FileServer;

// Starts the app as its host would and a user signs in: run by the README's start command, not by `mvn test`.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        FileServer.start();
        Activity signIn = Robolectric.buildActivity(rxsem.class).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_jid)).setText("alice");
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText("alice123");
        signIn.findViewById(R.id.sign_in_button).performClick();
        Intent next = shadowOf(signIn).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Intent serviceIntent = shadowOf(main).getNextStartedService();
        Robolectric.buildService(MelodyService.class, serviceIntent).create().startCommand(0, 1);
        for (int i = 0; i < 100 && (RoomListFragment.roomsAdapter.getCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        System.out.println("title: " + main.getActionBar().getTitle());
        ViewGroup tabs = main.findViewById(R.id.tabsx);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            System.out.println("tab: " + (tab instanceof TextView ? ((TextView) tab).getText() : tab));
        }
        System.out.println("status: " + menu.findItem(R.id.statuszx).getTitle());
        for (int i = 0; i < RoomListFragment.roomsAdapter.getCount(); i++) {
            RoomInfo room = RoomListFragment.roomsAdapter.getItem(i);
            System.out.println("room: " + room.name + " | " + room.occupants + " | " + room.rank);
        }
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");
    }
}
