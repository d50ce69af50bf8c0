/*
 * Shows the signed-in user's header (avatar, status icon, status text, nickname, signature) above
 * an expandable contact list, and handles searching, sorting, presence changes, profile edits and
 * avatar replacement. The contact data lives in static fields on CoreControler (groupMap,
 * sortType, lastSortType, listDirty, expandedGroups); refreshContactList reads sortType and
 * rebuilds the adapter only when listDirty is set, otherwise it just notifies the current adapter.
 * onRestoreState is the shared refresh path: it updates the progress overlay and the list, then
 * uses the first string of its Vector argument to pick a header, list or advertisement update. An
 * advertisement image sits either in a fixed bottom layout or as a list footer, depending on
 * whether the list content would reach it. New avatars arrive through onActivityResult and go to
 * processAvatarFile, which rewrites the image as a 96 x 96 PNG in place and posts upload events.
 */
package cn.syvilor.messenger.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvilor.messenger.R;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.model.Buddy;
import cn.syvilor.messenger.model.UserAccount;
import cn.syvilor.messenger.model.ContactRegistry;
import cn.syvilor.messenger.support.DebugLog;
import cn.syvilor.messenger.support.StringUtils;
import cn.syvilor.messenger.view.TitleDialogBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The activity acts as its own dismiss, text-watcher, click, child-click and group-click listener,
 * so every one of these callbacks runs on this single instance and shares its fields.
 */
public class ContactListActivity extends BaseActivity
		implements DialogInterface.OnDismissListener,
		TextWatcher, View.OnClickListener,
		ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
	/**
	 * Returned by getActivityName.
	 */
	public static String className = "cn.syvilor.messenger.activity.ContactListActivity";

	/** <code>context</code> : 应用上下文 {@link Context} */
	private Context context;

	/**
	 * Both this layout and blankBackLayout are registered with onClick, but their ids fall into
	 * its default branch, so tapping them only clears the search field's focus.
	 */
	private RelativeLayout clearFocusLayout;

	private ExpandableListView contactListView;
	/**
	 * Replaced each time the list is rebuilt (setGroupList, setContactList and the search case of
	 * refreshContactList). It stays null if the list setup in onCreate throws, which is why
	 * onResume checks it before notifying.
	 */
	private ContactListAdapter contactAdapter;
	private LayoutInflater inflater;

	/**
	 * Fixed advertisement area at the bottom of the screen. It is made visible when the list
	 * content ends above it and hidden when the advertisement is moved into the list footer.
	 */
	private LinearLayout adLayout;

	/** <code>searchEditText</code> 搜索用的编辑控制 */
	EditText searchEditText;

	private ImageView iconImageView;
	/** <code>iconView</code> 状态图标控制 */
	private ImageView iconView;
	/** <code>onlineStatusView</code> 在线状态 显示控制 */
	public TextView onlineStatusView;
	public TextView profileView;
	/** <code>searchView</code> 搜索用控制 */
	private TextView searchView;
	public TextView nicknameView;
	/** <code>blankBackLayout</code> 空白背景区域 */
	private RelativeLayout blankBackLayout;

	/**
	 * Holds the most recently built dialog. Only the profile dialog is given the dismiss listener
	 * that makes the nickname and signature views clickable again.
	 */
	public Dialog dialog2;

	/** <code>avatarBitmap</code> 头像 图像控制 */
	private Bitmap avatarBitmap = null;

	/**
	 * Re-inflated by every updateFooterView call, which first removes the previous instance from
	 * the list so the list carries at most one such footer.
	 */
	private LinearLayout footerView;
	/**
	 * This id and hiddenGroupId are used as the names of the two status registries built in sort
	 * type 3; onlineGroupId is also the group passed to snapshotContacts in sort type 1.
	 */
	String onlineGroupId = "0";
	String hiddenGroupId = "1";
	/** <code>searchGroupId</code> 搜索用列表ID */
	private String searchGroupId = "2";
	/** <code>searchGroups</code> 搜索用列表对象 */
	private ArrayList searchGroups = new ArrayList();

	/** <code>imageSuffixes</code> 允许作为头像的图像文件后缀 */
	private final String imageSuffixes[] = {
			".jpg",
			".jpeg",
			".gif",
			".png",
			".gif"
	};
	/**
	 * Output target that pickAvatarImage and the crop intent in onActivityResult pass as the
	 * "output" extra, and that the request-2 and request-3 results read back. processAvatarFile
	 * reassigns it to the rewritten file and sets it to null at the end of a successful decode and
	 * write.
	 */
	File cropOutputFile;
	int reservedCountA,
			reservedCountB;





	/**
	 * <p>修改昵称/个性签名的对话框
	 *
	 * @param iInitialIndex 1 时聚焦昵称输入框，2 时聚焦签名输入框
	 */
	private void showProfileEditDialog(int iInitialIndex) {
		//昵称和签名修改输入框
		LinearLayout changeview = (LinearLayout) getLayoutInflater().inflate(R.layout.modify_profile, null);

		final EditText nick_nameView = ((EditText) changeview.findViewById(R.id.modify_et_nickname));
		final EditText profile_txtView = (EditText) changeview.findViewById(R.id.modify_et_profile);

		// The dialog reads the current account from CoreControler; a null nickname or signature is
		// shown as empty text rather than the string "null".
		final UserAccount self = CoreControler.account;
		String nickNameStr = self.getDisplayName();

		nick_nameView.setText(nickNameStr == null ? "" : nickNameStr);

		String profile_txt = self.getProfileText();
		profile_txtView.setText(profile_txt == null ? "" : profile_txt);

		// Any value other than 1 or 2 requests focus on neither field.
		switch (iInitialIndex) {
			case 1:
				nick_nameView.requestFocus();
				break;

			case 2:
				profile_txtView.requestFocus();
				break;
		}

		// The save listener receives both edit fields, the account and the nickname and signature
		// as they were when the dialog opened.
		dialog2 = new TitleDialogBuilder(this).
				setTitleWithIcon(getString(R.string.contact_profile),
						R.drawable.pop_icon_modify).
				setView(changeview).
				setPositiveButton(R.string.dialog_str_ensure, new ContactEditSaveListener(
						this, nick_nameView, self, profile_txtView,
						nickNameStr, profile_txt)).
				setNegativeButton(R.string.cancel, null).
				create();
		// onClick disables the nickname and signature views before opening this dialog; the
		// dismiss listener re-enables them however the dialog closes.
		dialog2.setOnDismissListener(this);
		dialog2.show();
	}

	/**
	 * <p>根据列表内容高度决定广告显示在底部还是作为列表尾部
	 *
	 * @param child_item_div 分组项的高度
	 * @param group_position 分组位置
	 * @param group_item_div 好友子项的高度
	 */
	private void adjustFooterLayout(int child_item_div, int group_position, int group_item_div) {
		System.out.println(0 + " "+ child_item_div + " "+ group_position + " "+ group_item_div);

		/* 列表内容的总高度 */
		int total_height = 0;
		// Estimates the list's content height: every group header counts once, and each expanded
		// group adds its contact count times the child row height. Note that onGroupClick passes
		// the header height as the first argument and the child height as the third. Example: 3
		// groups with 50 px headers, one expanded with 4 contacts of 60 px, gives 150 + 240 = 390.
		int groupCount = contactAdapter.getGroups().size();
		// Expansion states are captured before any change because calling setAdapter on an
		// ExpandableListView starts with every group collapsed; expandGroups reapplies them
		// afterwards.
		boolean[] groupStatus = new boolean[groupCount];
		total_height += (child_item_div * groupCount);
		for (int i = 0; i < groupCount; i++) {
			boolean isExpanded = contactListView.isGroupExpanded(i);
			groupStatus[i] = isExpanded;
			if (isExpanded) {
				ContactRegistry grouphash = (ContactRegistry) contactAdapter.getGroups().get(i);
				total_height += (grouphash.contacts.size() * group_item_div);
			}
		}

		RelativeLayout ll_serach = (RelativeLayout) findViewById(R.id.serach_L);

		// When the estimate exceeds the space above the fixed advertisement (its top minus its own
		// height minus the search bar height), the advertisement moves into a list footer;
		// otherwise the fixed area is shown and any footer is removed.
		if (total_height > (adLayout.getTop() - adLayout.getHeight() - ll_serach.getHeight())) {
			adLayout.setVisibility(View.GONE);

			updateFooterView();
			contactListView.addFooterView(footerView);
			// The adapter is set again after the footer change, which collapses all groups, so the
			// saved expansion states are restored right after.
			contactListView.setAdapter(contactAdapter);
			this.expandGroups(groupStatus);
		} else {
			adLayout.setVisibility(View.VISIBLE);
			// 移除列表底部的广告
			if (footerView != null) {
				contactListView.removeFooterView(footerView);
				contactListView.setAdapter(contactAdapter);
				this.expandGroups(groupStatus);
			}
		}
	}

	/**
	 * Accepts a file only when it exists, is a regular file and its name ends in one of
	 * imageSuffixes; anything else returns without effect. The request-2 branch of
	 * onActivityResult catches any exception thrown from here and shows a file-type error.
	 */
	private void processAvatarFile(File file) {
		/** <code>isImageFile</code> 文件是否为支持的头像图片 */
		boolean isImageFile = false;

		if (file == null) {
			isImageFile = false;
		} else if (!file.exists()) {
			isImageFile = false;
		} else {
			// 只处理普通文件
			if (!file.isFile()) {
				isImageFile = false;
			} else {
				final String suffix;

				final String filename = file.getName();
				// The suffix starts at the last dot and includes it, lowercased. Example: "me.PNG"
				// gives ".png", which matches; "photo" has no dot and is rejected; "a.bmp" matches
				// no entry.
				final int dot_index = filename.lastIndexOf(".");
				if (dot_index < 0) {
					isImageFile = false;
				} else {
					suffix = filename.substring(dot_index, filename.length()).toLowerCase();

					if (suffix != "") {

						isImageFile = false;

						// 验证 文件 后缀
						for (int i = 0; i < imageSuffixes.length; i++) {
							if (suffix.equals(imageSuffixes[i])) {
								isImageFile = true;
								break;
							}
						}
					} else {
						isImageFile = false;
					}
				}
			}
		}

		if (isImageFile) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds are read first so the decode can be downsampled towards 96 x 96.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			// Sample size is the shorter side divided by 96, but at least 1. Example: a 1000 x 800
			// image gives 800 / 96 = 8 and decodes at about 125 x 100; a 50 x 50 image gives 0,
			// raised to 1.
			options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 96);
			options.inJustDecodeBounds = false;

			avatarBitmap = BitmapFactory.decodeFile(file.getPath(), options);
			Bitmap src = avatarBitmap;
			int width = src.getWidth();
			int height = src.getHeight();
			float scaleWidth, scaleHeight;
			// The two factors are computed separately, so a non-square decode is stretched to
			// exactly 96 x 96. Example: 125 x 100 scales by 0.768 and 0.96.
			scaleWidth = (float) 96 / width;
			scaleHeight = (float) 96 / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap dstbmp = Bitmap.createBitmap(src,
					0, 0,
					width, height,
					matrix, true);
			// The source bitmap is released once a scaled copy exists. avatarBitmap still refers
			// to it, so it must not be drawn after this. A 96 x 96 source is its own copy and stays.
			if (dstbmp != src) src.recycle();
			BitmapDrawable drawable = new BitmapDrawable(dstbmp);

			Bitmap point = drawable.getBitmap();
			FileOutputStream outputStream = null;
			try {
				// The stream overwrites the chosen file itself, so the original image is replaced
				// by the PNG. If the file cannot be opened for writing, the method returns before
				// any size check or upload.
				outputStream = new FileOutputStream(new File(file.getPath()));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			if (point != null) {
				point.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			}
			try {
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// point is the scaled bitmap, recycled only after it has been written and the stream
			// closed.
			point.recycle();
			cropOutputFile = new File(file.getPath());
			long length = cropOutputFile.length();

			// The limit is 900 KiB (921600 bytes); a zero-length result is reported as too small.
			// Both cases skip the upload.
			if (length > 900L * 1024L) {
				Toast.makeText(this, getText(R.string.text_pixel_too_high),
						Toast.LENGTH_LONG).show();
			} else if (length <= 0) {
				Toast.makeText(this, getText(R.string.text_pixel_too_small),
						Toast.LENGTH_LONG).show();
			} else {
				String filesize = cropOutputFile.length() + "";
				// The upload flag is set before the two events are posted: event 27 carries the
				// size as a string, then event 20 carries the absolute path.
				CoreControler.uploadingIcon = true;
				CoreControler.instance.postEvent(
						27,
						new Object[] { filesize });
				CoreControler.instance.postEvent(
						20,
						new Object[] { cropOutputFile.getAbsolutePath() });
			}

			// Reached after each of the three size branches, so the field is null again after
			// every decoded and written file.
			cropOutputFile = null;
		}
	}

	/**
	 * Each of these two setters builds a new adapter and sets it, which leaves every group
	 * collapsed; callers that need expansion must re-expand afterwards.
	 */
	private void setContactList(ArrayList contactList, boolean groups) {
		contactAdapter = new ContactListAdapter(this, contactList, groups);
		contactListView.setAdapter(contactAdapter);
	}

	private void setGroupList(Hashtable grouphash) {
		contactAdapter = new ContactListAdapter(this, grouphash);
		contactListView.setAdapter(contactAdapter);
	}

	/**
	 * Indexes are group positions at the moment the array was captured, so the group order must
	 * not change between capture and this call.
	 */
	private void expandGroups(boolean[] groupStatus) {
		for (int i = 0; i < groupStatus.length; i++) {
			if (groupStatus[i]) {
				contactListView.expandGroup(i);
			}
		}
	}

	/** 点击广告后按广告类型打开对应内容 */
	static void openAdvertisement(ContactListActivity activity) {
		// Types 1 and 4 open the link in tab 2. Type 2 splits the link into a number and a text to
		// send as SMS. Type 3 calls the link as a phone number. Other types do nothing.
		switch (CoreControler.instance.getAdInfo().type) {
		case 1:
		case 4:
			// The link is stored before tab 2 is selected, the same route the feedback menu item
			// uses.
			WebInfoActivity.pendingUrl = CoreControler.instance.getAdInfo().link;
			((MainActivity) activity.getParent()).selectTab(2);
			break;
		case 2:
			String[] parts = StringUtils.splitPair(CoreControler.instance.getAdInfo().link);
			sendSms(parts[0], parts[1]);
			break;
		case 3:
			activity.callPhone(CoreControler.instance.getAdInfo().link);
			break;
		default:
			break;
		}
		// Posted after every type, including ones that do nothing.
		CoreControler.instance.postEvent(17, new Object[] { Byte.valueOf((byte) 2) });
	}

	/** 从相册选择并裁剪头像 */
	static void pickAvatarImage(ContactListActivity activity) {
		// Asks for a square (1:1) crop written to cropOutputFile. Request code 2 is handled by the
		// first branch of onActivityResult.
		Intent intent = new Intent("android.intent.action.GET_CONTENT");
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("output", Uri.fromFile(activity.cropOutputFile));
		intent.putExtra("outputFormat", "JPEG");
		activity.startActivityForResult(Intent.createChooser(intent, "select picrure"), 2);
	}

	/** 拍照作为头像，需要已挂载 SD 卡 */
	static void takeAvatarPhoto(ContactListActivity activity) {
		// Request code 9 is not matched by requestCode in onActivityResult; a camera result comes
		// back through the resultCode 2 branch, which reads the "path" extra and starts the crop
		// with request code 3.
		if (Environment.getExternalStorageState().equals("mounted")) {
			activity.startActivityForResult(new Intent(activity, ConversationCameraActivity.class), 9);
		} else {
			Toast.makeText(activity.getApplicationContext(), R.string.check_sd, Toast.LENGTH_LONG).show();
		}
	}

	private void refreshProfile() {
		UserAccount self = CoreControler.account;
		if (self != null && self.getBitmap() != null) {
			iconImageView.setImageBitmap(self.getBitmap());
		} else {
			iconImageView.setImageBitmap(null);
		}
		if (self != null) {
			iconView.setImageDrawable(self.getStatusDrawable());
		}

		// While logged in, the status text is the account's state text in parentheses; otherwise
		// the offline string is shown.
		if (CoreControler.loggedIn) {
			onlineStatusView.setText("(" + self.getStateText() + ")");
		} else {
			onlineStatusView.setText(getString(R.string.state_offline));
		}
		if (self != null && self.getProfileText() != null
				&& !"".equals(self.getProfileText().trim())) {
			SpannableString contact = StringUtils.toSpannable(this, self.getProfileText());
			profileView.setText(contact);
		} else {
			// An empty or blank signature is replaced by a run of spaces instead of empty text.
			this.profileView.setText("              ");
		}
		if (self != null) {
			SpannableString sid = StringUtils.toSpannable(this, self.getDisplayName());
			nicknameView.setText(sid);
		}
		// searchView is assigned here, and onReady2 and onNotReady use it, so this method must run
		// before either of them; onCreate calls it before any menu action is possible.
		searchView = (TextView) findViewById(R.id.serach);
		// Night mode gives a 1 px black divider; day mode uses a transparent divider of zero
		// height.
		if (CoreControler.nightMode) {
			contactListView.setDivider(new ColorDrawable(Color.BLACK));
			contactListView.setDividerHeight(1);
		} else {
			contactListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
			contactListView.setDividerHeight(0);
		}
	}

	/**
	 * <p>重新创建列表底部的广告视图
	 */
	private void updateFooterView() {
		// Both branches inflate a fresh footer after removing the old one; only when an
		// advertisement image exists does the footer show it and get the advertisement touch
		// listener.
		if (CoreControler.instance.getAdInfo() != null &&
				CoreControler.instance.getAdInfo().image != null) {
			if (footerView != null) {
				contactListView.removeFooterView(footerView);
			}
			footerView = (LinearLayout) inflater
					.inflate(R.layout.addnew_layout, null);
			((ImageView) footerView.findViewById(R.id.adImage_2))
					.setImageBitmap(CoreControler.instance.getAdInfo().image);
			footerView
					.setOnTouchListener(new ContactListAdTouchListener(
							ContactListActivity.this));
		} else {
			if (footerView != null) {
				contactListView.removeFooterView(footerView);
			}
			footerView = (LinearLayout) inflater
					.inflate(R.layout.addnew_layout, null);
			((ImageView) footerView.findViewById(R.id.adImage_2))
					.setImageBitmap(null);
		}
	}

	/**
	 * <p>按当前排序方式刷新 好友列表
	 */
	private void refreshContactList() {
		// Does nothing while groupMap is null. sortType selects the layout: 0 uses groupMap
		// directly, 1 uses a snapshot under onlineGroupId, 2 shows searchGroups and 3 groups
		// contacts by state.
		Hashtable grouphash = CoreControler.groupMap;

		if (grouphash != null) {
			switch (CoreControler.sortType) {
			case 0:
				// A dirty flag forces a rebuild; otherwise the existing adapter is only notified.
				// If that notification throws, the flag is set again so the next call rebuilds.
				if (CoreControler.listDirty) {
					setGroupList(grouphash);
					CoreControler.listDirty = false;
				} else {
					try {
						contactAdapter.notifyDataSetChanged();
					} catch (java.lang.Exception e) {
						CoreControler.listDirty = true;
					}
				}
				break;
			case 1:
				if (CoreControler.listDirty) {
					ArrayList contactList = CoreControler.chatController
							.snapshotContacts(this.onlineGroupId);
					this.setContactList(contactList, true);
					CoreControler.listDirty = false;
				} else {
					try {
						contactAdapter.notifyDataSetChanged();
					} catch (java.lang.Exception e) {
						CoreControler.listDirty = true;
					}
				}
				break;
			case 2:
				if (CoreControler.listDirty) {
					// Search results always form one group, so only group 0 is expanded.
					contactAdapter = new ContactListAdapter(this, searchGroups);
					contactListView.setAdapter(contactAdapter);
					contactListView.expandGroup(0);
					CoreControler.listDirty = false;
				} else {
					try {
						contactAdapter.notifyDataSetChanged();
					} catch (java.lang.Exception e) {
						CoreControler.listDirty = true;
					}
				}
				break;

			case 3:
				// Unlike the other cases, this one rebuilds the two status groups on every call,
				// whether or not the list is dirty.
				String onlineTitle = this.onlineGroupId;
				String hiddenTitle = this.hiddenGroupId;
				Hashtable ht = CoreControler.groupMap;
				ArrayList groups = new ArrayList();
				ArrayList offlineArrayList = new ArrayList();
				ArrayList onlineArrayList = new ArrayList();
				ArrayList c_list = new ArrayList();
				ArrayList z_list = new ArrayList();
				Iterator<ContactRegistry> it = ht.values().iterator();
				while (it.hasNext()) {
					ContactRegistry reg = (ContactRegistry) it.next();
					Collection<Buddy> values = reg.contacts.values();
					Iterator<Buddy> contactIterator = values.iterator();
					while (contactIterator.hasNext()) {
						Buddy co = contactIterator.next();
						// State 0 goes to the second group, state 1 to the first; states 2 and 4
						// are appended after the state-1 contacts, in that order, and any other
						// state appears in neither group. Example: states 1, 4, 0, 2, 1 give a
						// first group ordered 1, 1, 2, 4 and a second group holding the 0.
						switch (co.getState()) {
						case 0:
							offlineArrayList.add(co);
							break;
						case 1:
							onlineArrayList.add(co);
							break;
						case 2:
							c_list.add(co);
							break;
						case 4:
							z_list.add(co);
							break;
						default:
							break;
						}
					}
				}
				onlineArrayList.addAll(c_list);
				onlineArrayList.addAll(z_list);

				ContactRegistry onlineReg = new ContactRegistry();
				onlineReg.setName(onlineTitle);

				for (int i = 0; i < onlineArrayList.size(); i++) {
					onlineReg.addContact((Buddy) onlineArrayList.get(i));
				}
				// The group names stay the ids "0" and "1"; the visible titles come from the
				// description strings.
				onlineReg.setDescription(CoreControler.instance
						.getApplicationContext().getString(R.string.state_str_online));
				groups.add(onlineReg);

				ContactRegistry offlineReg = new ContactRegistry();
				offlineReg.setName(hiddenTitle);
				for (int i = 0; i < offlineArrayList.size(); i++) {
					offlineReg.addContact((Buddy) offlineArrayList.get(i));
				}
				offlineReg.setDescription(CoreControler.instance
						.getApplicationContext().getString(R.string.state_str_hide));
				groups.add(offlineReg);

				// The built list is also kept on CoreControler.statusRegistries before becoming
				// the adapter data.
				CoreControler.statusRegistries = groups;
				this.setContactList(CoreControler.statusRegistries, false);
				// setContactList collapsed everything, so the positions saved in expandedGroups
				// are re-expanded.
				if (CoreControler.expandedGroups.size() > 0) {
					for (int i = 0; i < CoreControler.expandedGroups.size(); i++) {
						contactListView
								.expandGroup((Integer) CoreControler.expandedGroups.get(i));
					}
				}
				try {
					contactAdapter.notifyDataSetChanged();
				} catch (java.lang.Exception e) {
					CoreControler.listDirty = true;
				}
				// After this case the dirty flag is always false, even if the notification above
				// set it.
				if (CoreControler.listDirty) {
					CoreControler.listDirty = false;
				}
				break;
			}
		}
	}

	/**
	 * 【在线状态选择】对话框
	 */
	private void showStatusDialog() {
		// Item order is free, busy, away, show-offline. The account state maps to the preselected
		// row as 1 to 0, 2 to 1, 4 to 2 and 0 to 3; any other state preselects row 0.
		final String[] items = {
				getString(R.string.state_str_free),
				getString(R.string.state_str_busy),
				getString(R.string.state_str_away),
				getString(R.string.state_str_dispaly_offline) };

		int showLineId = 0;

		final int state = CoreControler.account.getState();
		switch (state) {
		case 1:
			showLineId = 0;
			break;
		case 4:
			showLineId = 2;
			break;
		case 2:
			showLineId = 1;
			break;
		case 0:
			showLineId = 3;
			break;
		default:
			showLineId = 0;
			break;
		}

		// The selected row is handled by PresenceSelectListener.
		dialog2 = new TitleDialogBuilder(this).setTitleWithIcon(
				getString(R.string.update_online_status),
				R.drawable.pop_icon_choose).setSingleChoiceItems(items,
				showLineId, new PresenceSelectListener(this)).show();
	}

	/**
	 * Entries are Integer group positions. afterTextChanged clears the list on every search edit,
	 * so after a search nothing is re-expanded from it.
	 */
	private void expandOpenGroups() {
		if (!CoreControler.expandedGroups.isEmpty()) {
			for (int i = 0; i < CoreControler.expandedGroups.size(); i++) {
				contactListView
						.expandGroup((Integer) CoreControler.expandedGroups.get(i));
			}
		}
	}

	/** 夜间模式下 对好友列表各控件的设定 */
	@Override
	public final void onReady2() {
		// Switches the header, search box, add button and profile texts to dark styling;
		// onNotReady sets the same views back to the light styling.
		super.onReady2();
		findViewById(R.id.Liner1).setBackgroundColor(Color.BLACK);
		searchView.setBackgroundResource(R.drawable.sreachedittext_style_night);
		searchView.setTextColor(Color.WHITE);
		findViewById(R.id.add).setBackgroundResource(
				R.drawable.add_linkman_style_night);
		findViewById(R.id.serach_L).setBackgroundResource(
				R.drawable.serach_bg_night);
		findViewById(R.id.blankBack).setBackgroundColor(Color.BLACK);
		onlineStatusView.setTextColor(Color.WHITE);
		profileView.setTextColor(Color.WHITE);
		nicknameView.setTextColor(Color.WHITE);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onRestoreState(final Object data) {
		// Tag "1" is checked before "0", so when both are pending the contact-pull message wins.
		// With neither tag, the overlay still shows while a pull is in progress and is hidden
		// otherwise. A null tag list leaves the overlay as it is.
		if (CoreControler.pendingSyncTags != null) {
			if (CoreControler.pendingSyncTags.contains("1")) {
				showUpdateView();
				showProgress();
				showNotify(getString(R.string.onPullingContactList));
			} else if (CoreControler.pendingSyncTags.contains("0")) {
				showUpdateView();
				showProgress();
				showNotify(getString(R.string.onSync));
			} else if (CoreControler.pullingContactList) {
				showUpdateView();
				showProgress();
				showNotify(getString(R.string.onPullingContactList));
			} else {
				hideUpdateView();
			}
		}

		// Login status 1 shows the login progress message and 7 hides the overlay; other values
		// leave it unchanged.
		switch (CoreControler.loginStatus) {
		case 1:
			showUpdateView();
			showProgress();
			showNotify(getString(R.string.onLogin));
			break;
		case 7:
			hideUpdateView();
			break;
		}

		// The list is refreshed and saved expansions reapplied before the argument is examined, so
		// a null or empty Vector still refreshes the list and then returns.
		Vector<String> vector = (Vector<String>) data;
		if (CoreControler.groupMap != null) {
			refreshContactList();
		}

		this.expandOpenGroups();

		if (vector == null || vector.size() <= 0) {
			return;
		}

		UserAccount self = CoreControler.account;
		//显示自己的头像
		if ("U_ICON".equals(vector.get(0)) && self.getBitmap() != null) {
			this.iconImageView.setImageBitmap(self.getBitmap());
		}
		if ("U_C".equals(vector.get(0))) {
			this.refreshContactList();
		} else if ("U_SELF".equals(vector.get(0))) {
			String tempString = self.getDisplayName();
			SpannableString contactscreen = StringUtils.toSpannable(this, tempString);
			// The nickname falls back to the account string when the display name is empty.
			this.nicknameView
					.setText(StringUtils
							.isNotEmpty(tempString)
							? contactscreen
							: self.getAccount());
			SpannableString contact = StringUtils.toSpannable(this,
					self.getProfileText());
			profileView.setText(contact);
		} else if ("U_STATE".equals(vector.get(0))) {
			DebugLog.logVerbose("states="
					+ CoreControler.account.getStatusText());
			this.onlineStatusView.setText("("
					+ CoreControler.account.getStateText() + ")");
			this.iconView.setImageDrawable(self.getStatusDrawable());
			this.refreshContactList();
		} else if (("ADG").equals(vector.get(0)) && null != contactListView) {
			// The advertisement is placed only once: adShown is set at the end. When the condition
			// fails, including on any later "ADG" call after placement, the else branch clears the
			// fixed image.
			if (null != CoreControler.instance.getAdInfo()
					&& null != CoreControler.instance.getAdInfo().image
					&& !CoreControler.adShown) {
				int[] contactListLoc = {-1, -1};
				int[] toolbarloc = {-1, -1};

				contactListView.getLocationOnScreen(contactListLoc);
				int contactListTop = contactListLoc[1];
				int contactListHeight = contactListView.getHeight();
				((ImageView) findViewById(R.id.adImage))
						.setImageBitmap(CoreControler.instance.getAdInfo().image);
				getParent().findViewById(R.id.toolbar_in_main)
						.getLocationOnScreen(toolbarloc);

				int toolbarTop = toolbarloc[1];
				int adHeight = CoreControler.instance.getAdInfo().image.getHeight();
				// Compares the list's bottom edge with the toolbar top minus the image height.
				// Example: list top 100 and height 500 give 600; toolbar top 800 and image height
				// 120 give 680; 600 < 680, so the fixed area is used and any footer is removed.
				if (contactListTop + contactListHeight < toolbarTop - adHeight) {
					if (contactListView.getFooterViewsCount() != 0) {
						// 去掉底部的广告
						contactListView.removeFooterView(footerView);
					}
					adLayout.setVisibility(View.VISIBLE);
				} else {
					updateFooterView();
					adLayout.setVisibility(View.GONE);

					contactListView.addFooterView(footerView);
					// Setting the adapter again after adding the footer collapses all groups; they
					// are re-expanded below only when the search box is empty.
					contactListView.setAdapter(contactAdapter);
				}
				if (searchEditText.length() == 0) {
					// 展开好友
					this.expandOpenGroups();
				}
				CoreControler.adShown = true;
			} else {
				((ImageView) findViewById(R.id.adImage)).setImageBitmap(null);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

		Hashtable newg;

		// Reads the trimmed text from the field rather than the Editable argument.
		String input = searchEditText.getText().toString().trim();
		Hashtable grouphash = CoreControler.groupMap;

		// Saved expansion positions are dropped on every edit, in search and non-search mode
		// alike.
		CoreControler.expandedGroups.clear();
		// 搜索
		if (input.length() > 0) {
			searchGroups.clear();
			newg = new Hashtable();
			Iterator<ContactRegistry> it = grouphash.values().iterator();
			while (it.hasNext()) {
				ContactRegistry reg = it.next();
				Collection<Buddy> contacts = reg.contacts.values();
				Iterator<Buddy> itcontact = contacts.iterator();
				while (itcontact.hasNext()) {
					Buddy c = itcontact.next();
					// Matching is a case-insensitive substring test tried on phone, then display
					// name, then account. Results are keyed by getEmail, so a buddy found in
					// several groups, or two buddies sharing that key, end up as one entry.
					if (c.getPhone() != null && c.getPhone().toUpperCase().indexOf(input.toUpperCase()) >= 0) {
						newg.put(c.getEmail(), c);
					} else if (c.getDisplayName() != null && c.getDisplayName().toUpperCase()
							.indexOf(input.toUpperCase()) >= 0) {
						newg.put(c.getEmail(), c);
					} else if (c.getAccount() != null) {
						DebugLog.logVerbose("============c=" + c
								+ ",c.getUserEmail()=" + c.getAccount()
								+ ",search=" + input);
						if (c.getAccount().toUpperCase().indexOf(input.toUpperCase()) >= 0) {
							newg.put(c.getEmail(), c);
						}
					}
				}
				// The search group wraps the same newg map and is rebuilt after each registry, so
				// after the loop searchGroups holds a single group with all matches. With no
				// registries it stays empty.
				ContactRegistry group = new ContactRegistry();
				group.setName(searchGroupId);
				group.contacts = newg;
				if (searchGroups.size() == 0) {
					searchGroups.add(group);
				} else {
					searchGroups.set(0, group);
				}
			}
			// The previous sort type is saved only when entering search mode, so further
			// keystrokes do not overwrite it with 2.
			if (CoreControler.sortType != 2) {
				CoreControler.lastSortType = CoreControler.sortType;
				CoreControler.sortType = 2;
				CoreControler.listDirty = true;
			}
			// With a null argument, onRestoreState refreshes the list (rebuilding it when the
			// dirty flag is set) and returns.
			onRestoreState(null);
		} else {
			// Clearing the box restores the sort type saved on entering search mode and forces a
			// rebuild.
			CoreControler.sortType = CoreControler.lastSortType;
			CoreControler.listDirty = true;
			onRestoreState(null);
		}

	}

	@Override
	public final void onNotReady() {
		super.onNotReady();
		findViewById(R.id.Liner1).setBackgroundResource(
				R.drawable.login_title_56);
		searchView.setBackgroundResource(R.drawable.sreachedittext_style);
		searchView.setTextColor(Color.BLACK);
		findViewById(R.id.add).setBackgroundResource(
				R.drawable.add_linkman_style);
		findViewById(R.id.serach_L).setBackgroundResource(
				R.drawable.serach_bg);
		findViewById(R.id.blankBack).setBackgroundColor(Color.TRANSPARENT);
		onlineStatusView.setTextColor(Color.BLACK);
		profileView.setTextColor(Color.BLACK);
		nicknameView.setTextColor(Color.BLACK);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public final void showUpdateView() {
		View view = findViewById(R.id.updateView);
		// Background alpha 100 out of 255 makes the overlay translucent.
		view.getBackground().setAlpha(100);
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public final String getActivityName() {
		return ContactListActivity.className;
	}

	public final void showNotify(String notify) {
		TextView statusTextView = (TextView) findViewById(R.id.progresstext);
		statusTextView.setText(notify);
	}

	public final void hideUpdateView() {
		View view = findViewById(R.id.updateView);
		view.setVisibility(View.INVISIBLE);
	}

	public final void showProgress() {
		View view = findViewById(R.id.progress);
		// Visibility is changed only when the view is not already shown.
		if (!view.isShown()) {
			view.setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2 comes from pickAvatarImage, whose result was written to cropOutputFile; a null
		// intent means nothing was chosen. The 1 passed to Toast.makeText is the value of
		// Toast.LENGTH_LONG.
		if (requestCode == 2) {
			if (data != null) {
				try {
					processAvatarFile(cropOutputFile);
				} catch (java.lang.Exception e1) {
					// 文件格式错误
					Toast.makeText(
							this, getString(R.string.changeiconfiletypeerror), 1)
							.show();
				}
			} else {
				// 没有选择文件
				Toast.makeText(
						this, getString(R.string.changeiconnotchoosefile), 1).show();
			}
		} else if (requestCode == 3) {  // 处理结果
			// Request 3 comes from the crop started below; it is processed only when the result
			// carries extras, and a null intent returns without reaching super.
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					File file = new File(cropOutputFile.getPath());
					processAvatarFile(file);
				}
			} else {
				return;
			}
		}

		// Result code 2 with a "path" extra is treated as a captured photo: it is sent to the
		// system crop action as a square JPEG into cropOutputFile, and that result returns as
		// request 3. An empty path returns without calling super.
		if (resultCode == 2 && data != null) {
			String filePath = data.getStringExtra("path");
			if (!StringUtils.isNotEmpty(filePath)) {
				return;
			}
			File f = new File(filePath);

			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(f), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("output",
					Uri.fromFile(cropOutputFile));// 输出文件
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(intent, 3);

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
								int groupPosition, int childPosition, long id) {
		// The consumed click opens the profile screen for the user's own entry, shows a toast for
		// VIP contacts and opens a conversation for everyone else.
		v.setSelected(true);
		Buddy c = (Buddy) contactAdapter.getChild(groupPosition, childPosition);
		// 点击的是自己时，打开个人资料
		if (CoreControler.account.getAccount().equals(c.getAccount())) {
			Intent intent = new Intent(this,
					ContactInfoActivity.class);
			intent.putExtra("CURR_CONTACTCID", c.getEmail());
			try {
				// A buddy with no groups throws here; the exception is logged and the profile
				// screen still opens without a group extra.
				intent.putExtra("CURR_CONTACTGID", c.getGroups()[0]);
			} catch (java.lang.Exception e) {
				DebugLog.logException(e);
			}
			this.finishing = true;
			startActivity(intent);
		} else if (c.isVip()) {

			Toast.makeText(this, R.string.blockcontact, Toast.LENGTH_SHORT)
					.show();
		} else {
			// The second argument is true when the buddy's state is 0.
			CoreControler.chatController
					.ensureChatLoaded(c, c.getState() == 0);
			startConversation(c);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Focus leaves the search field before any view is handled, so even ids that fall into the
		// default branch take effect this way.
		searchEditText.clearFocus();
		final int vid = v.getId();
		switch (vid) {
		case R.id.add:
			startActivity(new Intent(this, AddRosterActivity.class));
			break;

		case R.id.icon:
			showStatusDialog();
			break;

		case R.id.icon_image:
			showStatusDialog();
			break;

		case R.id.profile:
			// Both views stay unclickable until onDismiss, so a second tap cannot open a second
			// profile dialog.
			nicknameView.setClickable(false);
			profileView.setClickable(false);
			showProfileEditDialog(2);
			break;

		case R.id.nickname:
			nicknameView.setClickable(false);
			profileView.setClickable(false);
			showProfileEditDialog(1);
			break;
		default:
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set while the base class creates
		// the activity.
		this.activityMode = 1;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list);

		context = getApplicationContext();
		// The two checks run in order: status 0 becomes 1, and status 3 becomes 0 (not 1, because
		// the first check has already run).
		if (CoreControler.loginStatus == 0) {
			CoreControler.loginStatus = 1;
		}

		if (CoreControler.loginStatus == 3) {
			CoreControler.loginStatus = 0;
		}

		clearFocusLayout = (RelativeLayout) findViewById(R.id.clearFocuse);
		clearFocusLayout.setOnClickListener(this);
		blankBackLayout = (RelativeLayout) findViewById(R.id.blankBack);
		blankBackLayout.setOnClickListener(this);
		contactListView = (ExpandableListView) findViewById(R.id.main_contact_explist);
		contactListView.setOnChildClickListener(this);
		contactListView.setOnGroupClickListener(this);
		contactListView.setDivider(null);
		searchEditText = (EditText) findViewById(R.id.serach);

		// Touch focus is turned off on the search field; touches on it go to
		// ContactListSearchTouchListener.
		searchEditText.setFocusableInTouchMode(false);
		searchEditText.addTextChangedListener(this);
		searchEditText.setOnTouchListener(new ContactListSearchTouchListener(this));
		((Button) findViewById(R.id.add)).setOnClickListener(this);
		iconImageView = (ImageView) findViewById(R.id.icon_image);
		iconImageView.setOnClickListener(this);
		iconView = (ImageView) findViewById(R.id.icon);
		iconView.setOnClickListener(this);
		onlineStatusView = (TextView) findViewById(R.id.online_status);
		onlineStatusView.setOnClickListener(this);
		profileView = (TextView) findViewById(R.id.profile);
		nicknameView = (TextView) findViewById(R.id.nickname);
		profileView.setOnClickListener(this);
		nicknameView.setOnClickListener(this);
		refreshProfile();

		inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		try {
			DebugLog.logVerbose("[loading contact list begin]Group value Size="
					+ CoreControler.groupMap.values().size());
			// An empty group map gets a default group named from a fixed prefix plus the account,
			// titled with the otherContacts string, so the list always has at least one group.
			if (CoreControler.groupMap.values().size() == 0) {

				ContactRegistry c = new ContactRegistry(
						"_msnv7_default_group_" + CoreControler.account.getAccount(),
						this.getString(R.string.otherContacts));

				synchronized (this) {
					CoreControler.groupMap.get(c.getName());

					CoreControler.groupMap.put(c.getName(), c);
				}
			}

			setGroupList(CoreControler.groupMap);
			DebugLog.logVerbose("[loading contact list end]Group end");
		} catch (Exception e) {
			DebugLog.logVerbose("CoreControler.self=" + CoreControler.account);
			DebugLog.logException(e);
		}
		adLayout = (LinearLayout) findViewById(R.id.adView);
		adLayout.setOnTouchListener(new ContactListAdTouchListener(
				ContactListActivity.this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids added here are matched by onOptionsItemSelected. With the same order value
		// everywhere, items appear in the order they are added.
		menu.add(Menu.NONE, Menu.FIRST + 0, 0, R.string.add_roster).setIcon(
				R.drawable.menu_contact);
		menu.add(Menu.NONE, Menu.FIRST + 1, 0, R.string.contact_state).setIcon(
				R.drawable.menu_state);
		menu.add(Menu.NONE, Menu.FIRST + 9, 0, R.string.changeicon).setIcon(
				R.drawable.menu_change);
		menu.add(Menu.NONE, Menu.FIRST + 3, 0, R.string.settings).setIcon(
				R.drawable.menu_contact_settings);
		menu.add(Menu.NONE, Menu.FIRST + 4, 0, R.string.exit).setIcon(
				R.drawable.login_menu_exit);
		menu.add(Menu.NONE, Menu.FIRST + 2, 0, R.string.contact_sort);
		menu.add(Menu.NONE, Menu.FIRST + 13, 0, R.string.contact_checkUpdate);
		menu.add(Menu.NONE, Menu.FIRST + 8, 0, R.string.feedback);
		menu.add(Menu.NONE, Menu.FIRST + 10, 0, R.string.showbytes);
		menu.add(Menu.NONE, Menu.FIRST + 7, 0, R.string.contact_logout);
		menu.add(Menu.NONE, Menu.FIRST + 5, 0, R.string.help);
		menu.add(Menu.NONE, Menu.FIRST + 6, 0, R.string.about);
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Re-enables the views that the nickname and signature clicks disabled.
		nicknameView.setClickable(true);
		profileView.setClickable(true);
	}

	/**
	 * <p>点击分组时 展开/收起该分组，并在显示广告时调整广告位置
	 *
	 * @param parent
	 * @param v
	 * @param groupPosition
	 * @param id
	 * @return
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
								int groupPosition, long id) {
		// Clears search focus and hides the soft keyboard before toggling the group.
		searchEditText.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// location is the flat list position of the clicked header: the child counts of the
		// expanded groups above it plus one row per earlier header. Example: group 0 expanded with
		// 3 children, group 1 collapsed, clicking group 2 gives 3 + 2 = 5.
		int location = 0;
		ArrayList groups = contactAdapter.getGroups();
		for (int i = 0; i < groupPosition; i++) {
			boolean isExpanded = parent.isGroupExpanded(i);
			if (isExpanded) {
				location += ((ContactRegistry) groups.get(i)).contacts.size();
			} else {
				location += 0;
			}
		}

		location = location + groupPosition;// 得到当前位置

		// While an advertisement is placed, a child row is inflated and measured with unspecified
		// size to obtain the row height that adjustFooterLayout needs after the toggle.
		if (CoreControler.adShown) {
			int groupHeight = v.getHeight();
			/* 好友 节点 子项目 div */
			View nullFill = inflater
					.inflate(R.layout.contact_list_childitem, null);
			nullFill.measure(0, 0);
			int height2 = nullFill.getMeasuredHeight();
			if (parent.isGroupExpanded(groupPosition)) {
				parent.collapseGroup(groupPosition);
				this.adjustFooterLayout(groupHeight, groupPosition,
						height2);
			} else {
				parent.expandGroup(groupPosition);
				this.adjustFooterLayout(groupHeight, groupPosition,
						height2);
				int[] groupListLoc = {-1, -1};
				v.getLocationOnScreen(groupListLoc);
				parent.setSelectionFromTop(location, 0);
			}
		} else {
			if (parent.isGroupExpanded(groupPosition)) {
				parent.collapseGroup(groupPosition);
			} else {
				parent.expandGroup(groupPosition);
				parent.setSelectionFromTop(location, 0);
			}
		}
		// Returning true stops the list's own toggle, so each click expands or collapses the group
		// only once, through the calls above.
		return true;
	}

	/**
	 * <p>菜单项选择处理
	 *
	 * @param item 被选中的菜单项
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		searchEditText.clearFocus();
		switch (item.getItemId()) {
		case Menu.FIRST + 0:
			startActivity(new Intent(this, AddRosterActivity.class));
			break;
		case Menu.FIRST + 1:
			showStatusDialog();
			break;
		case Menu.FIRST + 2:
			String[] sortitems = new String[] {
					getString(R.string.sort_group),
					getString(R.string.sort_state) };
			dialog2 = new TitleDialogBuilder(this).
					setTitleWithIcon(getString(R.string.contact_sort),
							R.drawable.pop_icon_choose).
					setItems(sortitems, new ContactSortDialogListener(this)).
					show();
			break;
		case Menu.FIRST + 3: // 设置
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case Menu.FIRST + 4: // 关闭程序
			// Opens dialog 0 of the parent MainActivity in night mode and dialog 2 otherwise.
			if (CoreControler.nightMode) {
				((MainActivity) getParent()).showDialog(0);
			} else {
				((MainActivity) getParent()).showDialog(2);
			}
			break;
		case Menu.FIRST + 5: // 帮助
			new TitleDialogBuilder(this).setTitleWithIcon(
					getString(R.string.help),
					R.drawable.dialog_title_is)
					.setMessage(R.string.help_details).setPositiveButton(
					R.string.dialog_str_ensure,
					null).create().show();
			break;
		case Menu.FIRST + 6: // 关于
			String version = getString(R.string.about_details) + "7.1.0.12.201c";
			new TitleDialogBuilder(this).setTitleWithIcon(
					getString(R.string.about),
					R.drawable.pop_icon_about)
					.setMessage(version)
					.setPositiveButton(R.string.dialog_str_ensure,
							null).create().show();
			break;
		case Menu.FIRST + 7:
			dialog2 = new TitleDialogBuilder(this).
					setTitleWithIcon(getString(R.string.contact_logout),
							R.drawable.dialog_title_is).
					setMessage(R.string.are_you_sure_logout).
					setPositiveButton(R.string.dialog_str_ensure, new LogoutClickListener(this)).
					setNegativeButton(R.string.cancel, null).
					create();
			dialog2.show();
			break;

		// Stores the page for the web tab and switches to tab 2, the same route advertisement
		// types 1 and 4 use.
		case Menu.FIRST + 8: // 使用 WebView 跳转到反馈页面

			MainActivity mainActivity = (MainActivity) getParent();
			WebInfoActivity.pendingUrl = "http://mobile.example/3g/feedback.html";
			mainActivity.selectTab(2);
			break;
		case Menu.FIRST + 9:
			String[] items = new String[] {
					getString(R.string.open_file),
					getString(R.string.photo) };
			dialog2 = new TitleDialogBuilder(this).
					setTitleWithIcon(getString(R.string.modify_icon),
							R.drawable.pop_icon_choose).
					setItems(items, new AvatarSourceDialogListener(this)).show();
			break;

		case Menu.FIRST + 10:
			// Integer division truncates the count. Example: 5000 bytes shows as 4KB.
			String useBytes = getString(R.string.alreadyusebytes)
					+ (CoreControler.trafficBytes / 1024) + "KB";
			new TitleDialogBuilder(this).
					setTitleWithIcon(getString(R.string.currentbytes),
							R.drawable.pop_icon_about).
					setMessage(useBytes).
					setPositiveButton(R.string.dialog_str_ensure, null).
					create().
					show();
			break;
		case Menu.FIRST + 11:
		case Menu.FIRST + 12:
			// Styling is applied for the opposite mode first, then the flag is flipped, so
			// refreshProfile picks the divider matching the new mode next time.
			if (CoreControler.nightMode) {
				this.onNotReady();
			} else {
				this.onReady2();
			}
			CoreControler.nightMode = !CoreControler.nightMode;
			break;
		case Menu.FIRST + 13: // 版本更新检测
			// A pending upgrade list is posted as event 10 unchanged; otherwise a three-item list
			// (empty string, the up-to-date message, 0) is posted as event 10.
			StringList temp = CoreControler.instance.pendingUpgrade;
			if (temp != null) {
				CoreControler.instance.postEvent(10,
						temp);
				break;
			}
			temp = new StringList();
			temp.items.add("");
			temp.items.add(CoreControler.instance.getApplicationContext()
					.getString(R.string.contact_newest));
			temp.items.add(Integer.valueOf(0));
			CoreControler.instance.postEvent(10, temp);
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// 显示自己的资料
		refreshProfile();
		// After a reset the adapter is rebuilt from groupMap, adding the default group when the
		// map is empty; otherwise the current adapter is only notified.
		if (CoreControler.contactListReset) {
			CoreControler.contactListReset = false;
			if (CoreControler.groupMap.values().size() == 0) {
				ContactRegistry reg = new ContactRegistry(
						"_msnv7_default_group_"
								+ CoreControler.account.getAccount(),
						this.getString(R.string.otherContacts));
				CoreControler.groupMap.put(reg.getName(), reg);
			}
			setGroupList(CoreControler.groupMap);
		} else {
			if (contactAdapter != null) {
				contactAdapter.notifyDataSetChanged();
			}
		}
		// Runs a plain refresh, then U_STATE, U_SELF and U_ICON with one reused Vector cleared
		// between calls. U_STATE refreshes the list again, and super.onResume runs after all of
		// them.
		onRestoreState(null);
		Vector<String> vector = new Vector<>();
		vector.add("U_STATE");
		onRestoreState(vector);
		vector.clear();
		vector.add("U_SELF");
		onRestoreState(vector);
		vector.clear();
		vector.clear();
		vector.add("U_ICON");
		onRestoreState(vector);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean returnValue = true;
		final int action = event.getAction();
		// A down event hides the soft keyboard and is consumed by returning true; every other
		// action goes to the default handler.
		if (action == MotionEvent.ACTION_DOWN) {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} else {
			returnValue = super.onTouchEvent(event);
		}
		return returnValue;
	}

}
