// Stand-in backend (see BackendServer): recommended clients, stored per user with a progress status,
// and the estates that pay a commission.
package com.pelbevio.stub;

import org.json.JSONArray;
import org.json.JSONObject;

class ClientApi {

	static void register(final BackendServer s) {
		s.apis.put("recommend_consumer/add", r -> {
			if (s.find("users", "u_id", r.p("uId")) == null) {
				return BackendServer.fail(1, "no such user");
			}
			if (r.p("name").trim().isEmpty() || r.p("phone").trim().isEmpty()) {
				return BackendServer.fail(2, "name and phone are required");
			}
			if (!r.p("phone").trim().matches("[0-9+\\- ]{5,20}")) {
				return BackendServer.fail(3, "malformed phone");
			}
			JSONArray all = s.data.getJSONArray("recommend_consumers");
			synchronized (all) {
				all.put(new JSONObject().put("rc_id", all.length() + 1).put("u_id", r.p("uId")).put("rc_name", r.p("name"))
						.put("rc_phone", r.p("phone")).put("rc_area", r.p("area")).put("rc_house_name", r.p("houseName"))
						.put("rc_comment", r.p("comment")).put("rc_progress_status", "0"));
			}
			return BackendServer.ok(null);
		});
		// progressStatus 100 (or none) is every status; newest first
		s.apis.put("recommend_consumer/list_all", r -> {
			JSONArray all = s.data.getJSONArray("recommend_consumers"), mine = new JSONArray();
			String status = r.p("progressStatus");
			for (int i = all.length() - 1; i >= 0; i--) {
				JSONObject c = all.getJSONObject(i);
				if (c.optString("u_id").equals(r.p("uId"))
						&& (status.isEmpty() || "100".equals(status) || status.equals(c.optString("rc_progress_status")))) {
					mine.put(c);
				}
			}
			return BackendServer.ok(BackendServer.page(mine, r.i("page", 1), 10));
		});
		s.apis.put("money_house/list_all", r -> {
			JSONArray houses = s.data.getJSONArray("houses"), paying = new JSONArray();
			for (int i = 0; i < houses.length(); i++) {
				JSONObject h = houses.getJSONObject(i);
				if ("1".equals(h.optString("h_has_yong"))) {
					paying.put(new JSONObject(h.toString()).put("hm_id", h.get("h_id")));
				}
			}
			return BackendServer.ok(BackendServer.page(paying, r.i("page", 1), 10));
		});
	}
}
