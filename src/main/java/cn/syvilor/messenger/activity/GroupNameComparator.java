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
    public final int compare(Object obj, Object obj1) {
        int i = 1;
        String s = ((ContactRegistry) obj).getDescription();
        if (s == null) {
            i = ((ContactRegistry) obj1).getDescription() == null ? 0 : 1;
        } else {
            String s1 = ((ContactRegistry) obj1).getDescription();
            if (s1 == null) {
                i = -1;
            } else {
                i = adapter.collator.compare(s, s1);
            }
        }
        return i;
    }
}
