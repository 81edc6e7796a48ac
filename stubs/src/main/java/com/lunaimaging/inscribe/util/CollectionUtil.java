// Stand-in for the outside com.lunaimaging library: only the members this application calls.
package com.lunaimaging.inscribe.util;

import java.util.Comparator;
import java.util.List;

import com.lunaimaging.inscribe.domain.Collection;

public class CollectionUtil {

    /** Sorts the list in place by collection name, ignoring case, unnamed ones last; null is left alone. */
    public static void sortCollectionByName(List<Collection> collections) {
        if (collections != null) {
            collections.sort(Comparator.comparing(Collection::getCollectionName,
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
        }
    }
}
