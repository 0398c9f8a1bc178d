/*
 * Sorts app entry maps by their label key ignoring case, so alpha, Beta, zeta keep that order; an
 * entry without a label makes compare throw NullPointerException.
 */
package support;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders app entries by their "label", ignoring case.
 */
public final class AppEntryComparator implements Comparator<Map<String, String>> {
    @Override
    public int compare(Map<String, String> a, Map<String, String> b) {
        return String.CASE_INSENSITIVE_ORDER.compare(a.get("label"), b.get("label"));
    }
}
