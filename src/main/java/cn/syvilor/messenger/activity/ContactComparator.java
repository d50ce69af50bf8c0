package cn.syvilor.messenger.activity;

import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.support.StringUtils;

import java.util.Comparator;

final class ContactComparator implements Comparator {
    final ContactListActivity activity;

    private ContactComparator(ContactListActivity listActivity) {
        activity = listActivity;
    }


    ContactComparator(ContactListActivity listActivity, byte marker) {
        this(listActivity);
    }

    /**
     * Contacts with an empty phone sort last. Otherwise lower effective state sorts first, and equal
     * states sort by phone string. Example: states 0 and 3 become 7 and 3, so the result is 1.
     */
    @Override
    public final int compare(Object obj, Object obj1) {
        int i;
        String s;
        String s1;
        i = 7;
        int j = -1;

        s = ((Buddy) obj).getPhone();
        s1 = ((Buddy) obj1).getPhone();
        if (!StringUtils.isNotEmpty(s) || !StringUtils.isNotEmpty(s1)) {
            j = StringUtils.isNotEmpty(s) ? -1 : (StringUtils.isNotEmpty(s1) ? 1 : 0);
        } else {
            // a state of 0 is ordered as 7
            int k = ((Buddy) obj).getState();
            int l = k;
            if (k == 0) {
                l = i;
            }
            k = ((Buddy) obj1).getState();
            if (k != 0) {
                i = k;
            }
            if (l - i > 0) {
                j = 1;
            } else {
                int diff = l - i;
                if (diff >= 0) {
                    j = s.compareTo(s1);
                }
            }
        }
        return j;
    }
}
