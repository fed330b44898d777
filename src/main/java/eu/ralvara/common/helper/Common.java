/*
 * Turns a possibly null collection into an empty one, so callers can loop over it without checking
 * for null. Non-null input is returned as it is, while null becomes Collections.emptyList(), which
 * is immutable.
 */
package eu.ralvara.common.helper;

import java.util.Collection;
import java.util.Collections;

public class Common {

    public static <T> Iterable<T> nonNullIterable(Iterable<T> possiblyNullIterable) {
        return possiblyNullIterable == null ? Collections.<T>emptyList() : possiblyNullIterable;
    }

    public static <T> Collection<T> nonNullCollection(Collection<T> possiblyNullCollection) {
        return possiblyNullCollection == null ? Collections.<T>emptyList() : possiblyNullCollection;
    }

}
