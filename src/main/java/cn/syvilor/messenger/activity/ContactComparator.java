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
    public final int compare(Object first, Object second) {
        int secondState;
        String firstPhone;
        String secondPhone;
        secondState = 7;
        int result = -1;

        firstPhone = ((Buddy) first).getPhone();
        secondPhone = ((Buddy) second).getPhone();
        if (!StringUtils.isNotEmpty(firstPhone) || !StringUtils.isNotEmpty(secondPhone)) {
            result = StringUtils.isNotEmpty(firstPhone) ? -1 : (StringUtils.isNotEmpty(secondPhone) ? 1 : 0);
        } else {
            // a state of 0 is ordered as 7
            int state = ((Buddy) first).getState();
            int firstState = state;
            if (state == 0) {
                firstState = secondState;
            }
            state = ((Buddy) second).getState();
            if (state != 0) {
                secondState = state;
            }
            if (firstState - secondState > 0) {
                result = 1;
            } else {
                int diff = firstState - secondState;
                if (diff >= 0) {
                    result = firstPhone.compareTo(secondPhone);
                }
            }
        }
        return result;
    }
}
