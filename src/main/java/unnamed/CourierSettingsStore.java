/*
 * Rebuilds CourierSettings from the shared preferences file that CourierSettings.save writes. Any
 * key that is missing reads as an empty string.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class CourierSettingsStore {

    /** Reads what CourierSettings.save wrote; empty values where nothing is saved. */
    public static CourierSettings load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CourierSettings.PREFERENCES, Context.MODE_PRIVATE);
        List<Integer> orderIds = new ArrayList<>();
        // A saved "7,9" gives [7, 9]; an empty value splits to one empty piece, which the isEmpty
        // check skips. A piece that is not a number makes Integer.valueOf throw
        // NumberFormatException.
        for (String id : prefs.getString("order_ids", "").split(",")) {
            if (!id.isEmpty()) orderIds.add(Integer.valueOf(id));
        }
        return new CourierSettings(
            prefs.getString("token", ""),
            prefs.getString("base_url", ""),
            prefs.getString("version", ""),
            prefs.getString("title", ""),
            prefs.getString("text", ""),
            orderIds
        );
    }
}
