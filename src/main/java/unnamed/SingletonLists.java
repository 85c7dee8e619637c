/*
 * Boxes one int into an immutable one-element list.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class SingletonLists {

    public static List<Integer> of(int value) {
        return Collections.singletonList(value);
    }
}
