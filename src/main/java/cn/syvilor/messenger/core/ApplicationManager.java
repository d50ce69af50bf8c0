/*
 * Keeps a process-wide stack of live BaseActivity instances, with the head as the newest, and
 * routes saved state to them. pushActivity adds at the head, so currentActivity, finishTopActivity
 * and findActivity all treat the head as the top. popActivity and clearStaleActivities can remove
 * entries from anywhere in the list. dispatchRoute gives route items to the current activity when
 * its name matches, and parks them in pendingValues under the other route name.
 * clearStaleActivities prunes the stack down to five screen types and resets MainActivity's tab,
 * while exitApp finishes everything and kills the process.
 */
package cn.syvilor.messenger.core;

import android.app.Application;

import cn.syvilor.messenger.activity.BaseActivity;
import cn.syvilor.messenger.activity.ContactListActivity;
import cn.syvilor.messenger.activity.LoginActivity;
import cn.syvilor.messenger.activity.MainActivity;
import cn.syvilor.messenger.activity.SessionListActivity;
import cn.syvilor.messenger.activity.SessionNotLoginActivity;
import cn.syvilor.messenger.activity.WebInfoActivity;
import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.listener.StringList;
import cn.syvilor.messenger.support.DebugLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/** 
 * activity 管理器
 */
public class ApplicationManager extends Application {
	//activityStack 类似single， 使用volatile 
	public static volatile LinkedList activityStack = new LinkedList();

	public StringList primaryRoute;

	public StringList secondaryRoute;

	public boolean isForeground = false;

	public boolean isBackgrounded = false;

	//用来存储状态值的容器，Hashtable属于线程安全的容器类
	public Hashtable pendingValues = new Hashtable();

	protected ApplicationManager() {
	}

	//activity出栈
	public static void popActivity(BaseActivity activity) {
		DebugLog.logVerbose("BaseActivity::popActivity begin");
		if (activity != null) {
			// The activity is marked before finish() is called and only then removed from the
			// stack.
			activity.markFinishing();
			activity.finish();
			activityStack.remove(activity);
		}
		DebugLog.logVerbose("BaseActivity::popActivity end");
	}

	/**
	 * moveToFront此方法的作用就是使类为activityClass的activity来到activity堆栈的顶部
	 * @param activityClass
	 */
	public static void moveToFront(Class activityClass) {
		// Puts the first activity of exactly this class at the head. If no such activity is on the
		// stack, the order is left unchanged.
		if(!activityStack.isEmpty()) { //判断栈不为空
			// Only need to shuttle pointers around, no memory allocate involved.
			BaseActivity t = findActivity(activityClass); //调用findActivity方法，找到指定的activity
			if(t != null) {//如果找到
				activityStack.remove(t);//移除
				activityStack.addFirst(t);//再加入到栈顶
			}
		}
	}

	public static BaseActivity findActivity(Class activityClass) { //类为activityClass的
		if(!activityStack.isEmpty()) {
			Iterator iter = activityStack.iterator();
			while(iter.hasNext()) {
				BaseActivity t = (BaseActivity)iter.next();
				// Compares exact runtime classes, so a subclass does not match. Scanning from the
				// head returns the newest instance of that class.
				if(t.getClass() == activityClass)//如果找到该类的activity，就返回它
					return t;
			}
		}
		return null;
	}

	public static void pushActivity(BaseActivity activity) {
		if (activity != null) {
			// An activity that is already finishing is never pushed, so it cannot become
			// currentActivity.
			if (!activity.isFinishing()) { //正在结束的activity不加入栈中
				activityStack.addFirst(activity);//将当前的activity放入一个栈中
			}
		}
	}

	//finish the top of the stack
	public static void finishTopActivity() {
		if (!activityStack.isEmpty()) {
			// removeFirst takes the head, which is the most recently pushed activity.
			BaseActivity top = (BaseActivity) activityStack.removeFirst();
			if (top != null) {
				top.markFinishing();
				top.finish();
			}
		}
	}

	//current activity
	public static BaseActivity currentActivity() {
		DebugLog.logVerbose("BaseActivity::currentActivity");
		if (activityStack.size() == 0) {
			return null;
		}
		// Index 0 is the head, the most recently pushed activity; an empty stack returns null
		// instead.
		return (BaseActivity) activityStack.get(0);
	}

	public static void clearStaleActivities() {
		int i;
		if (activityStack.size() > 0) {
			// Walks from the tail to the head, so remove(i) only shifts entries that have already
			// been visited.
			for(i=activityStack.size()-1;i>=0;i--) {
				if (((BaseActivity)activityStack.get(i)).getActivityName() != SessionListActivity.className
						&& ((BaseActivity)activityStack.get(i)).getActivityName() != SessionNotLoginActivity.className
						&& ((BaseActivity)activityStack.get(i)).getActivityName() != LoginActivity.className
						&& ((BaseActivity)activityStack.get(i)).getActivityName() != ContactListActivity.className
						&& ((BaseActivity)activityStack.get(i)).getActivityName() != WebInfoActivity.className) {
					((BaseActivity)activityStack.get(i)).finish();
					activityStack.remove(i);
				}
				else
				{
					// Requires CoreControler.mainActivity to be a MainActivity; any other type
					// throws ClassCastException here.
					MainActivity mainActivity = ((MainActivity)CoreControler.mainActivity); //强制转换
					//没有找到栈里对应的的activity，移除状态栈
					if (mainActivity.getLocalActivityManager().getActivity(((BaseActivity)(activityStack.get(i))).getActivityName()) == null) {
						activityStack.remove(i);//没有找到栈里对应的的activity，移除
					}
				}
			}
		}
		MainActivity m = (MainActivity)CoreControler.mainActivity;
		// Runs even when the stack was empty; -1 is passed to MainActivity's tab selection.
		m.selectTab(-1);
	}

	public final void dispatchRoute(StringList route) {
		BaseActivity activity = (BaseActivity)currentActivity();
		// When the route has a title or subtitle, only an activity whose name equals one of them
		// gets the items. The other name is parked in pendingValues. If the current activity
		// matches neither name, nothing happens.
		if (route.title != null | route.subtitle != null) {
			if (activity == null) { //当前的activity不存在
				//保存起来，供其他activity使用
				if (route.title != null) {
					// With no current activity, the items are stored under both names for
					// whichever activity reads them later.
					pendingValues.put(route.title, route.items);
				}
				if (route.subtitle != null) {
					pendingValues.put(route.subtitle, route.items);
				}
			}
			else if (activity.getActivityName().equals(route.title)) {
				if (activity != null) {
					activity.onRestoreState(route.items);
				}
				if (route.subtitle != null) {
					pendingValues.put(route.subtitle, route.items);
				}
			}
			else if (activity.getActivityName().equals(route.subtitle)) {
				if (activity != null) {
					activity.onRestoreState(route.items);
				}
				if (route.title != null) {
					pendingValues.put(route.title, route.items);
				}
			}
		}    else {
			if(null != activity)
			{
				// A route with neither title nor subtitle goes straight to the current activity,
				// if any.
				activity.onRestoreState(route.items);
			}
		}
	}

	public void exitApp()
	{
		for (int i=0;i<activityStack.size();i++)
		{
			((BaseActivity)activityStack.get(i)).finish();
		}
		// Removing the list from itself empties it before the process is killed.
		activityStack.removeAll(activityStack);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
