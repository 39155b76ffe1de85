/*
 * Gives Robolectric's TabHost shadow real tab switching: a tab whose content is an Intent gets a
 * built, parented activity, and that activity's window is shown in the host's tabcontent
 * container. addTab records tags in the order tabs are added, and selects the first tab as soon as
 * it is added. setCurrentTab pauses the previously shown activity. It then resumes the controller
 * cached for the index, or builds a new one through create, start, postCreate and resume. Finally
 * it moves the activity's decor view into the container.
 */
package com.pelbevio;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

/**
 * The host's part that Robolectric leaves out: as Android's LocalActivityManager does, a tab whose
 * content is an Intent starts its activity inside the TabActivity (its parent), and the activity's
 * window shows in the layout's tab content. An activity, once started, is kept for its tab.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {

	/**
	 * Controllers keyed by tab index, so each tab's activity is built once and only resumed on
	 * later visits.
	 */
	private final Map<Integer, ActivityController<? extends Activity>> started = new HashMap<Integer, ActivityController<? extends Activity>>();
	/**
	 * The controller whose activity is in front; null until a tab is first selected, and the one
	 * paused on the next switch.
	 */
	private ActivityController<? extends Activity> shown;
	/**
	 * A tag's position here equals the index setCurrentTab takes; with duplicate tags, indexOf
	 * resolves to the first one.
	 */
	private final List<String> tags = new ArrayList<String>();

	@Override
	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		tags.add(spec.getTag());
		// Only the first tab triggers a selection, so the host has content once it has a tab;
		// later tabs are added without switching.
		if (tags.size() == 1) {
			setCurrentTab(0);
		}
	}

	@Override
	@Implementation
	protected void setCurrentTabByTag(String tag) {
		// An unknown tag gives -1, which the range check below turns into a no-op.
		setCurrentTab(tags.indexOf(tag));
	}

	@Override
	@Implementation
	protected void setCurrentTab(int index) {
		// Out-of-range indexes leave the current tab and its activity untouched.
		if (index < 0 || index >= tags.size()) {
			return;
		}
		super.setCurrentTab(index);
		Activity host = (Activity) realView.getContext();
		if (shown != null) {
			shown.pause();
		}
		// Reselecting the same index pauses and then resumes the same cached controller.
		shown = started.get(index);
		if (shown == null) {
			Intent intent = shadowOf(getCurrentTabSpec()).getContentAsIntent();
			try {
				// Only the component's class name picks the class; the whole Intent goes to the
				// controller, so the tab's getIntent sees its extras.
				shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.create().start().postCreate(null).resume();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Parenting the tab activity to the host lets its getParent calls reach the
			// TabActivity.
			shadowOf(shown.get()).setParent(host);
			started.put(index, shown);
		} else {
			shown.resume();
		}
		Activity tab = shown.get();
		((ShadowActivityGroup) Shadow.extract(host)).setCurrentActivity(tab);
		// Requires the host layout to hold a view with android.R.id.tabcontent.
		ViewGroup content = (ViewGroup) host.findViewById(android.R.id.tabcontent);
		View window = tab.getWindow().getDecorView();
		// Exactly one tab window is shown at a time: the previous one is removed first.
		content.removeAllViews();
		// A view can have only one parent, so the decor view is detached from any earlier
		// container; otherwise addView would throw IllegalStateException.
		if (window.getParent() instanceof ViewGroup) {
			((ViewGroup) window.getParent()).removeView(window);
		}
		content.addView(window);
	}
}
