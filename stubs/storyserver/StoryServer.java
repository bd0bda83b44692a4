/*
 * Stands for the story server that can't be had: a small working replacement, read from
 * stubs/storyserver/catalog.json. It answers the app's POST /Service/StoryHandler.ashx (form fields
 * ClientOS, Action, ArgLen, Arg1..ArgN) with JSON, plain "True" or a DES-wrapped body as the app's
 * callers read them, or {"Code":n,"Message":"..."} for an error; and it serves the audio files
 * (/media/<MediaID>.wav, a tone made here), pictures (/pic/<name>.png, solid colour) and ad link
 * pages (/page/<name>.html) that its replies name, and the app's update (/download/storybaby-<version>.apk,
 * a small zip made here). It keeps the orders it makes; the payment service's notice that one was paid
 * (POST /Service/PayNotify.ashx, the order's notify_url) makes the user's pay record, the only way to a
 * membership. Users, orders, counts, feedback and error reports are kept in memory only. It also stands for the outside music search's site (its result and song pages
 * and songs, from the catalog's Songs) on port 80, which the JVM reaches by its hosts file.
 */
package storyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import valmefen.storybaby.activity.DesUtil;

/**
 * One handler instance serves every path on both listeners. Catalog rows, users and orders are
 * changed only inside synchronized (this) blocks, so each action and payment notice runs alone;
 * generated files go through a concurrent cache outside that lock.
 */
public class StoryServer implements HttpHandler {
	public static final String DEFAULT_DATA = "stubs/storyserver/catalog.json";
	/**
	 * The same key decrypts the CheckLogin and GetOrderList arguments in unwrap and encrypts their
	 * replies through DesUtil.
	 */
	static final String KEY = "YOUR_KEY";
	/**
	 * Sample rate of generated audio; at one byte per mono sample it is also bytes per second, so
	 * a clip is 44 + RATE * seconds bytes, e.g. 30 s gives 240044.
	 */
	static final int RATE = 8000;

	/**
	 * Parsed root; Songs, KeyWords, Cities, Products, AppVersion and RootVersion are read from it
	 * on each request rather than copied.
	 */
	private final JSONObject catalog;
	/**
	 * Copies of the catalog arrays holding the same row objects: counters raised on a story also
	 * change the catalog's row, while users added by register live only in this list.
	 */
	private final List<JSONObject> stories, categories, tags, ads, users;
	private final List<JSONObject> feedbacks = new ArrayList<>(), errorReports = new ArrayList<>();
	/**
	 * Generated bodies by request path; concurrent because file() fills it without the server
	 * lock.
	 */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** Orders not yet paid: trade number to user and product. */
	private final Map<String, JSONObject[]> orders = new HashMap<>();
	/**
	 * Starts at 1 and rises on every successful UserRegedit, new user or update; GetNearbyUserList
	 * returns it as Version.
	 */
	private int userVersion = 1;
	/** A run may offer another app version than the catalog's AppVersion here (null: the catalog's). */
	public static volatile JSONObject appVersion;

	/** Starts the server alone: java storyserver.StoryServer PORT [DATAFILE]. */
	public static void main(String[] args) throws Exception {
		// args[0], the port, is required; the data file defaults to DEFAULT_DATA.
		File data = new File(args.length > 1 ? args[1] : DEFAULT_DATA);
		HttpServer server = start(Integer.parseInt(args[0]), data);
		System.out.println("Story server on http://127.0.0.1:" + server.getAddress().getPort() + "/ from " + data);
	}

	/** Starts a server on the loopback address (port 0 picks a free one); stop it with stop(0). */
	public static HttpServer start(int port, File dataFile) throws Exception {
		StoryServer handler = new StoryServer(dataFile);
		// Backlog 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", handler);
		// Daemon threads, so request threads never keep the JVM alive; the cached pool adds a
		// thread per concurrent exchange and reuses idle ones.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "story-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		// The outside music search's site (its name is mapped to the loopback address by the JVM's
		// hosts file: see pom.xml) has no port in its URLs, so the same handler also listens on port 80
		// when that port is free and allowed.
		try {
			HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			site.createContext("/", handler);
			// Shares the main server's pool, so both listeners draw on one set of threads.
			site.setExecutor(server.getExecutor());
			site.start();
		} catch (IOException e) {
			// A busy or forbidden port only skips this listener; the main server is already
			// running.
			System.out.println("No music search site on port 80: " + e);
		}
		return server;
	}

	/**
	 * Each of Stories, Categories, Tags, Ads and Users must be an array in the file: list() hands
	 * a missing key's null to the ArrayList constructor, which throws.
	 */
	StoryServer(File dataFile) throws Exception {
		try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			catalog = (JSONObject) new JSONParser().parse(in);
		}
		stories = list("Stories");
		categories = list("Categories");
		tags = list("Tags");
		ads = list("Ads");
		users = list("Users");
	}

	@SuppressWarnings("unchecked")
	private List<JSONObject> list(String key) {
		return new ArrayList<>((List<JSONObject>) catalog.get(key));
	}

	// ~ HTTP -----------------------------------------------------------------------------------

	public void handle(HttpExchange ex) throws IOException {
		// Routes by path: the two .ashx services take form fields, /music.so and /down.so render
		// search pages, and anything else is looked up as a generated file.
		try {
			String path = ex.getRequestURI().getPath();
			// Absolute URLs in replies are built from the Host header so they lead back to the
			// listener the client reached; without the header the loopback address and local port
			// are used.
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = "127.0.0.1:" + ex.getLocalAddress().getPort();
			boolean notice = path.equalsIgnoreCase("/Service/PayNotify.ashx");
			if (notice || path.equalsIgnoreCase("/Service/StoryHandler.ashx")) {
				Map<String, String> form = new HashMap<>();
				// Query string first, then body, so a body field replaces a query field of the
				// same name.
				readForm(ex.getRequestURI().getRawQuery(), form);
				readForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
				String reply;
				// Both reply builders change shared rows, users or orders, hence the lock; reading
				// the body stays outside it.
				synchronized (this) {
					reply = notice ? paid(form) : act(form, host);
				}
				// Status is 200 even for error replies, which carry their Code in the body.
				send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/music.so") || path.equals("/down.so")) {
				Map<String, String> query = new HashMap<>();
				readForm(ex.getRequestURI().getRawQuery(), query);
				send(ex, 200, "text/html; charset=utf-8", musicPage(path, query, host).getBytes(StandardCharsets.UTF_8));
			} else {
				// Null means a name file() does not know, answered with 404.
				byte[] body = file(path);
				if (body == null)
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, path.endsWith(".wav") ? "audio/wav" : path.endsWith(".png") ? "image/png"
							: "text/html; charset=utf-8", body);
			}
		} catch (Exception e) {
			// Failures act does not turn into error replies, such as a malformed URL escape, a
			// ClassCastException on a non-number field or a user without a Pays array, end here as
			// 500 with the exception text.
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			// Closing in finally ends the exchange on every path, including after a failed send.
			ex.close();
		}
	}

	/**
	 * Splits on & and the first =: a pair with no = gets an empty value, a later duplicate
	 * overwrites an earlier one, and + decodes to a space. Example: a=1&b&a=x%20y leaves a = "x y"
	 * and b = "".
	 */
	private static void readForm(String text, Map<String, String> form) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** Content-Length is always sent; a HEAD request gets the headers only. */
	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A HEAD reply states the body's length by hand and passes -1, which tells the server no
		// body follows.
		if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
		} else {
			// -1 marks an empty body, since 0 would ask for a chunked body of unknown length; the
			// blank no-change reply goes out this way.
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
		}
	}

	// ~ Actions --------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	String act(Map<String, String> form, String host) throws Exception {
		// A missing Action becomes the text null through String.valueOf and falls to the
		// unknown-action error, code 1.
		String action = form.get("Action");
		List<String> a = new ArrayList<>();
		try {
			// Arguments are taken 1..ArgLen in order; a missing or non-numeric ArgLen gives code
			// 2, zero or a negative count gives no arguments, and fields past ArgLen are ignored.
			// Example: ArgLen=2 with Arg1 and Arg3 fails on the missing Arg2.
			int n = Integer.parseInt(String.valueOf(form.get("ArgLen")));
			for (int i = 1; i <= n; i++) {
				if (form.get("Arg" + i) == null)
					return error(2, "缺少参数Arg" + i);
				a.add(form.get("Arg" + i));
			}
		} catch (NumberFormatException e) {
			return error(2, "ArgLen不是数字");
		}
		// arg, num and page throw IllegalArgumentException for bad input (code 2) and find throws
		// IllegalStateException for an unknown row (code 3); anything else escapes to handle.
		try {
			JSONObject out = new JSONObject();
			switch (String.valueOf(action)) {
			// Args: resource name, parent tag id, page, size. Only direct children of that parent
			// are listed, the resource name matched ignoring case.
			case "GetTagList": {
				String resource = arg(a, 0);
				int parent = num(a, 1);
				List<JSONObject> rows = new ArrayList<>();
				for (JSONObject t : tags)
					if (resource.equalsIgnoreCase(str(t, "ResourceName")) && parent == num(t, "ParentId"))
						rows.add(tagJson(t, host));
				out.put("ReturnList", page(rows, num(a, 2), num(a, 3)));
				return out.toJSONString();
			}
			case "GetStoryListByTagId": {
				// An unknown TagId gives code 3; stories match when their comma-separated Tag
				// holds the tag's exact name after trimming.
				JSONObject tag = find(tags, "TagId", arg(a, 0));
				List<JSONObject> rows = new ArrayList<>();
				for (JSONObject s : stories)
					if (tagsOf(s).contains(str(tag, "TagName")))
						rows.add(storyJson(s, host));
				out.put("ReturnList", page(rows, num(a, 1), num(a, 2)));
				return out.toJSONString();
			}
			case "GetAdByPosition": {
				// Position must match exactly; every ad there is returned, unpaged.
				String position = arg(a, 0);
				JSONArray rows = new JSONArray();
				for (JSONObject ad : ads)
					if (position.equals(str(ad, "Position")))
						rows.add(adJson(ad, host));
				out.put("ReturnList", rows);
				return out.toJSONString();
			}
			case "GetStoryCategorysWithNewVersion": {
				// Args: parent id (0 for the root, whose version is RootVersion) and the client's
				// cached version. A nonzero cached version equal to the current one gets a blank
				// body meaning no change; 0 always gets the list. Example: client 3 against
				// Version 3 gives "", client 2 gets Version 3 and the rows.
				int parent = num(a, 0), version = categoryVersion(parent);
				if (num(a, 1) != 0 && num(a, 1) == version)
					return "";
				JSONArray rows = new JSONArray();
				for (JSONObject c : categories)
					if (num(c, "ParentId") == parent)
						rows.add(categoryJson(c, host));
				out.put("Version", version);
				out.put("ReturnList", rows);
				return out.toJSONString();
			}
			case "GetStorysList": {
				// Same version check as above; category 0 lists every story, any other id its own
				// stories and those of its descendants, then pages them.
				int category = num(a, 0), version = categoryVersion(category);
				if (num(a, 1) != 0 && num(a, 1) == version)
					return "";
				List<JSONObject> rows = new ArrayList<>();
				for (JSONObject s : stories)
					if (inCategory(num(s, "CategoryId"), category))
						rows.add(storyJson(s, host));
				out.put("Version", version);
				out.put("ReturnList", page(rows, num(a, 2), num(a, 3)));
				return out.toJSONString();
			}
			case "GetStoryMediasExtInfo":
				// An unknown MediaID gives code 3.
				out.put("ReturnObj", storyJson(find(stories, "MediaID", arg(a, 0)), host));
				return out.toJSONString();
			case "SearchStorys": {
				// Arg1 must parse as an integer or code 2 follows; the search itself uses only
				// Arg2.
				num(a, 0);
				// The keyword is matched as a lower-cased substring of title, tag and author
				// together.
				String keyword = arg(a, 1).trim().toLowerCase();
				if (keyword.isEmpty())
					return error(2, "请输入关键字");
				JSONArray rows = new JSONArray();
				for (JSONObject s : stories)
					if ((str(s, "Title") + "\n" + str(s, "Tag") + "\n" + str(s, "Author")).toLowerCase().contains(keyword))
						rows.add(storyJson(s, host));
				if (rows.isEmpty())
					return ""; // nothing: a blank body, on which the app turns to the outside music search
				out.put("ReturnList", rows);
				return out.toJSONString();
			}
			case "GetKeyWordList": {
				List<JSONObject> rows = new ArrayList<>();
				// KeyWords may hold any JSON values; each becomes one row under KeyWords, then the
				// rows are paged by Arg1 and Arg2.
				for (Object k : (List<Object>) catalog.get("KeyWords")) {
					JSONObject row = new JSONObject();
					row.put("KeyWords", k);
					rows.add(row);
				}
				out.put("ReturnList", page(rows, num(a, 0), num(a, 1)));
				return out.toJSONString();
			}
			case "GetStoryListByMove": {
				// A random sample without repeats: a count above the number of stories returns
				// them all in shuffled order, e.g. 5 asked of 3 gives 3.
				int count = num(a, 0);
				if (count < 1)
					return error(2, "数量应大于0");
				List<JSONObject> shuffled = new ArrayList<>(stories);
				Collections.shuffle(shuffled);
				JSONArray rows = new JSONArray();
				for (JSONObject s : shuffled.subList(0, Math.min(count, shuffled.size())))
					rows.add(storyJson(s, host));
				out.put("ReturnList", rows);
				return out.toJSONString();
			}
			case "GetCityStoryList": {
				// Cities maps a city name to MediaIDs; an unknown city gives an empty page, an
				// unknown id in its list code 3 for the whole reply.
				Map<String, List<String>> cities = (Map<String, List<String>>) catalog.get("Cities");
				List<JSONObject> rows = new ArrayList<>();
				for (String id : cities.getOrDefault(arg(a, 0), Collections.emptyList()))
					rows.add(storyJson(find(stories, "MediaID", id), host));
				out.put("ReturnList", page(rows, num(a, 1), num(a, 2)));
				return out.toJSONString();
			}
			case "GetNearbyUserList": {
				// Args: city, a second value that must be present though the reply does not depend
				// on it, page, size.
				String city = arg(a, 0);
				arg(a, 1);
				List<JSONObject> rows = new ArrayList<>();
				for (JSONObject u : users)
					if (city.equals(str(u, "Area"))) {
						JSONObject row = new JSONObject();
						for (String k : new String[] { "UserId", "NickName", "RealName", "Area", "Remark" })
							row.put(k, str(u, k));
						// headPic follows the /pic/ naming file() serves, drawn at the 80 px
						// default size.
						row.put("headPic", "http://" + host + "/pic/user-" + str(u, "UserId") + ".png");
						rows.add(row);
					}
				out.put("Version", userVersion);
				out.put("ReturnList", page(rows, num(a, 2), num(a, 3)));
				return out.toJSONString();
			}
			case "GetUsers": {
				// Looks the key up as UserId, UserName or OpenId; no match is a blank body rather
				// than an error.
				JSONObject u = findUser(arg(a, 0));
				if (u == null)
					return "";
				out.put("ReturnObj", userJson(u));
				return out.toJSONString();
			}
			case "UserRegedit":
				return register(a);
			case "CheckLogin": {
				// Arg1 unwraps into five parts; the user is sought by the second part, then the
				// first. The reply itself is encrypted, with IsError "True" when no user matches.
				String[] parts = unwrap(arg(a, 0));
				JSONObject u = findUser(parts[1]) != null ? findUser(parts[1]) : findUser(parts[0]);
				out.put("IsError", u != null ? "False" : "True");
				return DesUtil.encrypt(out.toJSONString(), KEY);
			}
			case "GetOrderList": {
				String[] parts = unwrap(arg(a, 0));
				// Here the first part is tried, then the fourth. Every Pays record becomes one
				// row; Money must parse as a number or the reply is code 2.
				JSONObject u = findUser(parts[0]) != null ? findUser(parts[0]) : findUser(parts[3]);
				JSONArray rows = new JSONArray();
				if (u != null)
					for (JSONObject p : (List<JSONObject>) u.get("Pays")) {
						JSONObject product = new JSONObject(), row = new JSONObject();
						product.put("ProductName", str(p, "ProductName"));
						JSONArray products = new JSONArray();
						products.add(product);
						row.put("ListProduct", products);
						row.put("Price", Double.parseDouble(str(p, "Money")));
						row.put("PaidTime", str(p, "PayDate"));
						rows.add(row);
					}
				out.put("ReturnList", rows);
				return DesUtil.encrypt(out.toJSONString(), KEY);
			}
			case "GetProductList":
				// Products goes out exactly as stored in the catalog.
				out.put("ReturnList", catalog.get("Products"));
				return out.toJSONString();
			case "CreateOrder": {
				// Args: user id, product id. The order is what the app hands to the pay call; it is kept
				// until the payment service's notice, sent to its notify_url, says it was paid.
				JSONObject u = findUser(arg(a, 0)), p = find(list("Products"), "ProductId", arg(a, 1));
				if (u == null)
					return error(2, "找不到用户" + arg(a, 0));
				// Trade number: user id, current milliseconds and the pending count, e.g. user 7
				// with 3 orders pending gives 7-<millis>-3.
				String trade = str(u, "UserId") + "-" + System.currentTimeMillis() + "-" + orders.size();
				orders.put(trade, new JSONObject[] { u, p });
				// OrderInfo is a string of quoted key=value pairs joined by &; notify_url points
				// at PayNotify.ashx on the Host the app reached, a path handle routes to paid().
				out.put("OrderInfo", "out_trade_no=\"" + trade + "\"&subject=\"" + str(p, "ProductName") + "\"&body=\"" + str(p, "Info")
						+ "\"&total_fee=\"" + str(p, "Price") + "\"&notify_url=\"http://" + host + "/Service/PayNotify.ashx\"");
				return out.toJSONString();
			}
			case "ReportFeedBack": {
				JSONObject report = new JSONObject();
				report.put("Content", arg(a, 0));
				report.put("Contact", arg(a, 1));
				report.put("Time", now());
				// Both content and contact must be non-blank; a rejected report is not stored and
				// answers IsError True.
				boolean ok = !arg(a, 0).trim().isEmpty() && !arg(a, 1).trim().isEmpty();
				if (ok)
					feedbacks.add(report);
				out.put("IsError", ok ? "False" : "True");
				return out.toJSONString();
			}
			case "ReportError": {
				String type = arg(a, 0);
				// Types 0001 to 0005 only; type 0005 also needs non-blank text.
				if (!type.matches("000[1-5]"))
					return error(2, "报错类型不对");
				// The story is looked up before the text check, so an unknown MediaID gives code 3
				// even for a report that would be rejected.
				JSONObject story = find(stories, "MediaID", arg(a, 2));
				boolean ok = !type.equals("0005") || !arg(a, 1).trim().isEmpty();
				if (ok) {
					JSONObject report = new JSONObject();
					report.put("Type", type);
					report.put("Text", arg(a, 1));
					report.put("MediaID", arg(a, 2));
					report.put("Time", now());
					errorReports.add(report);
					// Each stored report raises the story's Errors count by one.
					raise(story, "Errors");
				}
				out.put("IsError", ok ? "False" : "True");
				return out.toJSONString();
			}
			case "Report": {
				// Args: media URL and state; state 1 raises Hits, 0 raises Errors.
				String url = arg(a, 0), state = arg(a, 1);
				if (!state.equals("1") && !state.equals("0"))
					return error(2, "状态应为1或0");
				String name = url.substring(url.lastIndexOf('/') + 1);
				raise(find(stories, "MediaID", name.contains(".") ? name.substring(0, name.indexOf('.')) : name),
						state.equals("1") ? "Hits" : "Errors");
				out.put("IsError", "False");
				return out.toJSONString();
			}
			case "SetPlayCount":
			case "SetFavoriteCount":
			case "SetDownCount":
			case "SetGoodCount":
				// The counter is the action name minus Set, e.g. SetPlayCount raises PlayCount; an
				// unknown MediaID gives code 3.
				raise(find(stories, "MediaID", arg(a, 0)), action.substring(3));
				out.put("IsError", "False");
				return out.toJSONString();
			case "CheckVersion": {
				// Arg1 must be an integer and Arg3 present, though the reply depends only on the
				// version offered.
				num(a, 0);
				arg(a, 2);
				// appVersion, when set, replaces the catalog's AppVersion for every later check.
				JSONObject app = appVersion != null ? appVersion : (JSONObject) catalog.get("AppVersion"), info = new JSONObject();
				info.put("Name", str(app, "Name"));
				info.put("UpdateLog", str(app, "UpdateLog"));
				out.put("Version", app.get("Version"));
				out.put("Necessary", str(app, "Necessary"));
				// The download name carries the version, and file() builds a package for any
				// version made of digits and dots.
				out.put("Download", "http://" + host + "/download/storybaby-" + str(app, "Version") + ".apk");
				out.put("ReturnObj", info);
				return out.toJSONString();
			}
			default:
				return error(1, "未知的操作" + action);
			}
		} catch (IllegalArgumentException e) {
			return error(2, e.getMessage());
		} catch (IllegalStateException e) {
			return error(3, e.getMessage());
		}
	}

	/**
	 * Args: name, birthday (yyyy-M-d, blank from the login screen), sex, login source or account,
	 * latitude, longitude, open id or login name, device id, city, mobile. The user is found by arg 7
	 * (or else arg 4) and created from arg 7 when new; blank args keep what is stored.
	 */
	@SuppressWarnings("unchecked")
	private String register(List<String> a) throws Exception {
		String name = arg(a, 0), birthday = arg(a, 1), sex = arg(a, 2), from = arg(a, 3), login = arg(a, 6);
		// Reading Arg10 first makes a call with fewer than ten arguments fail with code 2 before
		// anything changes.
		arg(a, 9);
		String born = "";
		if (!birthday.isEmpty()) {
			// Lenient parsing off rejects impossible dates such as 2015-2-30; a good one is
			// rewritten with padded fields and midnight, e.g. 2015-3-7 becomes 2015-03-07
			// 00:00:00.
			SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d");
			in.setLenient(false);
			try {
				born = new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(in.parse(birthday));
			} catch (java.text.ParseException e) {
				return error(2, "生日格式不对");
			}
		}
		// Lookup by login name first, then by the login source or account in Arg4.
		JSONObject u = findUser(login) != null ? findUser(login) : findUser(from);
		if (u == null) {
			if (login.isEmpty())
				return error(2, "缺少账号");
			// The new UserId is one above the largest numeric UserId, e.g. 1, 2 and 5 give 6, and
			// 1 when there are no users; a non-numeric UserId makes the call fail with code 2.
			int id = 0;
			for (JSONObject other : users)
				id = Math.max(id, Integer.parseInt(str(other, "UserId")));
			u = new JSONObject();
			u.put("UserId", String.valueOf(id + 1));
			u.put("UserName", login);
			u.put("OpenId", login);
			u.put("UserType", from);
			u.put("StarLevel", 0L);
			u.put("GrowCount", 0L);
			u.put("PlayCount", 0L);
			// A new user's birthday defaults to today at midnight, replaced below when one was
			// sent.
			u.put("Birthday", new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date()));
			u.put("Pays", new JSONArray());
			users.add(u);
		}
		if (!birthday.isEmpty())
			u.put("Birthday", born);
		if (!name.isEmpty()) {
			// Without a birthday the name is taken as a nickname, with one as a real name;
			// whichever of the two is still empty gets the same name.
			u.put(birthday.isEmpty() ? "NickName" : "RealName", name);
			for (String k : new String[] { "NickName", "RealName" })
				if (str(u, k).isEmpty())
					u.put(k, name);
		}
		// Blank values leave stored fields as they were; Imie comes from Arg8, Area from Arg9,
		// Phone from Arg10.
		String[][] fields = { { "Sex", sex }, { "Latitude", arg(a, 4) }, { "Longitude", arg(a, 5) },
				{ "Imie", arg(a, 7) }, { "Area", arg(a, 8) }, { "Phone", arg(a, 9) } };
		for (String[] f : fields)
			if (!f[1].isEmpty())
				u.put(f[0], f[1]);
		// Raised even when only an existing user changed.
		userVersion++;
		return "True";
	}

	/**
	 * The payment service's notice (form out_trade_no, trade_status): a known order with
	 * TRADE_SUCCESS becomes its user's pay record, running from now for the product's Months, and is
	 * no longer kept. Any other notice changes nothing.
	 */
	@SuppressWarnings("unchecked")
	private String paid(Map<String, String> form) {
		// Only TRADE_SUCCESS removes the order; other statuses leave it pending. Unknown, absent
		// or already paid trade numbers answer fail, so a repeated notice adds no second record.
		JSONObject[] order = "TRADE_SUCCESS".equals(form.get("trade_status")) ? orders.remove(form.get("out_trade_no")) : null;
		if (order == null)
			return "fail";
		JSONObject product = order[1], pay = new JSONObject();
		Calendar end = Calendar.getInstance();
		// A missing Months counts as 0, so EndDate equals the pay time and userJson shows Status
		// 0; one month from the 31st ends on the next month's last day.
		end.add(Calendar.MONTH, num(product, "Months"));
		pay.put("RecordId", form.get("out_trade_no"));
		pay.put("BuyType", str(product, "ProductId"));
		pay.put("ProductName", str(product, "ProductName"));
		pay.put("Money", str(product, "Price"));
		pay.put("PayType", "1");
		String begin = now();
		pay.put("PayDate", begin);
		pay.put("BeginDate", begin);
		pay.put("EndDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end.getTime()));
		pay.put("Status", "1");
		((List<JSONObject>) order[0].get("Pays")).add(pay);
		// By now the record sits in the user row shared with users, so GetUsers and GetOrderList
		// see it at once.
		return "success";
	}

	// ~ Replies --------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	static String error(int code, String message) {
		// Codes used: 1 unknown action, 2 bad or missing arguments, 3 a row not found.
		JSONObject e = new JSONObject();
		e.put("Code", code);
		e.put("Message", message);
		return e.toJSONString();
	}

	@SuppressWarnings("unchecked")
	private JSONObject storyJson(JSONObject s, String host) {
		JSONObject o = new JSONObject();
		String id = str(s, "MediaID");
		for (String k : new String[] { "MediaID", "Title", "Tag", "Author", "Album", "SubTitle", "Info" })
			o.put(k, str(s, k));
		for (String k : new String[] { "CategoryId", "Duration", "Hits", "Errors", "GrowCount", "PlayCount", "GoodCount",
				"DisCount", "DownCount", "FavoriteCount" })
			o.put(k, num(s, k));
		// Only the string "1" counts as paid; a numeric 1 in the catalog parses as a Long and
		// gives "0".
		o.put("IsPay", "1".equals(s.get("IsPay")) ? "1" : "0");
		o.put("HasSubTitle", str(s, "SubTitle").isEmpty() ? "0" : "1");
		o.put("Format", "wav");
		// Size equals the length of the WAV file() makes: 44 header bytes plus RATE bytes per
		// second, e.g. 60 s gives 480044.
		o.put("Size", 44 + RATE * num(s, "Duration"));
		// Unlike the picture URLs, the audio URL names the fixed host media.example, not the
		// request's Host.
		o.put("Url", "http://media.example/media/" + id + ".wav");
		// The -big and -mid parts of these names set the picture size file() draws.
		o.put("BigPic", "http://" + host + "/pic/story-" + id + "-big.png");
		o.put("MiddlePic", "http://" + host + "/pic/story-" + id + "-mid.png");
		o.put("SmallPic", "http://" + host + "/pic/story-" + id + "-small.png");
		return o;
	}

	@SuppressWarnings("unchecked")
	private JSONObject tagJson(JSONObject t, String host) {
		JSONObject o = new JSONObject();
		for (String k : new String[] { "TagId", "TagName", "Info", "ResourceName" })
			o.put(k, str(t, k));
		for (String k : new String[] { "OwnerId", "OwnerType", "ParentId" })
			o.put(k, num(t, k));
		// Uses counts stories whose Tag list holds this tag's name, recounted on every call.
		int uses = 0;
		for (JSONObject s : stories)
			if (tagsOf(s).contains(str(t, "TagName")))
				uses++;
		o.put("Uses", uses);
		o.put("SmallPic", "http://" + host + "/pic/tag-" + str(t, "TagId") + "-small.png");
		o.put("MiddlePic", "http://" + host + "/pic/tag-" + str(t, "TagId") + "-mid.png");
		return o;
	}

	@SuppressWarnings("unchecked")
	private JSONObject categoryJson(JSONObject c, String host) {
		JSONObject o = new JSONObject();
		// Total covers the category and all its descendants, through inCategory.
		int id = num(c, "CategoryId"), total = 0;
		boolean hasChild = false;
		for (JSONObject s : stories)
			if (inCategory(num(s, "CategoryId"), id))
				total++;
		// HasChild is true when any category names this one as its parent.
		for (JSONObject child : categories)
			hasChild |= num(child, "ParentId") == id;
		o.put("CategoryId", id);
		o.put("Name", str(c, "Name"));
		o.put("Info", str(c, "Info"));
		o.put("Total", total);
		o.put("HasChild", hasChild);
		o.put("IconUrl", "http://" + host + "/pic/cat-" + id + ".png");
		o.put("IconUrl2", "http://" + host + "/pic/cat-" + id + "-2.png");
		o.put("Version", num(c, "Version"));
		return o;
	}

	/** Content is a picture path on the server host; LinkType 2 carries a story, others a link. */
	@SuppressWarnings("unchecked")
	private JSONObject adJson(JSONObject ad, String host) {
		JSONObject o = new JSONObject();
		// Link type 2 embeds the whole story, and an unknown MediaID there fails the entire reply
		// with code 3.
		int linkType = num(ad, "LinkType");
		o.put("AdPositionId", str(ad, "AdPositionId"));
		o.put("LinkType", linkType);
		// Content stays a relative path; file() draws ad pictures at 160 px.
		o.put("Content", "/pic/ad-" + str(ad, "AdPositionId") + ".png");
		if (linkType == 2)
			o.put("Media", storyJson(find(stories, "MediaID", str(ad, "MediaID")), host));
		else
			o.put("LinkUrl", str(ad, "LinkUrl").startsWith("/") ? "http://" + host + str(ad, "LinkUrl") : str(ad, "LinkUrl"));
		return o;
	}

	/** Pay is the record that ends last; Status is "1" only while it runs. */
	@SuppressWarnings("unchecked")
	private JSONObject userJson(JSONObject u) {
		JSONObject o = new JSONObject(), pay = new JSONObject();
		for (String k : new String[] { "UserId", "UserName", "NickName", "UserType", "Phone", "RealName", "Sex", "Area",
				"Imie", "Birthday" })
			o.put(k, str(u, k));
		o.put("StarLevel", num(u, "StarLevel"));
		o.put("GrowCount", num(u, "GrowCount"));
		o.put("PlayCount", num(u, "PlayCount"));
		// EndDate strings are compared as text, which orders them by time because the format runs
		// from year to second in fixed widths; on a tie the earlier record stays.
		JSONObject last = null;
		for (JSONObject p : (List<JSONObject>) u.get("Pays"))
			if (last == null || str(p, "EndDate").compareTo(str(last, "EndDate")) > 0)
				last = p;
		// With no records every Pay field is blank and Status is 0.
		for (String k : new String[] { "BeginDate", "BuyType", "EndDate", "Money", "PayDate", "PayType", "RecordId" })
			pay.put(k, last == null ? "" : str(last, k));
		pay.put("UserId", str(u, "UserId"));
		// Status is 1 only while the latest record's own Status is "1" and its EndDate is still
		// after the current second.
		pay.put("Status", last != null && "1".equals(last.get("Status")) && str(last, "EndDate").compareTo(now()) > 0 ? "1" : "0");
		o.put("Pay", pay);
		return o;
	}

	// ~ Data helpers ---------------------------------------------------------------------------

	private static String arg(List<String> a, int i) {
		// Indexes are 0-based but the message names Arg i+1, as clients number them.
		if (i >= a.size())
			throw new IllegalArgumentException("缺少参数Arg" + (i + 1));
		return a.get(i);
	}

	private static int num(List<String> a, int i) {
		try {
			// Surrounding spaces are allowed, e.g. " 5 " reads as 5.
			return Integer.parseInt(arg(a, i).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("参数Arg" + (i + 1) + "应为整数");
		}
	}

	private static String str(JSONObject o, String key) {
		// Absent or null gives ""; numbers become their decimal text, so a Long 7 reads as "7".
		return o.get(key) == null ? "" : o.get(key).toString();
	}

	private static int num(JSONObject o, String key) {
		// Numbers arrive as Long or Double and are cut to int; a quoted number is a String and
		// throws ClassCastException, ending in a 500.
		return o.get(key) == null ? 0 : ((Number) o.get(key)).intValue();
	}

	@SuppressWarnings("unchecked")
	private static void raise(JSONObject o, String key) {
		// Stored back as a Long, the type the parser gives numbers, so num reads it; an absent
		// counter becomes 1.
		o.put(key, (long) num(o, key) + 1);
	}

	private static String now() {
		// Second precision in the same fixed-width format as stored dates, so text comparison with
		// them works.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Throws IllegalStateException (a "not found" error reply) when no row has that value. */
	private static JSONObject find(List<JSONObject> rows, String key, String value) {
		// First row whose value, as text, equals the argument, so numeric ids match their decimal
		// text.
		for (JSONObject o : rows)
			if (str(o, key).equals(value))
				return o;
		throw new IllegalStateException("找不到" + key + "=" + value);
	}

	private JSONObject findUser(String key) {
		// Blank keys match nobody, since str gives "" for a user's missing fields and would
		// otherwise match them.
		if (key == null || key.isEmpty())
			return null;
		// The first user with the key as UserId, UserName or OpenId wins.
		for (JSONObject u : users)
			if (key.equals(str(u, "UserId")) || key.equals(str(u, "UserName")) || key.equals(str(u, "OpenId")))
				return u;
		return null;
	}

	private static List<String> tagsOf(JSONObject s) {
		List<String> names = new ArrayList<>();
		// Splits on commas and trims, e.g. "a, b" gives a and b; an empty Tag gives one empty
		// name.
		for (String t : str(s, "Tag").split(","))
			names.add(t.trim());
		return names;
	}

	/** True when category is the given one (0 = all) or one of its descendants. */
	private boolean inCategory(int category, int ancestor) {
		// Walks up the parent chain at most 10 steps; an unknown id gives false, as does a deeper
		// or circular chain once 10 steps pass. Example: story in 5 whose parent is 2, so
		// inCategory(5, 2) is true at the second step.
		for (int c = category, depth = 0; depth < 10; depth++) {
			if (c == ancestor || ancestor == 0)
				return true;
			JSONObject row = null;
			for (JSONObject o : categories)
				if (num(o, "CategoryId") == c)
					row = o;
			if (row == null)
				return false;
			c = num(row, "ParentId");
		}
		return false;
	}

	private int categoryVersion(int category) {
		// Category 0 uses RootVersion; an unknown id throws from find and gives code 3.
		return category == 0 ? num(catalog, "RootVersion") : num(find(categories, "CategoryId", String.valueOf(category)), "Version");
	}

	/** Undoes the app's DesUtil wrapping: "a_$_b_$_c_$_d_$_time", five parts. */
	private static String[] unwrap(String text) {
		String[] parts;
		try {
			// Limit -1 keeps trailing empty parts, so a value ending in an empty time still splits
			// into five; any decryption failure becomes code 2.
			parts = DesUtil.decrypt(text, KEY).split("_\\$_", -1);
		} catch (Exception e) {
			throw new IllegalArgumentException("解密失败");
		}
		if (parts.length != 5)
			throw new IllegalArgumentException("参数格式不对");
		return parts;
	}

	@SuppressWarnings("unchecked")
	private static <T> JSONArray page(List<T> rows, int page, int size) {
		// Pages count from 1; the start index is a long so a huge page times size cannot overflow,
		// and a page past the end is an empty array. Example: page 2, size 10 gives rows 10 to 19.
		if (page < 1 || size < 1)
			throw new IllegalArgumentException("页码和每页条数应大于0");
		JSONArray out = new JSONArray();
		long from = (long) (page - 1) * size;
		for (long i = from; i < rows.size() && i < from + size; i++)
			out.add(rows.get((int) i));
		return out;
	}

	/**
	 * The outside music search's pages, in the HTML form the app's SogouSearchProvider reads:
	 * /music.so?query=... lists the catalog's songs whose title, singer or album holds the query (a
	 * "cbbox" cell starts each row; cells 1-3 title, singer, album, 6 the song page, 8 size, 9
	 * format, 10 level); /down.so?id=... is a song's page, holding its real URL on this site.
	 */
	@SuppressWarnings("unchecked")
	private String musicPage(String path, Map<String, String> query, String host) {
		// A missing or blank query lists no songs; an unknown or missing id on /down.so gives a
		// page with no link.
		String keyword = query.getOrDefault("query", "").trim().toLowerCase();
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>\n");
		if (path.equals("/music.so"))
			html.append("<table id=\"songlist\">\n<tr><th></th><th>歌名</th><th>歌手</th><th>专辑</th></tr>\n");
		// A matching song's size is the same WAV length in MiB, e.g. 60 s gives 480044 / 1048576,
		// printed 0.46M with a dot under Locale.ROOT; Level picks the spdbar class.
		for (JSONObject s : (List<JSONObject>) catalog.get("Songs")) {
			String id = str(s, "SongId");
			// The link points at /song/ on the request's host, which file() serves as a 440 Hz
			// tone.
			if (path.equals("/down.so") && id.equals(query.get("id")))
				html.append("<div class=\"dl\"><a href=\"http://" + host + "/song/" + id + ".wav\">下载</a></div>\n");
			else if (path.equals("/music.so") && !keyword.isEmpty()
					&& (str(s, "Title") + "\n" + str(s, "Singer") + "\n" + str(s, "Album")).toLowerCase().contains(keyword))
				html.append(String.format(Locale.ROOT, "<tr><td  class=\"cbbox\"><input type=\"checkbox\"/></td><td><a>%s</a></td>"
						+ "<td>%s&nbsp;</td><td>%s</td><td></td><td></td><td><a onclick=\"window.open('/down.so?id=%s')\">下载</a></td>"
						+ "<td></td><td>%.2fM</td><td>wav</td><td><span class=\"spdbar%d\"></span></td></tr>\n", str(s, "Title"),
						str(s, "Singer"), str(s, "Album"), id, (44 + RATE * num(s, "Duration")) / 1048576.0, num(s, "Level")));
		}
		return html.append(path.equals("/music.so") ? "</table>\n</body></html>" : "</body></html>").toString();
	}

	// ~ Files ----------------------------------------------------------------------------------

	/** Made on first request and kept; null for a name the catalog does not know. */
	private byte[] file(String path) throws IOException {
		// Checked without the lock: two first requests for one path may both build it, and the
		// later put wins.
		if (files.containsKey(path))
			return files.get(path);
		byte[] body = null;
		// Names are limited to letters, digits, _ and -, so only generated names are answered.
		if (path.matches("/media/[0-9A-Za-z_-]+\\.wav")) {
			// Strips /media/ and .wav; the pitch is one of eight steps from 330 to 715 Hz picked
			// by the id's hash, so each story keeps its own tone.
			String id = path.substring(7, path.length() - 4);
			// Story rows are changed by act under this lock, so they are read under it too.
			synchronized (this) {
				for (JSONObject s : stories)
					if (str(s, "MediaID").equals(id))
						body = wav(num(s, "Duration"), 330 + Math.floorMod(id.hashCode(), 8) * 55);
			}
		} else if (path.matches("/song/[0-9A-Za-z_-]+\\.wav")) {
			for (JSONObject s : (List<JSONObject>) catalog.get("Songs"))
				if (path.equals("/song/" + str(s, "SongId") + ".wav"))
					body = wav(num(s, "Duration"), 440);
		} else if (path.matches("/pic/[0-9A-Za-z_-]+\\.png")) {
			// Size by name: -big 320 px, -mid or an ad 160 px, all else 80 px; the colour comes
			// from the path's hash.
			body = png(path.contains("-big") ? 320 : path.contains("-mid") || path.contains("/ad-") ? 160 : 80, path.hashCode());
		} else if (path.matches("/download/storybaby-[0-9.]+\\.apk")) {
			// Strips the 20 characters of /download/storybaby- and the .apk, leaving the version.
			body = apk(path.substring(20, path.length() - 4));
		} else if (path.matches("/page/[0-9A-Za-z_-]+\\.html")) {
			// The page shows its own name as a heading, e.g. /page/news.html shows news.
			body = ("<html><body><h3>" + path.substring(6, path.length() - 5) + "</h3></body></html>")
					.getBytes(StandardCharsets.UTF_8);
		}
		// Unknown names are not cached and are checked again on the next request.
		if (body != null)
			files.put(path, body);
		return body;
	}

	/** 8 kHz, 8-bit mono PCM tone, seconds long, fading in and out. */
	static byte[] wav(int seconds, int hz) {
		// One byte per sample, so n samples make the data chunk; the header totals 44 bytes (12
		// RIFF, 24 fmt, 8 data), hence the RIFF size 36 + n.
		int n = RATE * seconds;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(out, 36 + n, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(out, 16, 4);
		le(out, 1, 2); // PCM
		le(out, 1, 2); // mono
		le(out, RATE, 4);
		le(out, RATE, 4); // bytes per second
		le(out, 1, 2); // block align
		le(out, 8, 2); // bits per sample
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(out, n, 4);
		for (int i = 0; i < n; i++) {
			// The fade ramps over 0.05 s (400 samples) at each end; amplitude 60 around the
			// unsigned midpoint 128 keeps samples within 68 to 188.
			double fade = Math.min(1, Math.min(i, n - i) / (RATE * 0.05));
			out.write(128 + (int) (60 * fade * Math.sin(2 * Math.PI * hz * i / RATE)));
		}
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int value, int bytes) {
		// Little-endian; write keeps only the low 8 bits of each shifted value.
		for (int i = 0; i < bytes; i++)
			out.write(value >>> (8 * i));
	}

	/** The update download: a small zip in an APK's shape, its manifest naming the version offered. */
	static byte[] apk(String version) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the zip before toByteArray writes its central directory.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			// The version text goes in as given, dots included, e.g. 1.2.
			zip.write(("<manifest package=\"com.valmefen.android.storybaby\" versionCode=\"" + version + "\"/>")
					.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	static byte[] png(int size, int seed) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		// Setting the top bit of each channel and masking the seed keeps every channel in 128 to
		// 255, a light colour for any seed, negative ones included.
		int rgb = 0x808080 | (seed & 0x7f7f7f);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
