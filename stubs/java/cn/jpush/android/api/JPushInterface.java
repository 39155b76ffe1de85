// Stand-in for the JPush Android client (not available here): no push service; it keeps the alias and tags the app sets so a run can read them.
package cn.jpush.android.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import android.content.Context;

public class JPushInterface {
	private static volatile String alias;
	private static volatile Set<String> tags = Collections.emptySet();

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		JPushInterface.alias = alias;
		JPushInterface.tags = tags == null ? Collections.<String>emptySet()
				: Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
	}

	public static String getAlias() {
		return alias;
	}

	public static Set<String> getTags() {
		return tags;
	}

	public static void resumePush(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
