package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

/** What the location service needs for its uploads, as the start intent carried it. */
public final class CourierSettings {

    static final String PREFERENCES = "courier_location";

    public final String token;
    public final String baseUrl;
    public final String version;
    public final String title;
    public final String text;
    public final List orderIds;

    public CourierSettings(String token, String baseUrl, String version, String title, String text, List orderIds) {
        this.token = token;
        this.baseUrl = baseUrl;
        this.version = version;
        this.title = title;
        this.text = text;
        this.orderIds = orderIds;
    }

    /** Writes all six under the keys of the intent extras; the order ids comma-separated. */
    public void save(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("token", token)
            .putString("base_url", baseUrl)
            .putString("version", version)
            .putString("title", title)
            .putString("text", text)
            .putString("order_ids", TextUtils.join(",", orderIds))
            .apply();
    }

    public boolean isValid() {
        return !token.isEmpty() && !baseUrl.isEmpty();
    }
}
