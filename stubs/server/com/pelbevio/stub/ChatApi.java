// Stand-in backend (see BackendServer): chat media upload and download, user look-ups by uid,
// and a chat-server (prosody) account for every user it knows.
package com.pelbevio.stub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatApi {

	static final Map<String, byte[]> sounds = new ConcurrentHashMap<String, byte[]>();

	static void register(final BackendServer s) {
		s.apis.put("message_image/upload", r -> upload(s.images, r.files.get("image[]")));
		s.apis.put("message_sound/upload", r -> upload(sounds, r.files.get("Filedata")));
		s.pages.put("message_image/view", r -> s.image(segment(r, 2)));
		s.pages.put("message_sound/view", r -> sounds.get(segment(r, 2)));
		s.apis.put("user/listbyUids", r -> {
			List<String> ids = new ArrayList<String>();
			for (int i = 0; r.params.containsKey("uIds[" + i + "]"); i++) {
				ids.add(r.p("uIds[" + i + "]"));
			}
			return users(s, ids);
		});
		s.apis.put("user/listByUids", r -> users(s, r.p("uIds").isEmpty() ? new ArrayList<String>() : Arrays.asList(r.p("uIds").split(","))));
		List<String> pairs = new ArrayList<String>();
		JSONArray users = s.data.optJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			pairs.add(users.optJSONObject(i).optString("u_id"));
			pairs.add(users.optJSONObject(i).optString("u_password"));
		}
		account(pairs.toArray(new String[0]));
	}

	/** Starts the chat server unless it runs, and makes (or updates) the accounts uid, password, uid, password... */
	public static void account(String... uidPassword) {
		List<String> cmd = new ArrayList<String>(Arrays.asList("bash", new File(BackendServer.stubsDir(), "prosody/start.sh").getPath()));
		cmd.addAll(Arrays.asList(uidPassword));
		try {
			new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		} catch (Exception e) {
			System.err.println("chat server stand-in not started: " + e);
		}
	}

	private static JSONObject upload(Map<String, byte[]> store, byte[] file) throws Exception {
		if (file == null || file.length == 0) {
			return BackendServer.fail(1, "没有上传文件");
		}
		String key = UUID.randomUUID().toString().replace("-", "");
		store.put(key, file);
		return BackendServer.ok(new JSONObject().put("key", key));
	}

	private static String segment(BackendServer.Request r, int i) {
		String[] parts = r.path.split("/");
		return parts.length > i ? parts[i] : "";
	}

	private static JSONObject users(BackendServer s, List<String> ids) throws Exception {
		JSONArray list = new JSONArray();
		for (String id : ids) {
			JSONObject u = s.find("users", "u_id", id.trim());
			if (u != null) {
				list.put(new JSONObject().put("u_id", u.getString("u_id")).put("u_name", u.getString("u_name"))
						.put("u_is_vip", u.optString("u_is_vip", "0")).put("u_avatar_path", u.optString("u_avatar_path")));
			}
		}
		return BackendServer.ok(new JSONObject().put("list", list).put("count", list.length()));
	}
}
