// Stand-in for the UI framework's activity base: the screens are drawn by a UI engine that is not
// in this repository, so this is a plain Activity.
package unnamed;

import android.app.Activity;

public class BaseActivity extends Activity {
}
