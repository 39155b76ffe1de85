// Stand-in backend (see BackendServer): estate calls.
package com.pelbevio.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class HouseApi {

	static void register(final BackendServer s) {
		registerNameSearch(s);
		registerMine(s);
		s.apis.put("house/hot_list", r -> BackendServer.ok(BackendServer.page(s.data.getJSONArray("houses"), r.i("page", 1), 20)));
		s.apis.put("house/near_list", r -> {
			final double lat = Double.parseDouble(r.p("latitude")), lng = Double.parseDouble(r.p("longitude"));
			JSONArray houses = s.data.getJSONArray("houses");
			List<JSONObject> near = new ArrayList<JSONObject>();
			for (int i = 0; i < houses.length(); i++) {
				near.add(houses.getJSONObject(i));
			}
			Collections.sort(near, (a, b) -> Double.compare(distance(a, lat, lng), distance(b, lat, lng)));
			return BackendServer.ok(BackendServer.page(new JSONArray(near), r.i("page", 1), 10));
		});
		s.apis.put("house_announce/list_all", r -> BackendServer.ok(BackendServer.page(s.data.getJSONArray("house_announces"), r.i("page", 1), 20)));
		s.pages.put("house/icon", r -> s.image(r.path.split("/")[2]));
		s.apis.put("house/search", r -> {
			JSONArray houses = s.data.getJSONArray("houses"), found = new JSONArray();
			for (int i = 0; i < houses.length(); i++) {
				JSONObject h = houses.getJSONObject(i);
				if (matches(h, "area", r.i("area", 0)) && matches(h, "property", r.i("property", 0))
						&& matches(h, "priceRange", r.i("priceRange", 0)) && h.getString("h_name").contains(r.p("keyword").trim())) {
					found.put(h);
				}
			}
			return BackendServer.ok(BackendServer.page(found, r.i("page", 1), 20));
		});
		s.apis.put("house/view", r -> {
			JSONObject h = s.find("houses", "h_id", r.p("hId"));
			if (h == null) {
				return BackendServer.fail(1, "楼盘不存在");
			}
			JSONObject v = new JSONObject(h.toString());
			v.put("is_fav", indexOf(s.data.getJSONArray("house_favs"), r.p("uId"), r.p("hId")) >= 0);
			JSONArray users = new JSONArray();
			for (int i = 0; i < h.getJSONArray("vip_users").length(); i++) {
				users.put(s.find("users", "u_id", h.getJSONArray("vip_users").optString(i)));
			}
			v.put("vip_users", users);
			v.put("albums", albums(s, r.p("hId")));
			return BackendServer.ok(v);
		});
		s.apis.put("house_fav/add", r -> {
			JSONArray favs = s.data.getJSONArray("house_favs");
			if (r.p("uId").isEmpty() || s.find("houses", "h_id", r.p("hId")) == null) {
				return BackendServer.fail(1, "参数错误");
			}
			if (indexOf(favs, r.p("uId"), r.p("hId")) < 0) {
				favs.put(new JSONObject().put("u_id", r.p("uId")).put("h_id", r.p("hId")));
			}
			return BackendServer.ok(null);
		});
		s.apis.put("house_fav/remove", r -> {
			JSONArray favs = s.data.getJSONArray("house_favs");
			int i = indexOf(favs, r.p("uId"), r.p("hId"));
			if (i < 0) {
				return BackendServer.fail(1, "未收藏");
			}
			favs.remove(i);
			return BackendServer.ok(null);
		});
		s.apis.put("house_view_history/add", r -> {
			if (r.p("uId").isEmpty() || s.find("houses", "h_id", r.p("hId")) == null) {
				return BackendServer.fail(1, "参数错误");
			}
			s.data.getJSONArray("house_view_history").put(new JSONObject().put("u_id", r.p("uId")).put("h_id", r.p("hId"))
					.put("time", System.currentTimeMillis()));
			return BackendServer.ok(null);
		});
		s.apis.put("tuan/add", r -> {
			if (r.p("name").trim().isEmpty() || r.p("phone").trim().isEmpty() || s.find("houses", "h_id", r.p("hId")) == null) {
				return BackendServer.fail(1, "参数错误");
			}
			s.data.getJSONArray("tuans").put(new JSONObject().put("h_id", r.p("hId")).put("name", r.p("name")).put("phone", r.p("phone")));
			return BackendServer.ok(null);
		});
		s.apis.put("house_album/list_all", r -> BackendServer.ok(BackendServer.page(albums(s, r.p("hId")), 1, 1000)));
		s.apis.put("house_photo/list_all", r -> BackendServer.ok(BackendServer.page(photos(s, r.p("halId")), 1, 1000)));
		s.pages.put("house_photo/view", r -> s.image(r.path.split("/")[2]));
		s.pages.put("house_announce/view", r -> {
			JSONObject a = s.find("house_announces", "ha_id", r.p("haId"));
			String body = a == null ? "<p>公告不存在</p>" : "<h3>" + a.getString("ha_title") + "</h3><p>" + a.getString("ha_content") + "</p>";
			return ("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes("UTF-8");
		});
	}

	/** house/list_house_near: the estates whose name holds the keyword. */
	static void registerNameSearch(final BackendServer s) {
		s.apis.put("house/list_house_near", r -> {
			JSONArray houses = s.data.getJSONArray("houses"), found = new JSONArray();
			for (int i = 0; i < houses.length(); i++) {
				if (houses.getJSONObject(i).getString("h_name").contains(r.p("keyword").trim())) {
					found.put(houses.getJSONObject(i));
				}
			}
			return BackendServer.ok(BackendServer.page(found, 1, 1000));
		});
	}

	/** The user's favourites and browse history as estate rows; clearing the history. */
	static void registerMine(final BackendServer s) {
		s.apis.put("house_fav/list_all", r -> BackendServer.ok(BackendServer.page(mine(s, "house_favs", r.p("uId")), r.i("page", 1), 10)));
		s.apis.put("house_view_history/list_all",
				r -> BackendServer.ok(BackendServer.page(mine(s, "house_view_history", r.p("uId")), r.i("page", 1), 10)));
		s.apis.put("house_view_history/clear", r -> {
			JSONArray a = s.data.getJSONArray("house_view_history");
			if (s.find("users", "u_id", r.p("uId")) == null) {
				return BackendServer.fail(1, "用户不存在");
			}
			for (int i = a.length() - 1; i >= 0; i--) {
				if (a.getJSONObject(i).optString("u_id").equals(r.p("uId"))) {
					a.remove(i);
				}
			}
			return BackendServer.ok(null);
		});
	}

	/** The estates of the user's rows in the named array, newest first, each once. */
	static JSONArray mine(BackendServer s, String array, String uId) throws Exception {
		JSONArray a = s.data.getJSONArray(array), list = new JSONArray();
		java.util.Set<String> seen = new java.util.HashSet<String>();
		for (int i = a.length() - 1; i >= 0; i--) {
			JSONObject row = a.getJSONObject(i), h = s.find("houses", "h_id", row.optString("h_id"));
			if (row.optString("u_id").equals(uId) && h != null && seen.add(row.optString("h_id"))) {
				list.put(h);
			}
		}
		return list;
	}

	/** An index of 0 (the first entry of the picker, "any") matches every house. */
	static boolean matches(JSONObject house, String key, int index) {
		return index == 0 || house.optInt(key) == index;
	}

	static int indexOf(JSONArray favs, String uId, String hId) throws Exception {
		for (int i = 0; i < favs.length(); i++) {
			if (favs.getJSONObject(i).optString("u_id").equals(uId) && favs.getJSONObject(i).optString("h_id").equals(hId)) {
				return i;
			}
		}
		return -1;
	}

	static JSONArray photos(BackendServer s, String halId) throws Exception {
		JSONArray all = s.data.getJSONArray("house_photos"), list = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).optString("hal_id").equals(halId)) {
				list.put(all.getJSONObject(i));
			}
		}
		return list;
	}

	/** The estate's albums, each with its first photo as the cover (hp_key). */
	static JSONArray albums(BackendServer s, String hId) throws Exception {
		JSONArray all = s.data.getJSONArray("house_albums"), list = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			JSONArray p = photos(s, a.optString("hal_id"));
			if (a.optString("h_id").equals(hId)) {
				list.put(new JSONObject(a.toString()).put("hp_key", p.length() > 0 ? p.getJSONObject(0).getString("hp_key") : ""));
			}
		}
		return list;
	}

	static double distance(JSONObject house, double lat, double lng) {
		return Math.hypot(house.optDouble("h_latitude") - lat, house.optDouble("h_longitude") - lng);
	}
}
