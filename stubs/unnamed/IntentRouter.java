// Stand-in for the UI engine's side that receives the activity's intents: it keeps a copy of the
// latest one, with its extras as they were when it arrived.
package unnamed;

import android.app.Activity;
import android.content.Intent;

public final class IntentRouter {

    public final Activity host;
    public Intent latestIntent;

    /** The int selects a variant of the merged class; only this one is used. */
    public IntentRouter(int variant, Activity host) {
        this.host = host;
    }

    public void handleIntent(Intent intent) {
        latestIntent = intent == null ? null : new Intent(intent);
    }
}
