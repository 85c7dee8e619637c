package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

/** Shows a broadcast's title and text in the overlay while its views exist. */
public final class OverlayReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TextView title = OverlayState.titleView;
        TextView text = OverlayState.textView;
        if (title != null) title.setText(intent.getStringExtra("title"));
        if (text != null) text.setText(intent.getStringExtra("text"));
    }
}
