// Stand-in backend (see BackendServer): user and account calls, and the QQ / Weibo user-info calls.
package com.pelbevio.stub;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserApi {

	/** The SMS code last sent to mobile: what the user's phone shows. */
	public static String smsTo(String mobile) {
		return codes.get(mobile);
	}

	/** SMS codes sent, by mobile (an SMS gateway is a device: the code stays here, see smsTo). */
	static final Map<String, String> codes = new HashMap<String, String>();
	/** Mobiles whose code checkMobileValidCode accepted, until they register. */
	static final java.util.Set<String> checked = new java.util.HashSet<String>();
	private static final Random random = new Random();

	static void register(final BackendServer s) {
		registerContacts(s);
		registerProfile(s);
		s.apis.put("user/view", r -> {
			Object user = s.find("users", "u_id", r.p("uid"));
			return user == null ? BackendServer.fail(1, "用户不存在") : BackendServer.ok(user);
		});
		s.pages.put("user/avatar", r -> s.image("avatar" + r.path.split("/")[2]));
		s.apis.put("user/sendMobileValidCode", r -> {
			if (!r.p("mobile").trim().matches("1\\d{10}")) {
				return BackendServer.fail(1, "请输入正确的手机号");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(r.p("mobile").trim(), code);
			return BackendServer.ok(null);
		});
		s.apis.put("user/checkMobileValidCode", r -> {
			if (!r.p("validCode").equals(codes.get(r.p("mobile").trim()))) {
				return BackendServer.fail(1, "验证码不正确");
			}
			checked.add(r.p("mobile").trim());
			return BackendServer.ok(null);
		});
		s.apis.put("user/registerByMobile", r -> {
			String mobile = r.p("mobile").trim();
			if (!checked.contains(mobile)) {
				return BackendServer.fail(1, "请先验证手机号");
			}
			if (s.find("users", "u_mobile", mobile) != null) {
				return BackendServer.fail(3, "手机号码已被注册");
			}
			codes.remove(mobile);
			checked.remove(mobile);
			return BackendServer.ok(newUser(s, r.p("name").trim(), md5(r.p("password")), mobile, "", "3"));
		});
		s.apis.put("user/register", r -> {
			if (r.p("email").isEmpty() || s.find("users", "email", r.p("email")) != null) {
				return BackendServer.fail(2, "该邮箱已被注册");
			}
			return BackendServer.ok(newUser(s, r.p("name"), md5(r.p("password")), r.p("mobile"), r.p("email"), r.p("gender")));
		});
		s.apis.put("user/loginByMobile", r -> login(s.find("users", "u_mobile", r.p("mobile").trim()), r.p("password"), "手机号或密码错误"));
		s.apis.put("user/login", r -> login(s.find("users", "email", r.p("email")), r.p("password"), "用户名密码错误"));
		s.apis.put("user/mobileBind", r -> {
			String mobile = r.p("mobile").trim();
			JSONObject user = s.find("users", "u_id", r.p("uId")), owner = s.find("users", "u_mobile", mobile);
			if (user == null) {
				return BackendServer.fail(1, "用户不存在");
			}
			if (!r.p("validCode").equals(codes.get(mobile))) {
				return BackendServer.fail(1, "输入的验证码有误");
			}
			if (owner != null && owner != user) {
				return BackendServer.fail(3, "手机号码已被注册");
			}
			codes.remove(mobile);
			user.put("u_mobile", mobile).put("u_password", md5(r.p("password")));
			onNewUser(user);
			return BackendServer.ok(new JSONObject().put("u_mobile", mobile));
		});
		s.apis.put("user/updatePassword", r -> {
			JSONObject user = s.find("users", "u_id", r.p("uId"));
			if (user == null || !user.getString("u_password").equals(md5(r.p("oldPassword")))) {
				return BackendServer.fail(1, "旧密码不正确");
			}
			if (r.p("newPassword").isEmpty()) {
				return BackendServer.fail(1, "新密码不能为空");
			}
			user.put("u_password", md5(r.p("newPassword")));
			onNewUser(user);
			return BackendServer.ok(null);
		});
		s.apis.put("user/loginByPartner", r -> {
			String key = r.p("partnerType") + ":" + r.p("partnerUId");
			if (r.p("partnerUId").isEmpty()) {
				return BackendServer.fail(1, "参数错误");
			}
			JSONObject user = s.find("users", "partner", key);
			if (user == null) {
				// partner users get the password the client assumes for them
				user = newUser(s, r.p("partnerUserName"), md5("111111"), "", "", r.p("partnerGender")).put("partner", key);
			}
			return BackendServer.ok(user);
		});
		// graph.qq.com and api.weibo.com: the user behind the token that the sign-in stand-ins hand out
		s.pages.put("user/get_simple_userinfo", r -> {
			JSONObject id = identity(s, "qq", r.p("access_token"));
			// Only nickname and figureurl_qq_2 are returned, and oauth_consumer_key is ignored.
			// The real graph.qq.com get_simple_userinfo reply also carries fields such as gender
			// and the other figureurl sizes.
			JSONObject o = id == null || !id.getString("openid").equals(r.p("openid"))
					? new JSONObject().put("ret", 100016).put("msg", "access token check failed")
					: new JSONObject().put("ret", 0).put("msg", "").put("nickname", id.getString("nickname"))
							.put("figureurl_qq_2", id.getString("figureurl_qq_2"));
			return o.toString().getBytes(StandardCharsets.UTF_8);
		});
		s.pages.put("2/users/show.json", r -> {
			JSONObject id = identity(s, "weibo", r.p("access_token"));
			// A token here reads only its own user, and only by uid. The real api.weibo.com
			// users/show.json returns any user's profile for a valid token, accepts screen_name in
			// place of uid, and carries many more fields.
			JSONObject o = id == null || !id.getString("id").equals(r.p("uid"))
					? new JSONObject().put("error", "invalid_access_token").put("error_code", 21332)
					: new JSONObject().put("id", Long.parseLong(id.getString("id"))).put("screen_name", id.getString("screen_name"))
							.put("profile_image_url", id.getString("profile_image_url")).put("gender", id.getString("gender"));
			return o.toString().getBytes(StandardCharsets.UTF_8);
		});
	}

	private static JSONObject identity(BackendServer s, String type, String token) throws Exception {
		JSONObject id = s.find("partner_identities", "access_token", token);
		return id != null && type.equals(id.getString("type")) ? id : null;
	}

	private static JSONObject login(JSONObject user, String password, String message) throws Exception {
		return user != null && user.getString("u_password").equals(md5(password)) ? BackendServer.ok(user)
				: BackendServer.fail(1, message);
	}

	/** Passwords are kept as the client's FLHttpRequest.md5 gives them (lower-case hex). */
	static String md5(String s) throws Exception {
		return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}

	/** A new stored user with every field that user/view and the login replies carry. */
	static synchronized JSONObject newUser(BackendServer s, String name, String password, String mobile, String email,
			String gender) throws Exception {
		JSONArray users = s.data.getJSONArray("users");
		int id = 1;
		for (int i = 0; i < users.length(); i++) {
			id = Math.max(id, users.getJSONObject(i).getInt("u_id") + 1);
		}
		JSONObject u = new JSONObject().put("u_id", id).put("u_name", name).put("screen_name", name)
				.put("u_mobile", mobile).put("u_password", password).put("email", email)
				.put("u_avatar_path", String.valueOf(id)).put("u_signature", "").put("u_is_vip", "0")
				.put("u_gender", gender.isEmpty() ? "3" : gender).put("u_age", "").put("u_job", "")
				.put("u_company", "").put("u_fav", "").put("u_normal_place", "").put("u_description", "");
		users.put(u);
		onNewUser(u);
		return u;
	}

	/** A user made here (or given a new password) needs a chat-server account with u_password (see ChatApi.account). */
	static void onNewUser(JSONObject user) throws Exception {
		ChatApi.account(user.getString("u_id"), user.getString("u_password"));
	}
	/** Finding users, contacts (pairs uid -> cid in "contacts") and user photos. */
	static void registerContacts(final BackendServer s) {
		s.apis.put("user/listRecommend", r -> users(s, u -> "1".equals(u.optString("u_is_vip"))));
		s.apis.put("user/search", r -> {
			String key = r.p("keyword").replace("%", "").trim();
			boolean male = "1".equals(r.p("includeMale")), female = "1".equals(r.p("includeFemale"));
			return users(s, u -> (u.optString("screen_name").contains(key) || u.optString("u_name").contains(key))
					&& (!male && !female || male && "1".equals(u.optString("u_gender")) || female && "2".equals(u.optString("u_gender"))));
		});
		s.apis.put("contact/listAll", r -> s.find("users", "u_id", r.p("uid")) == null ? BackendServer.fail(1, "用户不存在")
				: users(s, u -> contact(s, r.p("uid"), u.optString("u_id")) >= 0));
		s.apis.put("contact/add", r -> {
			if (s.find("users", "u_id", r.p("uid1")) == null || s.find("users", "u_id", r.p("uid2")) == null
					|| r.p("uid1").equals(r.p("uid2"))) {
				return BackendServer.fail(1, "用户不存在");
			}
			if (contact(s, r.p("uid1"), r.p("uid2")) < 0) {
				s.data.getJSONArray("contacts").put(new JSONObject().put("uid", Integer.parseInt(r.p("uid1")))
						.put("cid", Integer.parseInt(r.p("uid2"))));
			}
			return BackendServer.ok(null);
		});
		s.apis.put("contact/remove", r -> {
			int i = contact(s, r.p("uid1"), r.p("uid2"));
			if (i < 0) {
				return BackendServer.fail(1, "不是联系人");
			}
			s.data.getJSONArray("contacts").remove(i);
			return BackendServer.ok(null);
		});
		s.apis.put("user_photo/list_all", r -> {
			JSONArray all = s.data.getJSONArray("user_photos"), list = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).optString("u_id").equals(r.p("uId"))) {
					list.put(all.get(i));
				}
			}
			return BackendServer.ok(new JSONObject().put("list", list));
		});
	}

	/** Own profile (partial updates, the avatar) and album: uploads are kept and served back as images. */
	static void registerProfile(final BackendServer s) {
		s.apis.put("user/update", r -> {
			JSONObject user = s.find("users", "u_id", r.p("uId")), data = new JSONObject(r.p("data").isEmpty() ? "{}" : r.p("data"));
			if (user == null) {
				return BackendServer.fail(1, "用户不存在");
			}
			if (data.has("u_name") && data.getString("u_name").trim().isEmpty()) {
				return BackendServer.fail(2, "昵称不能为空");
			}
			for (java.util.Iterator<String> k = data.keys(); k.hasNext();) {
				String key = k.next();
				if (user.has(key) && !key.equals("u_id") && !key.equals("u_password")) {
					user.put(key, data.get(key));
				}
			}
			if (data.has("u_name")) {
				user.put("screen_name", data.get("u_name"));
			}
			if (r.files.containsKey("image[]")) {
				s.images.put("avatar" + r.p("uId"), r.files.get("image[]"));
			}
			return BackendServer.ok(null);
		});
		s.apis.put("user_photo/upload", r -> {
			JSONArray photos = s.data.getJSONArray("user_photos");
			if (s.find("users", "u_id", r.p("uId")) == null || !r.files.containsKey("image[]")) {
				return BackendServer.fail(1, "上传失败");
			}
			int id = 1;
			for (int i = 0; i < photos.length(); i++) {
				id = Math.max(id, photos.getJSONObject(i).getInt("up_id") + 1);
			}
			String key = "p" + r.p("uId") + "_u" + id;
			photos.put(new JSONObject().put("up_id", id).put("u_id", Integer.parseInt(r.p("uId"))).put("up_key", key)
					.put("up_path", "user_photo/" + key + ".jpg"));
			s.images.put(key, r.files.get("image[]"));
			return BackendServer.ok(new JSONObject().put("up_id", id).put("up_key", key));
		});
		s.apis.put("user_photo/delete", r -> {
			JSONArray photos = s.data.getJSONArray("user_photos");
			for (int i = 0; i < photos.length(); i++) {
				if (photos.getJSONObject(i).optString("up_id").equals(r.p("upId"))) {
					s.images.remove(photos.getJSONObject(i).getString("up_key"));
					photos.remove(i);
					return BackendServer.ok(null);
				}
			}
			return BackendServer.fail(1, "照片不存在");
		});
		s.pages.put("user_photo/view", r -> s.image(r.path.split("/")[2]));
	}

	private static JSONObject users(BackendServer s, java.util.function.Predicate<JSONObject> test) throws Exception {
		JSONArray all = s.data.getJSONArray("users"), list = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (test.test(all.getJSONObject(i))) {
				list.put(all.get(i));
			}
		}
		return BackendServer.ok(new JSONObject().put("list", list));
	}

	/** Index of the pair uid -> cid in "contacts", or -1. */
	private static synchronized int contact(BackendServer s, String uid, String cid) {
		JSONArray a = s.data.optJSONArray("contacts");
		for (int i = 0; i < a.length(); i++) {
			if (a.optJSONObject(i).optString("uid").equals(uid) && a.optJSONObject(i).optString("cid").equals(cid)) {
				return i;
			}
		}
		return -1;
	}
}
