// Stand-in for the support library's AlertDialog (obfuscated name) and its Builder (d_2.a_2):
// a framework Dialog showing either the given view or a list of items.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class d_2 extends Dialog {

    public d_2(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class a_2 {
        private final Context context;
        private View view;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemListener;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 b(View view) {
            this.view = view;
            return this;
        }

        public a_2 a(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            return this;
        }

        public d_2 a() {
            final d_2 dialog = new d_2(context);
            if (items != null) {
                ListView list = new ListView(context);
                list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                        itemListener.onClick(dialog, position);
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(list);
            } else if (view != null) {
                dialog.setContentView(view);
            }
            return dialog;
        }
    }
}
