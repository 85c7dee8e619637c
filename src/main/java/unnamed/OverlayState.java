package unnamed;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Where the overlay window, its views and its receiver are kept while it is shown. */
public final class OverlayState {

    public static LinearLayout view;
    public static Context windowContext;
    public static TextView titleView;
    public static TextView textView;
    public static TextView actionView;
    public static OverlayReceiver receiver;
}
