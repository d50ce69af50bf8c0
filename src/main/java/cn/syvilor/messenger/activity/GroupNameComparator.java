/*
 * Orders ContactRegistry groups by description using the adapter's collator, so group order
 * follows China-locale collation rules.
 */
package cn.syvilor.messenger.activity;

import cn.syvilor.messenger.model.ContactRegistry;

import java.util.Comparator;

final class GroupNameComparator implements Comparator {
    final ContactListAdapter adapter;

    GroupNameComparator(ContactListAdapter listAdapter) {
        adapter = listAdapter;
    }

    /**
     * Null descriptions sort last; two nulls are equal.
     */
    @Override
    public final int compare(Object first, Object second) {
        int result = 1;
        String firstDescription = ((ContactRegistry) first).getDescription();
        if (firstDescription == null) {
            result = ((ContactRegistry) second).getDescription() == null ? 0 : 1;
        } else {
            String secondDescription = ((ContactRegistry) second).getDescription();
            if (secondDescription == null) {
                result = -1;
            } else {
                // Reads the collator through the adapter on each call, so the adapter must assign
                // it before any sort. Every ContactListAdapter constructor does this before
                // sorting.
                result = adapter.collator.compare(firstDescription, secondDescription);
            }
        }
        return result;
    }
}
