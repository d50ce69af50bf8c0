/*
 * Titled list of strings. addString appends the text of a resource id, resolved through the
 * application context of CoreControler.instance, so that instance must exist first.
 */
package cn.syvilor.messenger.listener;

import cn.syvilor.messenger.control.CoreControler;

import java.util.Vector;

public final class StringList {
	public Vector items = new Vector();
	public String subtitle;
	public String title;
	
	public final void addString(int resId) {
		items.add(CoreControler.instance.getApplicationContext().getResources().getString(resId));
	}
}
