/*
 * Stand-in for the watch platform (not the real one), for the tests and the start command: a plain
 * HTTP server and an in-process MQTT broker on 127.0.0.1 that answer the app from what it sent and
 * from the seed data in standin/seed.json.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class Platform {
	private static final String RELOGIN = "登录已失效,请重新登录";
	private static final String RECEIVE_VOICE = "收到语音留言";
	private static final int PAGE = 10; // voice clips per GetPPTLists reply

	/** The account and watch that a Login opened. */
	private static class Session {
		String account;
		String watch;
	}

	private final JsonObject seed;
	private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
	private final Map<String, JsonObject> watches = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, String> uuids = new LinkedHashMap<>(); // push uuid -> account
	private final Map<String, String> devices = new HashMap<>(); // uuid a device first sent -> uuid given
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, JsonObject> requests = new HashMap<>();
	private final List<String> pushes = new ArrayList<>();
	private final List<String> subscriptions = new ArrayList<>();
	private final Random random = new Random();
	private final ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "standin-push");
		thread.setDaemon(true);
		return thread;
	});
	private HttpServer http;
	private Server broker;
	private int sequence;

	private Platform(JsonObject seed) {
		this.seed = seed;
		for (JsonElement e : seed.getAsJsonArray("accounts")) {
			JsonObject account = e.getAsJsonObject().deepCopy();
			account.addProperty("current", account.getAsJsonArray("watches").get(0).getAsString());
			account.add("feedbacks", new JsonArray());
			accounts.put(str(account, "number"), account);
		}
		for (JsonElement e : seed.getAsJsonArray("watches")) {
			JsonObject watch = prepare(e.getAsJsonObject());
			watches.put(str(watch, "number"), watch);
		}
	}

	public static Platform start() throws Exception {
		Platform platform = new Platform(JsonParser.parseString(
				new String(resource("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject());
		platform.files.put("/filefactory/issue/babyissue.xml", resource("babyissue.xml"));

		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		config.setProperty("port", String.valueOf(freePort()));
		config.setProperty("persistence_enabled", "false");
		config.setProperty("allow_anonymous", "true");
		config.setProperty("telemetry_enabled", "false");
		platform.broker = new Server();
		platform.broker.startServer(new MemoryConfig(config), Collections.singletonList(new AbstractInterceptHandler() {
			public String getID() {
				return "standin";
			}

			public void onSubscribe(InterceptSubscribeMessage msg) {
				synchronized (platform) {
					platform.subscriptions.add(msg.getTopicFilter());
				}
			}

			public void onSessionLoopError(Throwable error) {
			}
		}));

		platform.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		platform.http.createContext("/", platform::handle);
		platform.http.start();
		return platform;
	}

	public void stop() {
		http.stop(0);
		pusher.shutdownNow();
		broker.stopServer();
	}

	public String httpUrl() {
		return "http://" + hostPort() + "/Server/http";
	}

	public String hostPort() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	public int mqttPort() {
		return broker.getPort();
	}

	public String account() {
		return str(seed.getAsJsonArray("accounts").get(0).getAsJsonObject(), "number");
	}

	public synchronized String password() {
		return str(accounts.get(account()), "password");
	}

	public String watch(int i) {
		return seed.getAsJsonArray("accounts").get(0).getAsJsonObject()
				.getAsJsonArray("watches").get(i).getAsString();
	}

	public synchronized void watchSendsVoice(String watch, byte[] amr, int seconds) {
		JsonObject w = watches.get(watch);
		JsonObject clip = clip(w, "baby", seconds, 0);
		files.put("/ppt/baby/" + str(clip, "filename"), amr);
		push(owner(watch), RECEIVE_VOICE + ":" + watch + ":" + str(w, "nickName") + "的新留言(" + seconds
				+ "秒)," + str(clip, "time"));
	}

	public synchronized void watchCallReminder(String watch, boolean answered) {
		JsonObject w = watches.get(watch);
		JsonArray positions = w.getAsJsonArray("positions");
		JsonObject call = positions.size() == 0 ? nextFix(w)
				: positions.get(positions.size() - 1).getAsJsonObject().deepCopy();
		call.addProperty("time", now());
		call.addProperty("type", answered ? 1 : 0);
		w.getAsJsonArray("calls").add(call);
		// the parent's own number is the one that called the watch
		push(owner(watch), (answered ? "已接来电号码" : "未接来电号码") + owner(watch) + " 时间:" + str(call, "time"));
	}

	/** A new watch reports in after its registration: it is active, and its parent hears so. */
	public synchronized void watchActivates(String watch) {
		watches.get(watch).addProperty("terminalstatus", "1");
		push(owner(watch), "激活成功");
	}

	/** Another phone of the account switches to this watch: the next plain Login opens it. */
	public synchronized void otherPhoneSwitchesTo(String watch) {
		accounts.get(owner(watch)).addProperty("current", watch);
	}

	public synchronized void otherPhoneChangesSetting(String watch, String key, JsonElement value) {
		// the SMS delivery switch is kept with the watch's info, the other settings in its configs
		watches.get(watch).getAsJsonObject(key.equals("push") ? "terminalinfo" : "configs").add(key, value);
		push(owner(watch), "请求同步,其他用户改变设置");
	}

	/** The platform drops every login session, as when it restarts: later commands ask for a new login. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	public synchronized void answerFeedback(String text) {
		accounts.get(account()).getAsJsonArray("feedbacks").add(feedback(1, text));
	}

	public synchronized void setWatchOnline(String watch, boolean online) {
		watches.get(watch).addProperty("online", online);
	}

	public synchronized void putFile(String path, byte[] data) {
		files.put(path, data);
	}

	public synchronized JsonObject lastRequest(String command) {
		JsonObject request = requests.get(command);
		return request == null ? null : request.deepCopy();
	}

	public synchronized JsonObject watchState(String watch) {
		return watches.get(watch).deepCopy();
	}

	/** The topics phones subscribed to, in order, one entry per subscribe. */
	public synchronized List<String> subscriptions() {
		return new ArrayList<>(subscriptions);
	}

	/** The broker loses every phone's connection, as when it restarts. */
	public void dropPushConnections() {
		for (ClientDescriptor client : broker.listConnectedClients()) {
			broker.disconnectClient(client.getClientID());
		}
	}

	public synchronized List<String> pushesSent() {
		return new ArrayList<>(pushes);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = read(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		String type = "application/json;charset=UTF-8";
		byte[] answer;
		try {
			synchronized (this) {
				if (path.equals("/Server/jsonhttp")) {
					String json = URLDecoder.decode(new String(body, StandardCharsets.UTF_8), "UTF-8");
					answer = command(exchange, JsonParser.parseString(json).getAsJsonObject()).toString()
							.getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/ppt/ngxupload")) {
					answer = upload(multipart(exchange, body)).toString().getBytes(StandardCharsets.UTF_8);
				} else {
					type = "application/octet-stream";
					answer = files.get(path);
					if (answer != null && path.startsWith("/ppt/baby/")) {
						// the parent fetches a watch clip to play it: it is read from now on
						clipByName(path.substring("/ppt/baby/".length())).addProperty("readflag", 1);
					}
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
		}
		exchange.close();
	}

	private JsonObject command(HttpExchange exchange, JsonObject req) {
		String command = str(req, "command");
		requests.put(command, req);
		JsonObject rsp = new JsonObject();
		rsp.addProperty("command", command + "Rsp");
		rsp.addProperty("status", "SUCCESS");
		rsp.addProperty("period", 1);

		// commands that carry the numbers they act on
		switch (command) {
		case "GetMqttParameter": {
			String uuid = str(req, "uuid");
			if (req.get("FirstGetUUID").getAsInt() == 0 || uuid.isEmpty()) {
				// a new uuid for the device the request names, the same one if it asks twice
				uuid = devices.computeIfAbsent(uuid, device -> UUID.randomUUID().toString().replace("-", ""));
			}
			rsp.addProperty("uuid", uuid);
			rsp.addProperty("ip", "127.0.0.1");
			rsp.addProperty("port", String.valueOf(mqttPort()));
			return rsp;
		}
		case "SetPush": {
			Session session = session(exchange);
			String account = session != null ? session.account : owner(str(req, "terminalphonenum"));
			// a phone not logged in yet is bound to its account by a later Register or Login
			if (account != null) {
				uuids.put(str(req, "uuid"), account);
			}
			return rsp;
		}
		case "Login": {
			JsonObject account = accounts.get(str(req, "loginuser"));
			if (account == null) {
				return fail(rsp, "账号不存在");
			}
			if (!str(account, "password").equals(str(req, "loginpwd"))) {
				return fail(rsp, "密码错误");
			}
			String watch = str(req, "terminalphonenum");
			if (watch.isEmpty()) {
				watch = str(account, "current");
			}
			if (watch.isEmpty()) {
				return fail(rsp, "该账号没有绑定手表");
			}
			if (!owns(account, watch)) {
				return fail(rsp, "该手表不属于此账号");
			}
			String id = cookie(exchange);
			Session session = sessions.get(id);
			if (session == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				session = new Session();
				sessions.put(id, session);
			}
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
			session.account = str(account, "number");
			session.watch = watch;
			account.addProperty("current", watch);
			if (!str(req, "uuid").isEmpty()) {
				uuids.put(str(req, "uuid"), session.account);
			}
			return loginRsp(rsp, account, watch);
		}
		case "Register": {
			String master = str(req, "masterPhoneNum");
			String number = str(req, "terminalphonenum");
			if (accounts.containsKey(master)) {
				return fail(rsp, "该号码已注册");
			}
			if (watches.containsKey(number)) {
				return fail(rsp, "该手表已被注册");
			}
			JsonObject account = new JsonObject();
			account.addProperty("number", master);
			account.addProperty("password", str(seed, "newAccountPassword"));
			account.addProperty("nickName", "");
			account.add("watches", new JsonArray());
			account.getAsJsonArray("watches").add(number);
			account.addProperty("current", number);
			account.add("feedbacks", new JsonArray());
			accounts.put(master, account);
			JsonObject watch = seed.getAsJsonObject("newWatch").deepCopy();
			watch.addProperty("number", number);
			watch.addProperty("imei", str(req, "imei"));
			watch = prepare(watch);
			watches.put(number, watch);
			if (!str(req, "uuid").isEmpty()) {
				uuids.put(str(req, "uuid"), master);
			}
			String text = "注册成功,初始密码为" + str(seed, "newAccountPassword");
			rsp.addProperty("cause", text);
			JsonObject result = new JsonObject();
			result.addProperty("cause", text);
			return toWatch(rsp, watch, "GetRegister", result, text);
		}
		case "GetRegister": {
			JsonObject watch = watches.get(str(req, "terminalphonenum"));
			if (watch == null || !str(req, "masterPhoneNum").equals(owner(str(watch, "number")))) {
				return fail(rsp, "没有该注册信息");
			}
			return result(rsp, watch, "GetRegister");
		}
		case "Activation":
		case "GetActivation": {
			JsonObject account = accounts.get(str(req, "masterPhoneNum"));
			if (account == null || !owns(account, str(req, "terminalphonenum"))) {
				return fail(rsp, "主控号码与手表号码不匹配");
			}
			JsonObject watch = watches.get(str(req, "terminalphonenum"));
			if (command.equals("GetActivation")) {
				return result(rsp, watch, command);
			}
			watch.addProperty("terminalstatus", "1");
			return toWatch(rsp, watch, "GetActivation", new JsonObject(), "激活成功");
		}
		case "GetForgetPasswordCaptcha":
		case "ResetForgetPassword": {
			JsonObject account = accounts.get(str(req, "masterPhoneNum"));
			if (account == null || !owns(account, str(req, "terminalphonenum"))) {
				return fail(rsp, "主控号码与手表号码不匹配");
			}
			if (command.equals("GetForgetPasswordCaptcha")) {
				String code = String.format("%06d", random.nextInt(1000000));
				account.addProperty("captcha", code);
				rsp.addProperty("sendsms", 1);
				rsp.addProperty("content", "验证码:" + code);
				return rsp;
			}
			if (!str(req, "captcha").equals(str(account, "captcha"))) {
				return fail(rsp, "验证码错误");
			}
			account.remove("captcha");
			account.addProperty("password", str(req, "newpassword"));
			return rsp;
		}
		default:
			break;
		}

		// commands that act on the session's account
		Session session = session(exchange);
		if (session == null) {
			return fail(rsp, RELOGIN);
		}
		JsonObject account = accounts.get(session.account);
		switch (command) {
		case "ModifyPassword":
			if (!str(account, "password").equals(str(req, "oldpassword"))) {
				return fail(rsp, "原密码错误");
			}
			account.addProperty("password", str(req, "newpassword"));
			return rsp;
		case "Feedback":
			account.getAsJsonArray("feedbacks").add(feedback(0, str(req, "content")));
			return rsp;
		case "GetFeedback": {
			JsonArray found = new JsonArray();
			for (JsonElement e : account.getAsJsonArray("feedbacks")) {
				if (between(str(e.getAsJsonObject(), "time"), str(req, "starttime"), str(req, "endtime"))) {
					found.add(e.deepCopy());
				}
			}
			rsp.add("feedbacks", found);
			return rsp;
		}
		case "SetNickNamePreImage":
		case "DeleteTerminal": {
			String number = str(req, "terminalphonenum");
			if (!owns(account, number)) {
				return fail(rsp, "该手表不属于此账号");
			}
			if (command.equals("SetNickNamePreImage")) {
				watches.get(number).addProperty("nickName", str(req, "name"));
				watches.get(number).addProperty("picture", str(req, "preImage"));
				return rsp;
			}
			JsonArray list = account.getAsJsonArray("watches");
			list.remove(new JsonPrimitive(number));
			watches.remove(number);
			String left = list.size() == 0 ? "" : list.get(0).getAsString();
			if (str(account, "current").equals(number)) {
				account.addProperty("current", left);
			}
			for (Session s : sessions.values()) {
				if (number.equals(s.watch)) {
					s.watch = left;
				}
			}
			return rsp;
		}
		default:
			break;
		}

		// commands that act on the session's watch
		JsonObject watch = watches.get(session.watch);
		if (watch == null) {
			return fail(rsp, "该账号没有绑定手表");
		}
		JsonObject configs = watch.getAsJsonObject("configs");
		switch (command) {
		case "ReqSyncBackend":
			return loginRsp(rsp, account, session.watch);
		case "GetLastPosition": {
			JsonArray positions = watch.getAsJsonArray("positions");
			if (positions.size() == 0) {
				return fail(rsp, "暂无定位信息");
			}
			return merge(rsp, positions.get(positions.size() - 1).getAsJsonObject());
		}
		case "GetGpsLocationHistory": {
			JsonArray positions = watch.getAsJsonArray("positions");
			JsonArray found = new JsonArray();
			for (int i = positions.size() - 1; i >= 0; i--) {
				if (between(str(positions.get(i).getAsJsonObject(), "time"), str(req, "starttime"), str(req, "stoptime"))) {
					found.add(positions.get(i).deepCopy());
				}
			}
			rsp.add("gpslocations", found);
			rsp.addProperty("num", found.size());
			return rsp;
		}
		case "AddFence":
		case "ModifyFence":
		case "DeleteFence": {
			JsonArray fences = watch.getAsJsonArray("fences");
			JsonObject fence = req.deepCopy();
			fence.remove("command");
			int index = -1;
			int max = 0;
			for (int i = 0; i < fences.size(); i++) {
				int id = fences.get(i).getAsJsonObject().get("fenceid").getAsInt();
				if (req.has("fenceid") && id == req.get("fenceid").getAsInt()) {
					index = i;
				}
				max = Math.max(max, id);
			}
			if (command.equals("AddFence")) {
				if (fences.size() >= seed.getAsJsonObject("limits").get("maxFenceNum").getAsInt()) {
					return fail(rsp, "围栏数量已达上限");
				}
				fence.addProperty("fenceid", max + 1);
				fences.add(fence);
				rsp.addProperty("fenceid", max + 1);
				return rsp;
			}
			if (index < 0) {
				return fail(rsp, "围栏不存在");
			}
			if (command.equals("ModifyFence")) {
				fences.set(index, fence);
			} else {
				fences.remove(index);
			}
			return rsp;
		}
		case "CallReminder":
			for (JsonElement e : watch.getAsJsonArray("calls")) {
				JsonObject call = e.getAsJsonObject();
				if (str(call, "time").equals(str(req, "time")) && call.get("type").getAsInt() == req.get("type").getAsInt()) {
					merge(rsp, call);
					rsp.addProperty("lat", call.get("lat").getAsDouble());
					rsp.addProperty("lon", call.get("lon").getAsDouble());
					return rsp;
				}
			}
			return fail(rsp, "没有该来电时的位置");
		case "GetPPTLists": {
			// a page of clips, oldest first: the newest ones, or those older than "time"
			JsonArray clips = watch.getAsJsonArray("clips");
			int end = clips.size();
			if (!str(req, "time").isEmpty()) {
				end = 0;
				while (end < clips.size() && str(clips.get(end).getAsJsonObject(), "time").compareTo(str(req, "time")) < 0) {
					end++;
				}
			}
			JsonArray lists = new JsonArray();
			for (int i = Math.max(0, end - PAGE); i < end; i++) {
				lists.add(clips.get(i).deepCopy());
			}
			rsp.add("lists", lists);
			return rsp;
		}
		case "GetUnreadPPTNums": {
			int unread = 0;
			for (JsonElement e : watch.getAsJsonArray("clips")) {
				if (str(e.getAsJsonObject(), "type").equals("baby") && e.getAsJsonObject().get("readflag").getAsInt() == 0) {
					unread++;
				}
			}
			rsp.addProperty("unread", unread);
			return rsp;
		}
		case "GpsLocation": {
			JsonObject fix = nextFix(watch);
			toWatch(rsp, watch, "GetFirstLocation", fix, "定位成功");
			if (!str(fix, "dwtype").equals("0")) {
				// a base station, mixed or wifi fix: the watch then refines it with its next GPS fix
				toWatch(rsp, watch, "GetGpsLocation", nextFix(watch), "GPS定位成功");
			}
			return rsp;
		}
		case "Setting":
			for (Map.Entry<String, JsonElement> e : req.entrySet()) {
				if (!e.getKey().equals("command")) {
					configs.add(e.getKey(), e.getValue().deepCopy());
				}
			}
			// family numbers come either with names or as plain numbers: keep only the form just sent
			configs.remove(req.has("familys") ? "familyInfo" : "familys");
			return toWatch(rsp, watch, "GetSetting", new JsonObject(), "设置成功");
		case "Sync":
			return toWatch(rsp, watch, "GetSync", new JsonObject(), "同步成功");
		case "XM":
			return toWatch(rsp, watch, "GetXM", new JsonObject(), "休眠唤醒成功");
		case "Monitor":
			return toWatch(rsp, watch, "GetMonitor", new JsonObject(), "倾听成功");
		case "ChangeTerminalMqtt":
			watch.getAsJsonObject("terminalinfo").addProperty("push", req.get("start").getAsInt());
			return toWatch(rsp, watch, "GetTerminalMqttParameter", new JsonObject(), "设置及时送达成功");
		case "GSensorInfo": {
			JsonObject result = new JsonObject();
			result.add("steps", watch.getAsJsonArray("steps").deepCopy());
			return toWatch(rsp, watch, "GetGSensorInfo", result, null);
		}
		case "ClearGSensorInfo": {
			JsonArray steps = watch.getAsJsonArray("steps");
			for (int i = 0; i < steps.size(); i++) {
				steps.set(i, new JsonPrimitive(0));
			}
			return toWatch(rsp, watch, "GetClearGSensorInfo", new JsonObject(), "清除计步信息成功");
		}
		case "GetFirstLocation":
		case "GetGpsLocation":
		case "GetSetting":
		case "GetSync":
		case "GetXM":
		case "GetMonitor":
		case "GetTerminalMqttParameter":
		case "GetGSensorInfo":
		case "GetClearGSensorInfo":
			return result(rsp, watch, command);
		default:
			return fail(rsp, "Command Invalid");
		}
	}

	/** The voice upload: a multipart form with the clip in file1. */
	private JsonObject upload(Map<String, byte[]> form) {
		JsonObject rsp = new JsonObject();
		rsp.addProperty("command", "UploadRsp");
		rsp.addProperty("status", "SUCCESS");
		rsp.addProperty("period", 1);
		JsonObject account = accounts.get(text(form, "master_num"));
		if (account == null || !owns(account, text(form, "terminal_num"))) {
			return fail(rsp, "该手表不属于此账号");
		}
		byte[] data = form.get("file1");
		if (!md5(data).equals(text(form, "msg_md5"))) {
			return fail(rsp, "语音文件校验失败");
		}
		JsonObject watch = watches.get(text(form, "terminal_num"));
		JsonObject clip = clip(watch, text(form, "type"), Integer.parseInt(text(form, "msg_len")), 1);
		files.put("/ppt/" + str(clip, "type") + "/" + str(clip, "filename"), data);
		viaSms(rsp, watch);
		return rsp;
	}

	/**
	 * A command accepted for the watch: its poll will answer the result, and the watch's report is
	 * pushed when the watch is online.
	 */
	private JsonObject toWatch(JsonObject rsp, JsonObject watch, String poll, JsonObject result, String push) {
		watch.getAsJsonObject("results").add(poll, result);
		viaSms(rsp, watch);
		if (push != null && watch.get("online").getAsBoolean()) {
			push(owner(str(watch, "number")), push);
		}
		return rsp;
	}

	/** An offline watch, or one whose SMS delivery is on (push 0), also gets the command by SMS. */
	private void viaSms(JsonObject rsp, JsonObject watch) {
		if (!watch.get("online").getAsBoolean() || watch.getAsJsonObject("terminalinfo").get("push").getAsInt() == 0) {
			String command = str(rsp, "command");
			rsp.addProperty("sendsms", 1);
			rsp.addProperty("content", "#" + command.substring(0, command.length() - 3) + "#" + str(watch, "number") + "#");
		}
	}

	private JsonObject result(JsonObject rsp, JsonObject watch, String poll) {
		JsonObject result = watch.getAsJsonObject("results").getAsJsonObject(poll);
		if (result == null) {
			return fail(rsp, "没有待处理的指令");
		}
		return merge(rsp, result);
	}

	private JsonObject loginRsp(JsonObject rsp, JsonObject account, String current) {
		JsonObject watch = watches.get(current);
		rsp.addProperty("mask", str(seed, "mask"));
		rsp.addProperty("sendsms", 0);
		rsp.addProperty("terminalstatus", str(watch, "terminalstatus"));
		merge(rsp, seed.getAsJsonObject("limits"));
		JsonArray masters = new JsonArray();
		// the watch's main guardian is the account it was registered with
		JsonObject master = accounts.get(owner(current));
		masters.add(person(str(master, "number"), "master", str(master, "nickName"), "0"));
		rsp.add("masters", masters);
		// every watch of the account; the current one is the "terminal"
		JsonArray terminals = new JsonArray();
		for (JsonElement e : account.getAsJsonArray("watches")) {
			JsonObject w = watches.get(e.getAsString());
			terminals.add(person(e.getAsString(), e.getAsString().equals(current) ? "terminal" : "master",
					str(w, "nickName"), str(w, "picture")));
		}
		rsp.add("terminals", terminals);
		JsonObject configs = watch.getAsJsonObject("configs").deepCopy();
		configs.add("fences", watch.getAsJsonArray("fences").deepCopy());
		JsonObject ppt = new JsonObject();
		ppt.addProperty("url", "http://" + hostPort() + "/ppt/");
		configs.add("ppt", ppt);
		rsp.add("configs", configs);
		rsp.add("terminalinfo", watch.getAsJsonObject("terminalinfo").deepCopy());
		return rsp;
	}

	private static JsonObject person(String phonenum, String description, String nickName, String picture) {
		JsonObject person = new JsonObject();
		person.addProperty("phonenum", phonenum);
		person.addProperty("description", description);
		person.addProperty("nickName", nickName);
		person.addProperty("picture", picture);
		return person;
	}

	/** A seed watch made live: positions dated around today, no clips, calls or results yet. */
	private static JsonObject prepare(JsonObject seedWatch) {
		JsonObject watch = seedWatch.deepCopy();
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long midnight = day.getTimeInMillis();
		List<JsonObject> positions = new ArrayList<>();
		for (JsonElement e : watch.getAsJsonArray("positions")) {
			JsonObject p = e.getAsJsonObject();
			String time;
			if (p.has("ago")) {
				// minutes ago, but not before today
				time = format(Math.max(System.currentTimeMillis() - p.get("ago").getAsLong() * 60000, midnight));
			} else {
				day.setTimeInMillis(midnight);
				day.add(Calendar.DAY_OF_MONTH, p.get("day").getAsInt());
				time = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " " + str(p, "clock");
			}
			p.remove("ago");
			p.remove("day");
			p.remove("clock");
			p.addProperty("time", time);
			positions.add(p);
		}
		Collections.sort(positions, (a, b) -> str(a, "time").compareTo(str(b, "time")));
		JsonArray dated = new JsonArray();
		for (JsonObject p : positions) {
			dated.add(p);
		}
		watch.add("positions", dated);
		watch.add("clips", new JsonArray());
		watch.add("calls", new JsonArray());
		watch.add("results", new JsonObject());
		watch.addProperty("fixIndex", 0);
		watch.addProperty("online", true);
		return watch;
	}

	/** The watch's next seed fix, taken now and added to its positions. */
	private static JsonObject nextFix(JsonObject watch) {
		JsonArray fixes = watch.getAsJsonArray("fixes");
		int index = watch.get("fixIndex").getAsInt();
		watch.addProperty("fixIndex", (index + 1) % fixes.size());
		JsonObject fix = fixes.get(index).getAsJsonObject().deepCopy();
		fix.addProperty("time", now());
		fix.addProperty("battery", str(watch, "battery"));
		watch.getAsJsonArray("positions").add(fix);
		return fix.deepCopy();
	}

	private JsonObject clip(JsonObject watch, String type, int seconds, int readflag) {
		JsonObject clip = new JsonObject();
		clip.addProperty("filename", str(watch, "number") + "_"
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + (++sequence) + ".amr");
		clip.addProperty("type", type);
		clip.addProperty("time", now());
		clip.addProperty("msglen", seconds);
		clip.addProperty("readflag", readflag);
		watch.getAsJsonArray("clips").add(clip);
		return clip;
	}

	private JsonObject clipByName(String filename) {
		for (JsonObject watch : watches.values()) {
			for (JsonElement e : watch.getAsJsonArray("clips")) {
				if (str(e.getAsJsonObject(), "filename").equals(filename)) {
					return e.getAsJsonObject();
				}
			}
		}
		return new JsonObject();
	}

	private static JsonObject feedback(int flag, String content) {
		JsonObject feedback = new JsonObject();
		feedback.addProperty("time", now());
		feedback.addProperty("flag", flag);
		feedback.addProperty("content", content);
		return feedback;
	}

	/** Publishes the text to every phone bound to the account, a moment after the reply. */
	private void push(String account, String text) {
		final List<String> topics = new ArrayList<>();
		for (Map.Entry<String, String> e : uuids.entrySet()) {
			if (e.getValue().equals(account)) {
				topics.add("Android/" + e.getKey());
			}
		}
		if (topics.isEmpty()) {
			return;
		}
		pushes.add(text);
		pusher.schedule(() -> {
			for (String topic : topics) {
				broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
						.qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8))
						.build(), "standin");
			}
		}, 300, TimeUnit.MILLISECONDS);
	}

	private Session session(HttpExchange exchange) {
		Session session = sessions.get(cookie(exchange));
		return session == null || session.account == null || !accounts.containsKey(session.account) ? null : session;
	}

	private static String cookie(HttpExchange exchange) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String pair : header.split(";")) {
					if (pair.trim().startsWith("JSESSIONID=")) {
						return pair.trim().substring("JSESSIONID=".length());
					}
				}
			}
		}
		return null;
	}

	private String owner(String watch) {
		for (JsonObject account : accounts.values()) {
			if (owns(account, watch)) {
				return str(account, "number");
			}
		}
		return null;
	}

	private static boolean owns(JsonObject account, String watch) {
		return account.getAsJsonArray("watches").contains(new JsonPrimitive(watch));
	}

	private static JsonObject fail(JsonObject rsp, String cause) {
		rsp.addProperty("status", "FAIL");
		rsp.addProperty("cause", cause);
		return rsp;
	}

	private static JsonObject merge(JsonObject into, JsonObject from) {
		for (Map.Entry<String, JsonElement> e : from.entrySet()) {
			into.add(e.getKey(), e.getValue().deepCopy());
		}
		return into;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static boolean between(String time, String start, String stop) {
		return time.compareTo(start) >= 0 && time.compareTo(stop) <= 0;
	}

	private static String now() {
		return format(System.currentTimeMillis());
	}

	private static String format(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** The parts of a multipart/form-data body by field name. */
	private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		Map<String, byte[]> parts = new HashMap<>();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head) {
				continue;
			}
			// the content ends with the line break before the next boundary
			parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
					part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private static String text(Map<String, byte[]> form, String name) {
		return new String(form.get(name), StandardCharsets.UTF_8);
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = Platform.class.getClassLoader().getResourceAsStream("standin/" + name)) {
			return read(in);
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}
}
