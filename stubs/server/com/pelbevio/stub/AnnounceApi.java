// Stand-in backend (see BackendServer): announcement calls and the announcement page.
package com.pelbevio.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class AnnounceApi {

	static void register(final BackendServer s) {
		s.apis.put("announce/list_all", r -> {
			JSONArray all = s.data.getJSONArray("announces"), shown = new JSONArray(), top = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				JSONObject a = all.getJSONObject(i);
				if ("1".equals(a.optString("a_status"))) {
					shown.put(a);
					if ("1".equals(a.optString("a_display_at_top"))) {
						top.put(a);
					}
				}
			}
			return BackendServer.ok(BackendServer.page(shown, r.i("page", 1), 10).put("top_list", top));
		});
		// The app reads the share title from <meta name="title"> through $(...).attr(...) once the page has loaded.
		s.pages.put("announce/view", r -> {
			JSONObject a = s.find("announces", "a_id", r.p("aId"));
			String title = a == null ? "公告不存在" : esc(a.getString("a_title"));
			String body = a == null ? "" : a.getString("a_content");
			return ("<html><head><meta charset=\"utf-8\"><meta name=\"title\" content=\"" + title + "\" value=\"" + esc(r.p("aId")) + "\">"
					+ "<script>function $(q){var e=document.querySelector(q);return{attr:function(n){return e?e.getAttribute(n):''}}}</script>"
					+ "</head><body><h3>" + title + "</h3>" + body + "</body></html>").getBytes("UTF-8");
		});
	}

	static String esc(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
