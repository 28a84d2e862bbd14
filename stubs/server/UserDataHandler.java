// Stands in for the game server's user endpoints (api.example/shop-v4/php/user-manager.php and
// data-receiver.php), answering in the shape com.syvorio.jigsawgenius.services.UserDataManager
// parses, from what was posted. Accounts live as long as the server.
// Uses org.json (android-all, or any org.json, on the classpath when run on its own).
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * user-manager.php takes the workers' payload ({accountId, connectCount, savePoint, market,
 * firstUsedDate, action, identities, payload, [requestId, auditComplete]}) and answers
 * {resultCode:0, action, accountId, connectCount, coinsEarned, coinsSpent, savePoint,
 * countOfCompletedPuzzles, firstUsedDate} plus, for queryProgress, the account's puzzleStates and,
 * for processPurchase / processAudit, requestId, auditComplete, ownedProducts and consumableTokens.
 * A request without an account id is a new install: it joins the account one of its non-anonymous
 * identities already belongs to (one more connection), else gets a new account.
 * <p>
 * data-receiver.php takes {dataType:"cmRegistration", data:{token, retiredToken, reference, ...}},
 * keeps the registration under its token (dropping the retired one) and answers
 * {resultCode:0, reference}.
 */
public final class UserDataHandler {
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String> identityAccounts = new HashMap<>();
	private final Map<String, JSONObject> registrations = new LinkedHashMap<>();
	private int nextAccount = 1;

	private static final class Account {
		final String id;
		int connectCount = 1;
		int coinsEarned;
		int coinsSpent;
		int savePoint;
		long firstUsedDate;
		/** Puzzle states by cutterId-uid-pictureNumber-rotation. */
		final Map<String, JSONObject> puzzleStates = new LinkedHashMap<>();
		/** Purchases by orderId. */
		final Map<String, JSONObject> purchases = new LinkedHashMap<>();
		final List<JSONObject> events = new ArrayList<>();

		Account(String id) {
			this.id = id;
		}
	}

	/** Adds both endpoints to the server. */
	public static void register(GameServer server) {
		UserDataHandler handler = new UserDataHandler();
		server.addContext("/shop-v4/php/user-manager.php", exchange -> handler.answer(exchange, true));
		server.addContext("/shop-v4/php/data-receiver.php", exchange -> handler.answer(exchange, false));
	}

	private void answer(HttpExchange exchange, boolean userManager) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		JSONObject response;
		try {
			JSONObject request = new JSONObject(readBody(exchange));
			synchronized (this) {
				response = userManager ? userManager(request) : dataReceiver(request);
			}
		} catch (JSONException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		GameServer.send(exchange, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString(StandardCharsets.UTF_8.name());
	}

	private JSONObject userManager(JSONObject request) throws JSONException {
		String action = request.optString("action");
		Account account = findAccount(request);
		long firstUsed = request.optLong("firstUsedDate", 0);
		if (firstUsed > 0 && (account.firstUsedDate == 0 || firstUsed < account.firstUsedDate)) {
			account.firstUsedDate = firstUsed;
		}
		JSONObject payload = request.optJSONObject("payload");
		if (payload == null) {
			payload = new JSONObject();
		}
		JSONObject response = new JSONObject();
		switch (action) {
			case "recordProgress":
				recordProgress(account, payload);
				break;
			case "queryProgress":
				response.put("puzzleStates", new JSONArray(account.puzzleStates.values()));
				break;
			case "recordEvent":
				account.events.add(payload);
				account.coinsEarned += Math.max(0, payload.optInt("coinsEarned", 0));
				break;
			case "processPurchase":
			case "processAudit":
				JSONArray tokens = recordPurchases(account, payload.optJSONArray("purchases"));
				Set<String> owned = new LinkedHashSet<>();
				for (JSONObject purchase : account.purchases.values()) {
					String uid = purchase.optString("uid", purchase.optString("sku"));
					if (!uid.isEmpty()) {
						owned.add(uid);
					}
				}
				response.put("requestId", request.optString("requestId"))
						.put("auditComplete", request.optBoolean("auditComplete", false))
						.put("ownedProducts", new JSONArray(owned))
						.put("consumableTokens", tokens);
				break;
			default:
				return new JSONObject().put("resultCode", 1).put("message", "unknown action: " + action);
		}
		int completed = 0;
		for (JSONObject state : account.puzzleStates.values()) {
			if (state.optBoolean("puzzleComplete")) {
				completed++;
			}
		}
		return response.put("resultCode", 0)
				.put("action", action)
				.put("accountId", account.id)
				.put("connectCount", account.connectCount)
				.put("coinsEarned", account.coinsEarned)
				.put("coinsSpent", account.coinsSpent)
				.put("savePoint", account.savePoint)
				.put("countOfCompletedPuzzles", completed)
				.put("firstUsedDate", account.firstUsedDate);
	}

	/** The posted account; else the account of a posted identity, joined as one more install; else a new one. */
	private Account findAccount(JSONObject request) {
		String accountId = request.optString("accountId");
		Account account = accounts.get(accountId);
		if (account == null && accountId.isEmpty()) {
			for (String key : identityKeys(request)) {
				account = accounts.get(identityAccounts.get(key));
				if (account != null) {
					account.connectCount++;
					break;
				}
			}
		}
		if (account == null) {
			account = new Account(accountId.isEmpty() ? String.valueOf(100000 + nextAccount++) : accountId);
			accounts.put(account.id, account);
		}
		for (String key : identityKeys(request)) {
			identityAccounts.put(key, account.id);
		}
		return account;
	}

	private static List<String> identityKeys(JSONObject request) {
		List<String> keys = new ArrayList<>();
		JSONObject identities = request.optJSONObject("identities");
		if (identities != null) {
			for (Iterator<String> it = identities.keys(); it.hasNext(); ) {
				JSONObject identity = identities.optJSONObject(it.next());
				if (identity != null && !identity.optBoolean("isAnonymous", true) && !identity.optString("token").isEmpty()) {
					keys.add(identity.optString("source") + ":" + identity.optString("token"));
				}
			}
		}
		return keys;
	}

	/** Keeps the posted state; coins are earned when a puzzle first turns complete, so a resent report earns nothing more. */
	private static void recordProgress(Account account, JSONObject payload) throws JSONException {
		String key = payload.optString("cutterId") + "-" + payload.optString("uid") + "-"
				+ payload.optInt("pictureNumber", -1) + "-" + payload.optBoolean("rotation");
		JSONObject previous = account.puzzleStates.get(key);
		boolean complete = payload.optBoolean("puzzleComplete");
		if (complete && (previous == null || !previous.optBoolean("puzzleComplete"))) {
			account.coinsEarned += Math.max(0, payload.optInt("coinsEarned", 0));
		}
		account.puzzleStates.put(key, new JSONObject()
				.put("cutterId", payload.optString("cutterId"))
				.put("uid", payload.optString("uid"))
				.put("pictureNumber", payload.optInt("pictureNumber", -1))
				.put("rotation", payload.optBoolean("rotation"))
				.put("puzzleComplete", complete)
				.put("puzzleState", payload.optString("puzzleState", "{}")));
		account.savePoint++;
	}

	/** Keeps the purchases not seen before (by orderId), counting their coins; returns the tokens of the consumable ones posted. */
	private static JSONArray recordPurchases(Account account, JSONArray purchases) {
		JSONArray tokens = new JSONArray();
		if (purchases == null) {
			return tokens;
		}
		for (int i = 0; i < purchases.length(); i++) {
			JSONObject purchase = purchases.optJSONObject(i);
			if (purchase == null) {
				continue;
			}
			String orderId = purchase.optString("orderId", purchase.optString("purchaseToken"));
			if (!orderId.isEmpty() && !account.purchases.containsKey(orderId)) {
				account.purchases.put(orderId, purchase);
				account.coinsEarned += Math.max(0, purchase.optInt("coinsPurchased", 0));
				account.coinsSpent += Math.max(0, purchase.optInt("coinsSpent", 0));
			}
			String token = purchase.optString("purchaseToken");
			if (purchase.optBoolean("isConsumable") && !token.isEmpty()) {
				tokens.put(token);
			}
		}
		return tokens;
	}

	private JSONObject dataReceiver(JSONObject request) throws JSONException {
		JSONObject data = request.optJSONObject("data");
		if (!"cmRegistration".equals(request.optString("dataType")) || data == null || data.optString("token").isEmpty()) {
			return new JSONObject().put("resultCode", 1).put("message", "unknown data");
		}
		String retired = data.optString("retiredToken");
		if (!retired.isEmpty()) {
			registrations.remove(retired);
		}
		registrations.put(data.optString("token"), data);
		return new JSONObject().put("resultCode", 0).put("reference", data.optInt("reference", -1));
	}
}
