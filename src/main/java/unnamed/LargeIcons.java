package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import uz.madaniyat.tezkor.R;

public enum LargeIcons {
    INSTANCE;

    /** The launcher icon, for a notification's large icon. */
    public Bitmap load(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
    }
}
