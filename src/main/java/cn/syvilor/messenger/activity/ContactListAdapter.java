/*
 * Backs an expandable contact list in which each group is a ContactRegistry and its children are
 * the Buddy values of that registry's contacts map. Groups are ordered by description through
 * GroupNameComparator and a China-locale collator. Children are copied and re-sorted with
 * ContactComparator on every getChild call, so child positions always refer to that sorted order.
 * getChildView and getGroupView inflate or reuse rows, bind data and choose colours from the
 * static CoreControler.nightMode flag. Expanding or collapsing a group adds its position to, or
 * drops it from, CoreControler.expandedGroups, state that lives outside this adapter.
 */
package cn.syvilor.messenger.activity;

import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ContactRegistry;
import cn.syvilor.messenger.support.StringUtils;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;

final class ContactListAdapter extends BaseExpandableListAdapter {
    /**
     * Orders children: contacts with an empty phone go last, then by state with 0 counted as 7,
     * then by phone string.
     */
    ContactComparator contactComparator;

    /**
     * Compares group descriptions for GroupNameComparator. It must be assigned before any sort,
     * and every constructor does so first. The cast assumes the China locale yields a
     * RuleBasedCollator.
     */
    RuleBasedCollator collator;

    Comparator groupComparator;

    /**
     * For the ArrayList constructors this is the caller's list itself, so sorting reorders the
     * caller's list, and getGroups hands out the same object.
     */
    private ArrayList groups;

    /**
     * Overwritten on each getChild call, so it holds only the most recently requested group's
     * sorted contacts.
     */
    private ArrayList children;

    /**
     * True only via the two-argument ArrayList constructor, in which case getGroupView hides every
     * header element.
     */
    private boolean hideGroupHeaders;

    final ContactListActivity activity;

    /**
     * Every constructor sets this false, so getChildrenCount reports contacts.size() rather than
     * onlineCount.
     */
    private boolean countMode;

    ContactListAdapter(ContactListActivity listActivity, ArrayList groupList) {
        this(listActivity, groupList, (byte) 0);
    }

    /**
     * Always sorts the caller's list in place.
     */
    private ContactListAdapter(ContactListActivity listActivity, ArrayList groupList, byte marker) {
        activity = listActivity;
        contactComparator = new ContactComparator(listActivity, (byte) 0);
        collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);
        groupComparator = new GroupNameComparator(this);
        groups = groupList;
        Collections.sort(groups, groupComparator);
        hideGroupHeaders = true;
        countMode = false;
    }

    /**
     * With sortGroups false the caller's order is kept as given, and headers remain visible.
     */
    ContactListAdapter(ContactListActivity listActivity, ArrayList groupList, boolean sortGroups) {
        activity = listActivity;
        contactComparator = new ContactComparator(listActivity, (byte) 0);
        collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);
        groupComparator = new GroupNameComparator(this);
        groups = groupList;
        if (sortGroups)
            Collections.sort(groups, groupComparator);
        hideGroupHeaders = false;
        countMode = false;
    }

    ContactListAdapter(ContactListActivity listActivity, Hashtable hashtable) {
        this(listActivity, hashtable, (byte) 0);
    }

    /**
     * Copies the table's values into a new list and leaves the table untouched. The sort gives
     * them a defined order, since Hashtable values have none.
     */
    private ContactListAdapter(ContactListActivity listActivity, Hashtable hashtable, byte marker) {
        activity = listActivity;
        contactComparator = new ContactComparator(listActivity, (byte) 0);
        collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);
        groupComparator = new GroupNameComparator(this);
        groups = new ArrayList(hashtable.values());
        Collections.sort(groups, groupComparator);
        hideGroupHeaders = false;
        countMode = false;
    }

    private ContactRegistry getGroupItem(int groupPosition) {
        return (ContactRegistry) groups.get(groupPosition);
    }

    /**
     * Returns the live list, so changes a caller makes show up at the next rebind.
     */
    public final ArrayList getGroups() {
        return groups;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        // A fresh copy is built and sorted on every call, so each lookup costs a sort of the whole
        // group. Example: states 3, 0 and 1 with non-empty phones sort as 1, 3, 0, because 0
        // counts as 7.
        children = new ArrayList(((ContactRegistry) groups.get(groupPosition)).contacts.values());
        Collections.sort(children, contactComparator);
        return children.get(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Ids are only positions, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflated without a parent, so the root's layout params from the XML are not applied.
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.contact_list_childitem, null);
        ChildViewHolder holder;
        // A view without a tag is freshly inflated, so its child views are looked up once and
        // cached in a ChildViewHolder stored as the tag. A recycled view reuses the cached holder.
        if (view.getTag() == null) {
            holder = new ChildViewHolder(this);
            holder.avatarIcon = ((ImageView) view.findViewById(R.id.constact_child_icon));
            holder.imageIcon = ((ImageView) view.findViewById(R.id.constact_child_image));
            holder.nameView = ((TextView) view.findViewById(R.id.tv_constact_child_name));
            holder.signatureView = ((TextView) view.findViewById(R.id.tv_constact_child_autograph));
            holder.friendInfoIcon = ((ImageView) view.findViewById(R.id.friend_info));
            holder.blockIcon = ((ImageView) view.findViewById(R.id.block));
            view.setTag(holder);
        } else {
            holder = (ChildViewHolder) view.getTag();
        }
        // Reset because a recycled row can carry selection and background from the row it showed
        // before.
        view.setSelected(false);
        view.setBackgroundDrawable(null);
        Buddy contact = (Buddy) getChild(groupPosition, childPosition);
        // A new listener is set on each bind so the info icon opens the contact now shown, not one
        // from an earlier binding of this recycled row.
        holder.friendInfoIcon.setOnClickListener(new ContactInfoClickListener(this, contact));
        String contactName = contact.getName();
        // The converted name is used only when the name is non-empty. Otherwise the nickname is
        // shown as plain text.
        CharSequence displayName = StringUtils.toSpannable(activity, contactName);
        if (!StringUtils.isNotEmpty(contactName)) {
            displayName = contact.getNickname();
        }
        holder.nameView.setText(displayName);
        String signature = contact.getSignature();
        // A null signature sets empty text, so a recycled row does not keep the previous contact's
        // signature.
        if (signature != null) {
            SpannableString formattedSignature = StringUtils.toSpannable(activity, signature);
            holder.signatureView.setText(formattedSignature);
        } else {
            holder.signatureView.setText("");
        }
        holder.avatarIcon.setImageResource(contact.getStateIconRes());
        // With avatar data, state 0 shows getBigAvatar and any other state shows getAvatarBitmap.
        // Without data the image is set to null, which clears a recycled bitmap.
        int state = contact.getState();
        if ((state != 0) && (contact.getAvatarData() != null))
            holder.imageIcon.setImageBitmap(contact.getAvatarBitmap());
        else if ((state == 0) && (contact.getAvatarData() != null))
            holder.imageIcon.setImageBitmap(contact.getBigAvatar());
        else
            holder.imageIcon.setImageBitmap(null);
        // 0 and 8 are View.VISIBLE and View.GONE, so only VIP contacts show the block icon.
        if (contact.isVip())
            holder.blockIcon.setVisibility(0);
        else
            holder.blockIcon.setVisibility(8);
        // Both branches set all three colours, so a recycled row never keeps the other mode's
        // colours.
        if (CoreControler.nightMode) {
            view.findViewById(R.id.linearlayout_icon).setBackgroundColor(-16777216);
            holder.signatureView.setTextColor(-1);
            holder.nameView.setTextColor(-1);
        } else {
            view.findViewById(R.id.linearlayout_icon).setBackgroundColor(-1);
            holder.signatureView.setTextColor(-16777216);
            holder.nameView.setTextColor(-16777216);
        }
        if (CoreControler.nightMode) {
            view.findViewById(R.id.contact_childview_divider).setBackgroundColor(-16250870);
        } else {
            view.findViewById(R.id.contact_childview_divider).setBackgroundColor(-8012587);
        }
        return view;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        // Since countMode is never true after construction, this yields the group's contact count.
        int i;
        if (countMode)
            i = ((ContactRegistry) groups.get(groupPosition)).onlineCount;
        else
            i = ((ContactRegistry) groups.get(groupPosition)).contacts.size();
        return i;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return getGroupItem(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return groups.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                   ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.contact_list_groupitem,
                    null);
        // Group rows use no holder, so these lookups repeat on every bind.
        ImageView groupIcon = (ImageView) view.findViewById(R.id.contact_group_icon);
        TextView groupNameView = (TextView) view.findViewById(R.id.tv_contact_group_name);
        TextView onlineView = (TextView) view.findViewById(R.id.tv_contact_group_online);
        TextView slashView = (TextView) view.findViewById(R.id.oblique_line);
        if (CoreControler.nightMode)
            slashView.setTextColor(-1);
        else
            slashView.setTextColor(-16777216);
        TextView sumView = (TextView) view.findViewById(R.id.tv_contact_group_sum);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.contactId);
        // Uses the same id as layout, so both names refer to one view.
        LinearLayout backgroundLayout = (LinearLayout) view.findViewById(R.id.contactId);
        // Exact comparison: only a density of exactly 1.5 selects the bar2 drawables, and every
        // other density uses the plain bar drawables.
        if (CoreControler.density == 1.5D)
            if (CoreControler.nightMode)
                backgroundLayout
                        .setBackgroundResource(R.drawable.grouping_bar2_select_night);
            else
                backgroundLayout.setBackgroundResource(R.drawable.group_bar2_style);
        else
            if (CoreControler.nightMode)
                backgroundLayout
                        .setBackgroundResource(R.drawable.grouping_bar_select_night);
            else {
                backgroundLayout.setBackgroundResource(R.drawable.group_bar_style);
            }
        // Hides the whole header layout, not only its contents, so groups get no visible header
        // row.
        if (hideGroupHeaders) {
            groupIcon.setVisibility(8);
            groupNameView.setVisibility(8);
            onlineView.setVisibility(8);
            slashView.setVisibility(8);
            sumView.setVisibility(8);
            layout.setBackgroundColor(-1);
            layout.setVisibility(8);
        }
        // The arrow icon and its padding follow the expansion state, and the position is added to
        // or removed from expandedGroups to mirror it.
        if (isExpanded) {
            if (CoreControler.nightMode) {
                groupIcon.setImageResource(R.drawable.down_unfold_select_night);
            } else
                groupIcon.setImageResource(R.drawable.down_unfold_select);
            groupIcon.setPadding(7, 5, 4, 5);
            // The contains check avoids adding a duplicate position when the same expanded group
            // is rebound.
            if (!CoreControler.expandedGroups.contains(groupPosition)) {
                CoreControler.expandedGroups.add(Integer.valueOf(groupPosition));
            }
        } else {
            if (CoreControler.nightMode) {
                groupIcon.setImageResource(R.drawable.down_unfold_normal_night);
            } else {
                groupIcon.setImageResource(R.drawable.down_unfold_normal);
            }
            groupIcon.setPadding(15, 5, 5, 5);
            if (CoreControler.expandedGroups.contains(groupPosition)) {
                // Integer.valueOf makes this a removal by value. A bare int would pick the index
                // overload if expandedGroups is a List.
                CoreControler.expandedGroups.remove(Integer.valueOf(groupPosition));
            }
        }
        ContactRegistry group = getGroupItem(groupPosition);
        // Group names, not descriptions, are matched against the activity's online and hidden
        // group ids. Those two groups hide the online count and the slash.
        if (group.getName().equals(activity.onlineGroupId)) {
            onlineView.setVisibility(8);
            slashView.setVisibility(8);
            sumView.setText(new StringBuilder().append(activity.reservedCountA).toString());
        } else if (group.getName().equals(activity.hiddenGroupId)) {
            onlineView.setVisibility(8);
            slashView.setVisibility(8);
            sumView.setText(new StringBuilder().append(activity.reservedCountB).toString());
        } else if (getChildrenCount(groupPosition) == 0) {
            onlineView.setText("0");
        } else {
            onlineView.setText(new StringBuilder().append(group.onlineCount).toString());
        }
        // Example: a group with 5 contacts and 2 online shows 2 in onlineView and 5 here.
        sumView.setText(new StringBuilder().append(getChildrenCount(groupPosition)).toString());
        // The visible title is the description, while the matching above uses getName.
        groupNameView.setText(group.getDescription());
        if (CoreControler.nightMode) {
            onlineView.setTextColor(-1);
            sumView.setTextColor(-1);
            groupNameView.setTextColor(-1);
        } else {
            onlineView.setTextColor(-16777216);
            sumView.setTextColor(-16777216);
            groupNameView.setTextColor(-16777216);
        }
        boolean groupViewFlag = CoreControler.groupViewFlag;
        return view;
    }

    @Override
    public final boolean hasStableIds() {
        // False because ids are positions, which move whenever groups or children are re-sorted.
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
