package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class CollectionUtils {

    /** A new list with the same items, so later changes to the source don't reach it. */
    public static <T> List<T> toList(List<T> source) {
        return new ArrayList<>(source);
    }
}
