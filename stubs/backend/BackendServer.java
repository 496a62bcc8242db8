/*
 * Stand-in for the app's backend: a small HTTP server on 127.0.0.1 that answers the plan, eligibility,
 * balance, history, purchase, bonus and top-up calls and serves the terms, offers and recharge pages,
 * all computed from stubs/backend/data.json (read from the working directory, the project root). It keeps
 * what the app sends it (purchases, tokens, the PINs it issues) for as long as it runs; a PIN it
 * "sends by SMS" it prints to stdout. Charging (purchase_plan, topup, the recharge page) is billing:
 * a plain stand-in that answers unpaid; only test code sets billing to paid.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
	/** Billing stand-in: whether a charge goes through. Unpaid; only test code switches it to paid. */
	public static BooleanSupplier billing = () -> false;

	private static final String DEFAULT_SYNC = "2017-05-31 00:46:08";
	private static final String INVALID_TOKEN = "[\"invalid access token\"]";
	/** Field names of the first eight columns of a plan row in data.json. */
	private static final String[] PLAN_KEYS = {"tml_flexiplan_bundle_id", "type", "voice", "data", "sms", "validity", "price", "discount"};

	private final HttpServer server;
	private final JSONObject data;
	private final JSONArray purchases;
	/** Issued token -> {buyer, recipient, plan id, PIN} of a gift waiting for its PIN. */
	private final Map<String, String[]> pending = new HashMap<>();
	/** Paid purchases per msisdn not yet rewarded with a Facebook share bonus. */
	private final Map<String, Integer> shareCredits = new HashMap<>();
	private final Random random = new Random();
	private int transactions;

	private BackendServer(int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8));
		purchases = data.getJSONArray("purchases");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts the server on the given port (0 = a free one). */
	public static BackendServer start(int port) throws IOException {
		try {
			BackendServer backend = new BackendServer(port);
			backend.server.start();
			System.out.println("backend: listening on " + backend.url());
			return backend;
		} catch (JSONException e) {
			throw new IOException("stubs/backend/data.json: " + e.getMessage(), e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		System.out.println("backend: " + ex.getRequestMethod() + " " + path);
		Map<String, String> p = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		int code = 200;
		String type = "application/json";
		Object body;
		try {
			synchronized (this) {
				body = answer(path.substring(path.lastIndexOf('/') + 1), p);
			}
		} catch (Exception e) {
			body = e.toString();
			code = 500;
		}
		if (body instanceof URI) {
			ex.getResponseHeaders().set("Location", body.toString());
			body = "<a href=\"" + esc(body.toString()) + "\">" + esc(body.toString()) + "</a>";
			code = 302;
		} else if (body == null) {
			body = "unknown endpoint " + path;
			code = 404;
		}
		byte[] out;
		if (body instanceof byte[]) {
			out = (byte[]) body;
			type = "image/png";
		} else {
			out = body.toString().getBytes(StandardCharsets.UTF_8);
			if (body.toString().startsWith("<")) {
				type = "text/html";
			} else if (code != 200) {
				type = "text/plain";
			}
		}
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Routes by the path's last part; returns a JSONObject, a String, PNG bytes, a redirect URI, or null. */
	private Object answer(String name, Map<String, String> p) throws Exception {
		switch (name) {
			case "get_plan_list":
				return new JSONObject().put("status_code", "200")
						.put("result", delta(p.get("last_sync_time")).put("gift_allowed", data.getString("gift_allowed")))
						.put("offers_url", url() + "/pages/offers").put("offers_url_mm", url() + "/pages/offers_mm")
						.put("terms_url", url() + "/pages/terms").put("terms_url_mm", url() + "/pages/terms_mm");
			case "get_sync_data":
				return new JSONObject().put("status_code", "200").put("plan", delta(p.get("last_sync_time")))
						.put("recommended_apps", withUrls(data.getJSONArray("recommended_apps")))
						.put("bottom_advertisements", withUrls(data.getJSONArray("bottom_advertisements")));
			case "is_prepaid":
				return isPrepaid(p);
			case "get_balance":
				if (blank(p.get("access_token"))) {
					return INVALID_TOKEN;
				}
				JSONObject sub = subscriber(p.get("msisdn"));
				return new JSONObject().put("result", sub == null
						? new JSONObject().put("status_code", "404").put("message", "Unknown number")
						: new JSONObject().put("status_code", "200").put("current_balance", String.valueOf(sub.getInt("balance"))));
			case "get_purchase_history":
				return history(p.get("msisdn"));
			case "purchase_plan":
				return p.containsKey("tml_flexiplan_bundle_id") || p.containsKey("amount") ? purchase(p) : verifyPin(p);
			case "get-bonus":
				return new JSONObject().put("result", bonus(p.get("plan_id")));
			case "facebook_share_bonus":
				Integer credits = shareCredits.get(p.get("msisdn"));
				JSONObject share = new JSONObject();
				if (credits != null && credits > 0) {
					shareCredits.put(p.get("msisdn"), credits - 1);
					share.put("status", "fb_share_adjustment_success");
				} else {
					share.put("status", "fb_share_adjustment_failed").put("message", "No purchase left to reward");
				}
				return new JSONObject().put("result", share);
			case "topup":
				return new JSONObject().put("result", topup(p.get("msisdn"), p.get("voucher_code")));
			case "terms":
			case "terms_mm":
			case "offers":
			case "offers_mm":
				return page(name);
			case "recharge":
				return recharge(p);
			case "success.php":
			case "decline.php":
				return "<html><body><h3>" + (name.startsWith("success") ? "Payment done" : "Payment declined: " + esc(p.get("error_msg")))
						+ "</h3><p>" + esc(p.get("mobile")) + ", " + esc(p.get("amount")) + " Ks, " + esc(p.get("invoice")) + "</p></body></html>";
			default:
				return name.endsWith(".png") ? image(name.substring(0, name.length() - 4)) : null;
		}
	}

	/** Plans changed after the given time: insert (created after), update (changed after), delete (ids deleted after). */
	private JSONObject delta(String since) throws JSONException {
		since = blank(since) ? DEFAULT_SYNC : since;
		JSONArray insert = new JSONArray(), update = new JSONArray(), delete = new JSONArray();
		JSONArray plans = data.getJSONArray("plans");
		for (int i = 0; i < plans.length(); i++) {
			JSONArray row = plans.getJSONArray(i);
			boolean changed = row.getString(9).compareTo(since) > 0;
			if (row.getInt(10) == 1) {
				if (changed) {
					delete.put(row.getString(0));
				}
			} else if (row.getString(8).compareTo(since) > 0) {
				insert.put(plan(row));
			} else if (changed) {
				update.put(plan(row));
			}
		}
		return new JSONObject().put("insert", insert).put("update", update).put("delete", delete);
	}

	/** Eligibility of msisdn, or for a gift check of the recipient (gift_number or gift holding digits). */
	private Object isPrepaid(Map<String, String> p) throws JSONException {
		if (blank(p.get("access_token"))) {
			return INVALID_TOKEN;
		}
		String recipient = isNumber(p.get("gift_number")) ? p.get("gift_number") : isNumber(p.get("gift")) ? p.get("gift") : null;
		boolean gift = recipient != null || "true".equals(p.get("gift"));
		String number = recipient != null ? local(recipient) : p.get("msisdn");
		int version = toInt(p.get("version_code"));
		JSONObject sub = subscriber(number);
		String type;
		if (!gift && version < data.getInt("oldest_version")) {
			type = "update_forcefully";
		} else if (!gift && version < data.getInt("newest_version")) {
			type = "update_prefered";
		} else if (sub == null || !"prepaid".equals(sub.getString("type"))) {
			type = "not_prepaid";
		} else {
			type = !gift && sub.optBoolean("go_ahead") ? "go_ahead" : "prepaid";
		}
		return new JSONObject().put("status_code", "200").put("result", new JSONObject().put("type", type).put("msisdn", number));
	}

	private JSONObject history(String msisdn) throws JSONException {
		if (blank(msisdn)) {
			return new JSONObject().put("status_code", "400").put("message", "No number given");
		}
		JSONArray result = new JSONArray();
		for (int i = 0; i < purchases.length(); i++) {
			JSONObject row = purchases.getJSONObject(i);
			if (msisdn.equals(row.getString("my_number"))) {
				// data.json dates its purchases in days before today
				if (row.has("days_ago")) {
					row.put("date_time", date("yyyy-MM-dd HH:mm:ss", -row.getLong("days_ago")));
				}
				result.put(row);
			}
		}
		return new JSONObject().put("status_code", "200").put("result", result);
	}

	/** purchase_plan as the details and top-up screens send it: the plan's fields, access_token and gift. */
	private Object purchase(Map<String, String> p) throws JSONException {
		if (blank(p.get("access_token"))) {
			return INVALID_TOKEN;
		}
		String buyer = p.get("msisdn");
		String recipient = blank(p.get("gift")) ? buyer : local(p.get("gift"));
		JSONArray plan = livePlan(p.get("tml_flexiplan_bundle_id"));
		JSONObject answer = new JSONObject(), result = new JSONObject();
		if (plan == null || p.get("amount") != null && !p.get("amount").equals(plan.getString(6))) {
			result.put("payment_status", "409").put("message", "The plan list has changed");
		} else if (!recipient.equals(buyer)) {
			if (toInt(p.get("version_code")) < data.getInt("newest_version")) {
				result.put("payment_status", "408").put("message", "Gift needs the latest app version");
			} else {
				result.put("payment_status", "403").put("message", "A PIN has been sent to 0" + buyer)
						.put("token", issuePin(buyer, recipient, plan.getString(0)));
			}
		} else if (charge(buyer, buyer, plan)) {
			result.put("payment_status", "200").put("payment_remark", "payment_success");
		} else {
			String recharge = rechargeUrl(buyer, buyer, plan);
			result.put("payment_status", "200").put("payment_remark", "payment_failed")
					.put("message", "Insufficient balance, please recharge").put("recharge_url", recharge);
			answer.put("recharge_url", recharge);
		}
		return answer.put("result", result);
	}

	/** purchase_plan from the PIN and recharge screens: the token issued for a gift and its PIN (once verified, no PIN). */
	private JSONObject verifyPin(Map<String, String> p) throws JSONException {
		JSONObject answer = new JSONObject();
		String token = p.get("token");
		String[] gift = token == null ? null : pending.get(token);
		if (toInt(p.get("version_code")) < data.getInt("newest_version")) {
			return answer.put("status_code", "408").put("message", "Gift needs the latest app version");
		} else if (gift == null) {
			return answer.put("status_code", "400").put("message", "Unknown or used token, please buy again");
		} else if (gift[3] != null && !gift[3].equals(p.get("pin"))) {
			pending.remove(token);
			return answer.put("status_code", "403").put("message", blank(p.get("pin")) ? "A new PIN has been sent" : "Wrong PIN, a new PIN has been sent")
					.put("token", issuePin(gift[0], gift[1], gift[2]));
		}
		gift[3] = null;
		JSONArray plan = livePlan(gift[2]);
		if (plan == null) {
			pending.remove(token);
			return answer.put("status_code", "409").put("message", "The plan is no longer offered");
		} else if (charge(gift[0], gift[1], plan)) {
			pending.remove(token);
			return answer.put("status_code", "200").put("free", "no").put("free_plan_id", "").put("message", "Gift sent to 0" + gift[1]);
		}
		return answer.put("status_code", "407").put("message", "Insufficient balance, please recharge")
				.put("recharge_url", rechargeUrl(gift[0], gift[1], plan));
	}

	/** Keeps a new token and 4-digit PIN for a gift and "sends" the PIN to the buyer. */
	private String issuePin(String buyer, String recipient, String planId) {
		String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		String pin = String.format(Locale.US, "%04d", random.nextInt(10000));
		pending.put(token, new String[] {buyer, recipient, planId, pin});
		System.out.println("PIN for " + buyer + ": " + pin);
		return token;
	}

	/** Charges the buyer for the plan through billing; a paid charge is recorded for history and the share bonus. */
	private boolean charge(String buyer, String recipient, JSONArray plan) throws JSONException {
		if (!billing.getAsBoolean()) {
			return false;
		}
		purchases.put(new JSONObject().put("my_number", buyer).put("purchase_number", recipient).put("plan_id", plan.getString(0))
				.put("date_time", date("yyyy-MM-dd HH:mm:ss", 0)));
		JSONObject sub = subscriber(buyer);
		if (sub != null) {
			sub.put("balance", Math.max(0, sub.getInt("balance") - toInt(plan.getString(6))));
		}
		shareCredits.merge(buyer, 1, Integer::sum);
		return true;
	}

	private String rechargeUrl(String buyer, String recipient, JSONArray plan) throws JSONException {
		return url() + "/pages/recharge?mobile=" + buyer + "&purchase_number=" + recipient + "&plan_id=" + plan.getString(0) + "&amount=" + plan.getString(6);
	}

	/** The recharge page: adds the amount to the balance through billing, then sends the browser on to success.php or decline.php. */
	private URI recharge(Map<String, String> p) throws JSONException {
		JSONArray plan = livePlan(p.get("plan_id"));
		String mobile = p.get("mobile");
		boolean paid = plan != null && subscriber(mobile) != null && billing.getAsBoolean();
		if (paid) {
			subscriber(mobile).put("balance", subscriber(mobile).getInt("balance") + toInt(p.get("amount")));
		}
		String query = "?mobile=" + enc(mobile) + "&amount=" + enc(p.get("amount")) + "&transaction_id=T" + (++transactions)
				+ "&source=flexiplan&invoice=INV" + (1000 + transactions);
		return URI.create(url() + "/pages/" + (paid ? "success.php" + query
				: "decline.php" + query + "&error_msg=" + enc(plan == null ? "Unknown plan" : "Insufficient balance")));
	}

	private JSONObject bonus(String planId) throws JSONException {
		JSONArray bonuses = data.getJSONArray("bonuses");
		for (int i = 0; i < bonuses.length(); i++) {
			JSONObject b = bonuses.getJSONObject(i);
			if (b.getString("plan_id").equals(planId)) {
				String expires = date("yyyy-MM-dd", b.getInt("days"));
				return new JSONObject().put("status", "1").put("bonues", new JSONObject()
						.put("wallet", b.getString("wallet")).put("amount", b.getString("amount")).put("expiration_date", expires));
			}
		}
		return new JSONObject().put("status", "0").put("message", "No bonus this time");
	}

	/** A voucher top-up: an 18-character code, charged through billing; a paid one adds the voucher value. */
	private JSONObject topup(String msisdn, String voucher) throws JSONException {
		JSONObject result = new JSONObject().put("status_code", "200");
		JSONObject sub = subscriber(msisdn);
		String error = sub == null ? "Unknown number" : voucher == null || voucher.length() != 18 ? "Invalid voucher code"
				: !billing.getAsBoolean() ? "The voucher could not be charged" : null;
		if (error != null) {
			return result.put("status", "response_failed").put("error_description", error);
		}
		sub.put("balance", sub.getInt("balance") + data.getInt("voucher_value"));
		return result.put("status", "topup_success").put("current_balance", String.valueOf(sub.getInt("balance")));
	}

	/** Terms (lines from the data) or offers (the live plans with a discount), titled in the page's language. */
	private String page(String name) throws JSONException {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h2>")
				.append(esc(data.getJSONObject("titles").getString(name))).append("</h2><ul>");
		if (name.startsWith("terms")) {
			JSONArray lines = data.getJSONArray("terms");
			for (int i = 0; i < lines.length(); i++) {
				html.append("<li>").append(esc(lines.getString(i))).append("</li>");
			}
		} else {
			JSONArray plans = data.getJSONArray("plans");
			for (int i = 0; i < plans.length(); i++) {
				JSONArray r = plans.getJSONArray(i);
				if (r.getInt(10) == 0 && toInt(r.getString(7)) > 0) {
					html.append("<li>").append(esc(r.getString(1) + ": " + r.getString(2) + " min, " + r.getString(3) + " MB, " + r.getString(4)
							+ " SMS, " + r.getString(5) + " days, " + r.getString(6) + " Ks, save " + r.getString(7) + "%")).append("</li>");
				}
			}
		}
		return html.append("</ul></body></html>").toString();
	}

	/** A solid placeholder picture whose name is its colour in hex, e.g. 2e86de.png. */
	private static byte[] image(String hex) throws IOException {
		BufferedImage picture = new BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = picture.getGraphics();
		g.setColor(new Color(Integer.parseInt(hex, 16)));
		g.fillRect(0, 0, 240, 120);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", out);
		return out.toByteArray();
	}

	/** Copies of the given {file, ...} entries with each file path made a full URL of this server. */
	private JSONArray withUrls(JSONArray entries) throws JSONException {
		JSONArray copy = new JSONArray();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject e = new JSONObject(entries.getJSONObject(i).toString());
			copy.put(e.put("file", url() + e.getString("file")));
		}
		return copy;
	}

	private JSONObject subscriber(String msisdn) throws JSONException {
		return msisdn == null ? null : data.getJSONObject("subscribers").optJSONObject(msisdn);
	}

	private JSONArray livePlan(String id) throws JSONException {
		JSONArray plans = data.getJSONArray("plans");
		for (int i = 0; i < plans.length(); i++) {
			if (plans.getJSONArray(i).getString(0).equals(id) && plans.getJSONArray(i).getInt(10) == 0) {
				return plans.getJSONArray(i);
			}
		}
		return null;
	}

	private static JSONObject plan(JSONArray row) throws JSONException {
		JSONObject plan = new JSONObject();
		for (int i = 0; i < PLAN_KEYS.length; i++) {
			plan.put(PLAN_KEYS[i], row.getString(i));
		}
		return plan;
	}

	/** Adds the pairs of a form-encoded text (a body or a query) to the map. */
	private static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** A phone number without its country code or leading 0: "09791234567" -> "9791234567". */
	private static String local(String number) {
		number = number.replaceAll("\\D", "");
		return number.startsWith("95") && number.length() > 10 ? number.substring(2) : number.startsWith("0") ? number.substring(1) : number;
	}

	private static boolean isNumber(String s) {
		return s != null && s.matches("\\+?\\d{7,}");
	}

	/** Now moved by that many days, in that pattern. */
	private static String date(String pattern, long days) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty() || s.equals("null");
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String enc(String s) {
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
