/*
 * Shows paged chat history for one contact, 20 rows per page. onCreate merges the stored messages
 * from queryHistory (given the current year and month-day) and the in-memory chat lines into
 * loadedItems behind header rows, counts the older stored records and derives totalPages.
 * loadCurrentPage builds each new page from loadedItems or further database queries and appends it
 * to allItems, which the previous button and revisited pages read back. The number shown in
 * currentPageView is the shared cursor: onClick parses it before every action and loadCurrentPage
 * writes it back. Delete clears both the in-memory lines and the stored history after a
 * confirmation.
 */
package cn.syvilor.messenger.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.ChatController;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.ChatLine;
import cn.syvilor.messenger.model.ContactGroup;
import cn.syvilor.messenger.model.ContactRegistry;
import cn.syvilor.messenger.support.DateUtil;
import cn.syvilor.messenger.view.TitleDialogBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class HistoryActivity extends BaseActivity implements View.OnClickListener {

    private HistoryPageAdapter currentAdapter;
    /**
     * Page cursor parsed from currentPageView; loadCurrentPage treats it as the zero-based index
     * of the page to load next, so a shown 2 loads indexes 40 to 59.
     */
    private int currentPage;
    SimpleAdapter adapter;
    ListView listView;
    String contactId;
    Buddy contact = null;
    /**
     * The ceiling of totalItemCount / 20, computed once in onCreate.
     */
    private int totalPages;
    private TextView currentPageView;
    /**
     * Rows built in onCreate: a today header, the queried messages, the in-memory lines and, when
     * older records exist, a before header.
     */
    private List loadedItems;
    private int localMessageCount;
    /**
     * Twenty rows per page; the paging code writes this as the literal 20.
     */
    private final int pageSize = 20;
    /**
     * loadedItems.size() / 20, the page at which loadedItems runs out and database rows start
     * filling the rest.
     */
    private int lastBatchIndex;
    /**
     * fromIndex and toIndex carry the last loadedItems slice between calls, so each new page
     * starts where the previous one ended.
     */
    private int fromIndex;
    private int toIndex;
    private int totalRecordCount;
    private ImageButton nextButton;
    private ImageButton previousButton;
    /**
     * Database offsets: queryOffset starts the next queryHistoryPage call and nextQueryOffset is
     * where the call after it starts.
     */
    private int queryOffset;
    private int baseOffset;
    private TextView totalPageView;
    private int nextQueryOffset;
    /**
     * loadedItems.size() plus the stored records not already returned by queryHistory.
     */
    private int totalItemCount;
    /**
     * Every page shown so far, in order, so page n sits at indexes 20n to 20n+19; previous-page
     * navigation reads only from here.
     */
    private List allItems;
    int lightBlueColor;
    /**
     * year and monthDay come from the current date and are passed to every history query.
     */
    private String year;
    private String monthDay;
    private ImageButton deleteAllButton;
    private List localMessages;

    public HistoryActivity() {
        loadedItems = new ArrayList();
        allItems = new ArrayList();
        lightBlueColor = 0;
    }

    // Empties the list, drops the in-memory and stored history of the given contact and resets the pager.
    void clearHistory(String id) {
        ArrayList groups = new ArrayList(CoreControler.contactMap.values());
        ArrayList emptyItems = new ArrayList();
        // An empty SimpleAdapter replaces the page adapter so the list shows nothing at once.
        this.adapter = new SimpleAdapter(this, emptyItems, R.layout.page_item, new String[]{"email", "message", "time"},
                new int[]{R.id.page_name, R.id.page_content, R.id.page_date});
        this.listView.setAdapter(this.adapter);
        int size = groups.size();
        for (int index = 0; index < size; index++) {
            ContactGroup group = (ContactGroup) groups.get(index);
            // Only the first group whose name equals the id is emptied; its members are the chat
            // lines onCreate reads into localMessages.
            if (id.equals(group.getGroupName())) {
                group.getMembers().clear();
                break;
            }
        }
        CoreControler.chatDatabase.deleteMessages(id);
        // showEmptyState then disables the pager and the delete button, so no further paging runs
        // after the clear.
        showEmptyState();
    }
    
    /**
     * Appends the page to allItems in order and shows currentAdapter, so callers must assign
     * currentAdapter before calling.
     */
    private void appendPage(List list) {
    	this.allItems.addAll(list);
        this.listView.setAdapter(this.currentAdapter);
    }

    final void showEmptyState() {
    	// Used when there is no history at all or after it has been cleared.
    	this.currentPageView.setText("1");
    	this.totalPageView.setText("0");
    	deleteAllButton.setImageResource(R.drawable.delete_all);
    	deleteAllButton.setEnabled(false);
        this.previousButton.setImageResource(R.drawable.last_disabled);
        this.previousButton.setEnabled(false);
        this.nextButton.setImageResource(R.drawable.next_disabled);
        this.nextButton.setEnabled(false);
    }

    /**
     * Shows the page at index currentPage, either sliced from allItems or newly built; when
     * currentPage is not below totalPages, it only disables next.
     */
    private void loadCurrentPage() {
        int startIndex = 0;
        int endIndex = 0;
        String currentAccount = null;
        if (this.currentPage < totalPages) {
            previousButton.setEnabled(true);
            currentAccount = CoreControler.account.getId();
            // Serves the page from allItems when everything is cached or this page is already
            // complete there, as after going back with previous.
            if (allItems.size() == this.totalItemCount
                    || this.currentPage < allItems.size() / 20) {
                List currentPageItems = new ArrayList();
                // Takes the slice from currentPage*20 to min((currentPage+1)*20, size); for
                // example, page 3 with 65 cached rows gives indexes 60 to 64.
                startIndex = this.currentPage * 20;
                endIndex = (this.currentPage + 1) * 20;
                if (endIndex > allItems.size()) {
                    endIndex = allItems.size();
                }
                // A negative start is clamped to 0.
                if (startIndex >= 0) {
                    ;
                } else {
                    startIndex = 0;
                }
                do {
                	if (startIndex < endIndex) {
                		currentPageItems.add((HashMap) allItems.get(startIndex));
                        startIndex++;
                	} else {
                		break;
                	}
                } while (true);
                this.currentAdapter = new HistoryPageAdapter(this, currentPageItems, currentAccount);
                listView.setAdapter(this.currentAdapter);
            } else {
                // With at most 20 rows in total, one queryHistoryPage call for totalRecordCount -
                // baseOffset rows from queryOffset is added to loadedItems, and that whole list
                // becomes the page.
                if (totalItemCount <= 20) {
                    List queryResult = CoreControler.chatDatabase.queryHistoryPage(this.queryOffset, this.totalRecordCount-baseOffset, contactId, contact.getId(), CoreControler.account.getId(), year, monthDay);
                    this.loadedItems.addAll(queryResult);
                    this.currentAdapter = new HistoryPageAdapter(this, loadedItems, currentAccount);
                    appendPage(loadedItems);
                } else if (this.currentPage < this.lastBatchIndex) {
                    this.fromIndex = this.toIndex;
                    this.toIndex = this.fromIndex + 20;
                    List tempList = new ArrayList();
                    int i = this.fromIndex;
                    do {
                    	if (i < this.toIndex) {
                    		tempList.add((HashMap) loadedItems.get(i));
                            i++;
                    	} else {
                    		break;
                    	}
                    } while (true);
                    this.currentAdapter = new HistoryPageAdapter(this, tempList, currentAccount);
                    appendPage(tempList);
                } else if (this.currentPage == this.lastBatchIndex) {
                    this.fromIndex = this.toIndex;
                    List tempList = new ArrayList();
                    int i = this.fromIndex;
                    do {
                    	if (i < loadedItems.size()) {
                    		tempList.add((HashMap) loadedItems.get(i));
                            i++;
                    	} else {
                    		break;
                    	}
                    } while (true);
                    // Counts the rows needed to fill this page; for example, 25 loaded items leave
                    // 5 here and need 20 - 25 % 20 = 15, which also becomes the offset of the next
                    // query.
                    this.nextQueryOffset = 20 - loadedItems.size() % 20;
                    List queryResult = CoreControler.chatDatabase.queryHistoryPage(queryOffset, nextQueryOffset, contactId, contact.getId(), CoreControler.account.getId(), year, monthDay);
                    tempList.addAll(queryResult);
                    this.currentAdapter = new HistoryPageAdapter(this, tempList, currentAccount);
                    appendPage(tempList);
                } else if (this.currentPage > this.lastBatchIndex) {
                    queryOffset = nextQueryOffset;
                    nextQueryOffset = queryOffset + 20;
                    List history = CoreControler.chatDatabase.queryHistoryPage(queryOffset, 20, contactId, contact.getId(), CoreControler.account.getId(), year, monthDay);
                    this.currentAdapter = new HistoryPageAdapter(this, history, currentAccount);
                    appendPage(history);
                }
            }
            // The shown number is one past the loaded index, which is the 1-based number of the
            // page now on screen.
            currentPageView.setText(currentPage + 1 + "");
        } else {
            // Past the last page, only the next button changes.
            nextButton.setImageResource(R.drawable.next_disabled);
            nextButton.setEnabled(false);
        }
    }


    @Override
	public final void onReady2() {
    	super.onReady2();
        // Night styling: translucent night background, a black title bar and white title text.
        findViewById(R.id.history_bg).setBackgroundResource(R.drawable.reg_translucent_night);
        findViewById(R.id.history_bg_color).setBackgroundColor(0xFF000000);
        TextView tv = (TextView) findViewById(R.id.history_title);
        tv.setBackgroundColor(0xFF000000);
        tv.setTextColor(-1);
	}

    @Override
    public final void onNotReady() {
    	super.onNotReady();
        // Restores the day drawables and the black title text that onReady2 replaced.
        findViewById(R.id.history_bg).setBackgroundResource(R.drawable.reg_translucent);
        findViewById(R.id.history_bg_color).setBackgroundResource(R.drawable.contacts_background);
        TextView tv = (TextView) findViewById(R.id.history_title);
        tv.setBackgroundResource(R.drawable.title);
        tv.setTextColor(0xFF000000);
    }
    
    @Override
	public final String getActivityName() {
		return "cn.syvilor.messenger.activity.HistoryActivity";
	}
	
	@Override
    public void onClick(View v) {
		// Every click first re-reads the page cursor from the shown number.
		currentPage = Integer.valueOf(currentPageView.getText().toString());
        switch(v.getId()) {
        case R.id.history_btn_del:
        	// The confirmation appears only when there is at least one page.
        	if(totalPages > 0) {
        		new TitleDialogBuilder(this)
        				.setTitleWithIcon(getString(R.string.dialog_title_prompt), R.drawable.pop_icon_about)
        				.setMessage(R.string.history_del)
        				.setPositiveButton(R.string.dialog_str_ensure, new DialogInterface.OnClickListener() {
        					@Override
        					public void onClick(DialogInterface dialog, int which) {
        						dialog.dismiss();
        						clearHistory(contactId);
        					}
        				}).setNegativeButton(R.string.cancel, null)
        				.create().show();
        	}
        	break;
        case R.id.history_bar3:
            loadCurrentPage();
            break;
        case R.id.history_bar2:
            // Previous works only from page 2 on and rebuilds the page before the shown one from
            // allItems without querying; for example, a shown 3 copies indexes 20 to 39 and shows
            // 2.
            if (currentPage > 1) {
                this.nextButton.setEnabled(true);
                List currentPageItems = new ArrayList();
                int startIndex = (this.currentPage - 2) * 20;
                int endIndex = (this.currentPage - 1) * 20;
                if (startIndex >= 0) {
                    ;
                } else {
                    startIndex = 0;
                }
                do {
                	if (startIndex < endIndex) {
                        currentPageItems.add((HashMap) allItems.get(startIndex));
                        startIndex++;
                	} else {
                		break;
                	}
                } while (true);
                currentPageView.setText(currentPage -1  + "");
                this.currentAdapter = new HistoryPageAdapter(this, currentPageItems, CoreControler.account.getId());
                listView.setAdapter(this.currentAdapter);
            } else {
                this.previousButton.setEnabled(false);
            }
            break;
        case R.id.history_btn_back:
            super.goBack();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Set before super.onCreate so the value is already in place when the base class's
    	// onCreate runs.
    	activityMode = 3;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        Resources resources = getResources();
        
        lightBlueColor = resources.getColor(R.color.register_lightblue);
        deleteAllButton = (ImageButton) findViewById(R.id.history_btn_del);
        deleteAllButton.setOnClickListener(this);
        previousButton = (ImageButton) findViewById(R.id.history_bar2);
        previousButton.setOnClickListener(this);
        nextButton = (ImageButton) findViewById(R.id.history_bar3);
        nextButton.setOnClickListener(this);
        currentPageView = (TextView) findViewById(R.id.current_page);
        totalPageView = (TextView) findViewById(R.id.total_page);
        ((ImageButton) findViewById(R.id.history_btn_back)).setOnClickListener(this);

        // The contact is resolved as in ContactInfoActivity, from the group registry when
        // CURR_CONTACTGID is present and otherwise through ChatController.lookupContact; it must
        // resolve, since getEmail is called on it below.
        String senderId = getIntent().getStringExtra("CURR_CONTACTCID");
        String groupId = null;
        try {
        	groupId = getIntent().getStringExtra("CURR_CONTACTGID");
        } catch (Exception ex) {
        	
        }
        if (groupId != null) {
            this.contact = (Buddy) ((ContactRegistry) CoreControler.groupMap.get(groupId)).contacts
                    .get(senderId);
        } else {
            this.contact = ChatController.lookupContact(senderId);
        }
        // The contact's email is the id used for the in-memory groups, counts, queries and
        // deletion on this screen.
        this.contactId = contact.getEmail();
        
        String currentDate = DateUtil.format(new Date());
        // The first four characters of the formatted date become year and characters 5 to 9 become
        // monthDay, so DateUtil.format must return at least ten characters.
        this.year = currentDate.substring(0, 4);
        this.monthDay = currentDate.substring(5, 10);
        listView = (ListView) findViewById(R.id.listView1);
        ArrayList<ContactGroup> localMessageGroups = new ArrayList<ContactGroup>(CoreControler.contactMap.values());
        this.localMessages = new ArrayList();
        for (int index = 0; index < localMessageGroups.size(); index++) {
        	ContactGroup group = (ContactGroup) localMessageGroups.get(index);
            if (!contactId.equals(group.getGroupName())) {
            	continue;
            }
            for(int i = 0; i < group.getMembers().size(); i++) {
            	HashMap<String, String> record = new HashMap<String, String>();
            	// Level 0 lines appear under the signed-in account's id and all others under the
            	// contact's display name; type keeps the level as text.
            	if (((ChatLine) group.getMembers().get(i)).getLevel() == 0) {
            		record.put("email", CoreControler.account.getId());
            	} else {
            		record.put("email", contact.getDisplayName());
            	}
            	record.put("type", new StringBuilder().append(((ChatLine) group.getMembers().get(i)).getLevel()).toString());
            	record.put("message", ((ChatLine) group.getMembers().get(i)).getText());
            	record.put("time", DateUtil.format(((ChatLine) group.getMembers().get(i)).getTimestamp()));
            	this.localMessages.add(record);
            }
        }
        
        this.localMessageCount = localMessages.size();
        // countHistory gives the stored record count for this id; queryHistory returns the rows
        // for year and monthDay.
        this.totalRecordCount = CoreControler.chatDatabase.countHistory(this.contactId);
        List dbMessages = CoreControler.chatDatabase.queryHistory(contactId, contact.getId(), CoreControler.account.getId(), year, monthDay);
        // The today header, holding only a message key, is added only when there is at least one
        // queried or in-memory message.
        if(localMessageCount + dbMessages.size() > 0) {
            HashMap<String, String> record = new HashMap<String, String>();
        	record.put("message", getString(R.string.history_today));
        	this.loadedItems.add(record);
        	this.loadedItems.addAll(dbMessages);
            this.loadedItems.addAll(localMessages);
        }
        // A before header marks that stored records remain beyond those just queried.
        if(this.totalRecordCount - dbMessages.size() > 0) {
        	HashMap<String, String> record = new HashMap<String, String>();
        	record.put("message", getString(R.string.history_before));
        	this.loadedItems.add(record);
        }
        // For example, 1 header, 14 queried rows, 9 in-memory lines and a before header make 25
        // loaded rows, so lastBatchIndex is 1; with 50 stored records, totalItemCount is 25 + 36 =
        // 61 and totalPages is 4.
        this.lastBatchIndex = this.loadedItems.size() / 20;
        this.totalItemCount = this.loadedItems.size() + this.totalRecordCount - dbMessages.size();
        
        this.totalPages = this.totalItemCount % 20 == 0 ? this.totalItemCount / 20 : this.totalItemCount / 20 + 1;
        // The starting cursor comes from the layout's initial page text.
        this.currentPage = Integer.valueOf(currentPageView.getText().toString());
        totalPageView.setText(totalPages + "");
        if (totalPages == 0) {
            showEmptyState();
        } else {
            loadCurrentPage();
        }
    }
}
