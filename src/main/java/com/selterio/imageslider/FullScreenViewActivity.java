package com.selterio.imageslider;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.selterio.R;

import java.io.File;

// Shows the picture at the extra "image" filling the screen; the placeholder when that file does not exist.
public class FullScreenViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        File imgFile = new File(getIntent().getStringExtra("image"));
        if (imgFile.exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(imgFile.getPath()));
        } else {
            imageView.setImageResource(R.drawable.avatar_contact);
        }
        setContentView(imageView);
    }
}
