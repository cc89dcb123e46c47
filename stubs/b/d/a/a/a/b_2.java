// Stand-in for a notice-banner library (obfuscated name): a banner with an icon, a text and an
// action button shown over the activity's content, hidden after its duration.
package b.d.a.a.a;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class b_2 {

    public interface c_2 {
        void a(View view, int action);
    }

    private final Activity activity;
    private final int kind;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout banner;
    private String text;
    private String buttonText;
    private int action;
    private c_2 listener;
    private int icon;
    private int iconTint;
    private int duration = 2000;
    private int background = 0xFF323232;
    private int position;
    private int animation;
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            a();
        }
    };

    private b_2(Activity activity, a_2 style, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public static b_2 a(Activity activity, a_2 style, int kind) {
        return new b_2(activity, style, kind);
    }

    public void a(String text) {
        this.text = text;
    }

    public void b(String buttonText) {
        this.buttonText = buttonText;
    }

    public void a(String tag, int action, c_2 listener) {
        this.action = action;
        this.listener = listener;
    }

    public void e(int iconRes) {
        icon = iconRes;
    }

    public void f(int tint) {
        iconTint = tint;
    }

    public void c(int ms) {
        duration = ms;
    }

    public void b(int color) {
        background = color;
    }

    public void d(int position) {
        this.position = position;
    }

    public void a(int animation) {
        this.animation = animation;
    }

    public void k() {
        banner = new LinearLayout(activity);
        banner.setBackgroundColor(background);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(24, 16, 24, 16);
        if (icon != 0) {
            ImageView iconView = new ImageView(activity);
            iconView.setImageResource(icon);
            iconView.setColorFilter(iconTint);
            banner.addView(iconView);
        }
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(0xFFFFFFFF);
        textView.setPadding(16, 0, 16, 0);
        banner.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (buttonText != null) {
            Button button = new Button(activity);
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    a();
                    listener.a(v, action);
                }
            });
            banner.addView(button);
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        handler.postDelayed(hide, duration);
    }

    public void a() {
        handler.removeCallbacks(hide);
        if (banner != null && banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
    }
}
