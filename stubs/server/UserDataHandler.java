// Stands in for the game server's user endpoints (api.example/shop-v4/php/user-manager.php and
// data-receiver.php), answering in the shape com.syvorio.jigsawgenius.services.UserDataManager
// parses, from what was posted. Accounts live as long as the server. Plain Java (JSON read and
// written here), so the server also runs on its own.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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
	/**
	 * Accounts by id, whether the client posted that id or findAccount made one up (the first
	 * made-up id is "100001").
	 */
	private final Map<String, Account> accounts = new HashMap<>();
	/**
	 * Maps "source:token" of each non-anonymous identity to the account it last came with; every
	 * request re-points its identities, so each key names one account.
	 */
	private final Map<String, String> identityAccounts = new HashMap<>();
	/**
	 * Kept in insertion order; a re-registration drops its retired token first.
	 */
	private final Map<String, Map<String, Object>> registrations = new LinkedHashMap<>();
	/**
	 * Counter for made-up ids, used as 100000 + n, so the first is 100001 and the next 100002.
	 */
	private int nextAccount = 1;

	/**
	 * Its fields change only inside userManager and the helpers it calls, all of which run under
	 * the handler's lock in answer.
	 */
	private static final class Account {
		final String id;
		/**
		 * Starts at 1 for the install that creates the account; findAccount adds one for each
		 * further install that joins through an identity.
		 */
		int connectCount = 1;
		int coinsEarned;
		int coinsSpent;
		int savePoint;
		/**
		 * Zero means not yet known; userManager keeps the smallest positive date posted.
		 */
		long firstUsedDate;
		/** Puzzle states by cutterId-uid-pictureNumber-rotation. */
		final Map<String, Map<String, Object>> puzzleStates = new LinkedHashMap<>();
		/** Purchases by orderId. */
		final Map<String, Map<String, Object>> purchases = new LinkedHashMap<>();
		/**
		 * Each recordEvent payload, in arrival order.
		 */
		final List<Map<String, Object>> events = new ArrayList<>();

		Account(String id) {
			this.id = id;
		}
	}

	/** Adds both endpoints to the server. */
	public static void register(GameServer server) {
		// One instance serves both paths, so both endpoints share the same maps and the same lock,
		// and the data lives as long as the server.
		UserDataHandler handler = new UserDataHandler();
		server.addContext("/shop-v4/php/user-manager.php", exchange -> handler.answer(exchange, true));
		server.addContext("/shop-v4/php/data-receiver.php", exchange -> handler.answer(exchange, false));
	}

	/**
	 * Only POST is answered (else 405). The handling runs under the handler's lock because the
	 * server's cached thread pool can run requests at once and the maps are plain HashMaps.
	 */
	private void answer(HttpExchange exchange, boolean userManager) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		Map<String, Object> response;
		try {
			// The parser throws IllegalArgumentException for malformed JSON, caught below.
			Object request = new Parser(readBody(exchange)).document();
			if (!(request instanceof Map)) {
				throw new IllegalArgumentException("not a JSON object");
			}
			synchronized (this) {
				response = userManager ? userManager(cast(request)) : dataReceiver(cast(request));
			}
		} catch (IllegalArgumentException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		// Answers that carry resultCode 1 still go out with HTTP 200.
		GameServer.send(exchange, "application/json", write(response).getBytes(StandardCharsets.UTF_8));
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		// A gzip body is unpacked; any other Content-Encoding is read as it comes.
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read gives -1 at the end of the stream, which stops the loop.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString(StandardCharsets.UTF_8.name());
	}

	private Map<String, Object> userManager(Map<String, Object> request) {
		// A missing action gives "", which reaches the default branch.
		String action = string(request, "action", "");
		// The account is found or made before the action is checked, so even an unknown action
		// creates or joins an account and records its identities.
		Account account = findAccount(request);
		long firstUsed = number(request, "firstUsedDate", 0);
		// Keeps the earliest positive date: with 500 stored, a posted 300 replaces it, while 800
		// or 0 leaves 500.
		if (firstUsed > 0 && (account.firstUsedDate == 0 || firstUsed < account.firstUsedDate)) {
			account.firstUsedDate = firstUsed;
		}
		// A missing payload gives an empty map, so recordProgress then stores default values.
		Map<String, Object> payload = object(request, "payload");
		Map<String, Object> response = new LinkedHashMap<>();
		switch (action) {
			case "recordProgress":
				recordProgress(account, payload);
				break;
			case "queryProgress":
				// States keep the order in which their keys were first recorded; replacing a state
				// does not move it.
				response.put("puzzleStates", new ArrayList<>(account.puzzleStates.values()));
				break;
			case "recordEvent":
				// Unlike recordProgress, each event adds its coins again, so a resent event counts
				// twice; negative amounts count as 0.
				account.events.add(payload);
				account.coinsEarned += (int) Math.max(0, number(payload, "coinsEarned", 0));
				break;
			case "processPurchase":
			case "processAudit":
				// Tokens come only from this request's purchases, while ownedProducts below covers
				// every purchase the account holds.
				List<Object> tokens = recordPurchases(account, payload.get("purchases"));
				Set<String> owned = new LinkedHashSet<>();
				for (Map<String, Object> purchase : account.purchases.values()) {
					// Falls back to sku when there is no uid; the set lists a product once even
					// when several orders bought it.
					String uid = string(purchase, "uid", string(purchase, "sku", ""));
					if (!uid.isEmpty()) {
						owned.add(uid);
					}
				}
				response.put("requestId", string(request, "requestId", ""));
				// requestId and auditComplete are read from the top level of the request, not from
				// the payload.
				response.put("auditComplete", bool(request, "auditComplete"));
				response.put("ownedProducts", new ArrayList<>(owned));
				response.put("consumableTokens", tokens);
				break;
			default:
				// This answer carries no account fields, although the account was already made or
				// joined above.
				Map<String, Object> error = new LinkedHashMap<>();
				error.put("resultCode", 1);
				error.put("message", "unknown action: " + action);
				return error;
		}
		// Recounted on every answer from the stored states.
		int completed = 0;
		for (Map<String, Object> state : account.puzzleStates.values()) {
			if (bool(state, "puzzleComplete")) {
				completed++;
			}
		}
		// The common fields go in after the action's own, so in queryProgress puzzleStates comes
		// first in the JSON.
		response.put("resultCode", 0);
		response.put("action", action);
		response.put("accountId", account.id);
		response.put("connectCount", account.connectCount);
		response.put("coinsEarned", account.coinsEarned);
		response.put("coinsSpent", account.coinsSpent);
		response.put("savePoint", account.savePoint);
		response.put("countOfCompletedPuzzles", completed);
		response.put("firstUsedDate", account.firstUsedDate);
		return response;
	}

	/** The posted account; else the account of a posted identity, joined as one more install; else a new one. */
	private Account findAccount(Map<String, Object> request) {
		String accountId = string(request, "accountId", "");
		Account account = accounts.get(accountId);
		// Identities are looked up only when no id is posted; an unknown posted id gets an account
		// under that same id below.
		if (account == null && accountId.isEmpty()) {
			for (String key : identityKeys(request)) {
				// An identity with no account gives a null id, and HashMap.get(null) gives null,
				// so the loop moves on.
				account = accounts.get(identityAccounts.get(key));
				if (account != null) {
					// Only joining through an identity counts a connection; posting a known
					// account id does not.
					account.connectCount++;
					break;
				}
			}
		}
		if (account == null) {
			account = new Account(accountId.isEmpty() ? String.valueOf(100000 + nextAccount++) : accountId);
			accounts.put(account.id, account);
		}
		// Runs even when the account was found by id, so later installs with these identities join
		// this account.
		for (String key : identityKeys(request)) {
			identityAccounts.put(key, account.id);
		}
		return account;
	}

	private static List<String> identityKeys(Map<String, Object> request) {
		List<String> keys = new ArrayList<>();
		// The keys of the identities object are ignored. An entry counts only with a non-empty
		// token and isAnonymous exactly false (missing, or the string "false", leaves it out);
		// source "src" with token "t1" gives "src:t1".
		for (Object value : object(request, "identities").values()) {
			if (value instanceof Map) {
				Map<String, Object> identity = cast(value);
				String token = string(identity, "token", "");
				if (!token.isEmpty() && Boolean.FALSE.equals(identity.get("isAnonymous"))) {
					keys.add(string(identity, "source", "") + ":" + token);
				}
			}
		}
		return keys;
	}

	/** Keeps the posted state; coins are earned when a puzzle first turns complete, so a resent report earns nothing more. */
	private static void recordProgress(Account account, Map<String, Object> payload) {
		// cutterId "c3", uid "u7", pictureNumber 2 and rotation true give "c3-u7-2-true"; a
		// missing pictureNumber gives -1.
		String key = string(payload, "cutterId", "") + "-" + string(payload, "uid", "") + "-"
				+ number(payload, "pictureNumber", -1) + "-" + bool(payload, "rotation");
		Map<String, Object> previous = account.puzzleStates.get(key);
		boolean complete = bool(payload, "puzzleComplete");
		// Coins are paid only on a turn to complete: reporting complete with 40 coins adds 40 and
		// a resend adds 0, but an incomplete report in between resets the stored state, so
		// completing again pays again.
		if (complete && (previous == null || !bool(previous, "puzzleComplete"))) {
			account.coinsEarned += (int) Math.max(0, number(payload, "coinsEarned", 0));
		}
		Map<String, Object> state = new LinkedHashMap<>();
		state.put("cutterId", string(payload, "cutterId", ""));
		state.put("uid", string(payload, "uid", ""));
		state.put("pictureNumber", number(payload, "pictureNumber", -1));
		state.put("rotation", bool(payload, "rotation"));
		state.put("puzzleComplete", complete);
		state.put("puzzleState", string(payload, "puzzleState", "{}"));
		account.puzzleStates.put(key, state);
		// Counts every report, resends included.
		account.savePoint++;
	}

	/** Keeps the purchases not seen before (by orderId), counting their coins; returns the tokens of the consumable ones posted. */
	private static List<Object> recordPurchases(Account account, Object purchases) {
		List<Object> tokens = new ArrayList<>();
		if (!(purchases instanceof List)) {
			return tokens;
		}
		for (Object item : (List<?>) purchases) {
			if (!(item instanceof Map)) {
				continue;
			}
			Map<String, Object> purchase = cast(item);
			// Purchases are told apart by orderId, else by purchaseToken; when both are empty the
			// purchase is neither stored nor paid.
			String orderId = string(purchase, "orderId", string(purchase, "purchaseToken", ""));
			if (!orderId.isEmpty() && !account.purchases.containsKey(orderId)) {
				account.purchases.put(orderId, purchase);
				// Coins are added once per order; a resent orderId adds nothing.
				account.coinsEarned += (int) Math.max(0, number(purchase, "coinsPurchased", 0));
				account.coinsSpent += (int) Math.max(0, number(purchase, "coinsSpent", 0));
			}
			String token = string(purchase, "purchaseToken", "");
			// Tokens are returned for every consumable in this request, orders seen before
			// included, so a resend gets them back.
			if (bool(purchase, "isConsumable") && !token.isEmpty()) {
				tokens.add(token);
			}
		}
		return tokens;
	}

	private Map<String, Object> dataReceiver(Map<String, Object> request) {
		Map<String, Object> data = object(request, "data");
		Map<String, Object> response = new LinkedHashMap<>();
		String token = string(data, "token", "");
		// Both checks must pass; any other request gets resultCode 1 with HTTP 200.
		if (!"cmRegistration".equals(string(request, "dataType", "")) || token.isEmpty()) {
			response.put("resultCode", 1);
			response.put("message", "unknown data");
			return response;
		}
		// Removed before the put, so a retired token equal to the new one keeps the new data; a
		// missing retiredToken removes "", which can never be a key here.
		registrations.remove(string(data, "retiredToken", ""));
		registrations.put(token, data);
		response.put("resultCode", 0);
		// Echoed as a number: the string "12" gives 12, and a missing reference gives -1.
		response.put("reference", number(data, "reference", -1));
		return response;
	}

	// Reading values as org.json's opt* methods do: a missing or mistyped value gives the default.

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cast(Object map) {
		return (Map<String, Object>) map;
	}

	private static Map<String, Object> object(Map<String, Object> map, String key) {
		Object value = map.get(key);
		// A fresh empty map for a missing or non-object value lets callers read without null
		// checks, but writes to it are not kept in the request.
		return value instanceof Map ? cast(value) : new LinkedHashMap<>();
	}

	private static String string(Map<String, Object> map, String key, String fallback) {
		Object value = map.get(key);
		// The parser gives Double for values such as 12.0 or 1e3, which come out without a
		// fraction ("12", "1000"); 12.5 stays "12.5".
		if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
			return String.valueOf(((Double) value).longValue());
		}
		// Other values are turned into text, so true gives "true".
		return value == null ? fallback : String.valueOf(value);
	}

	private static long number(Map<String, Object> map, String key, long fallback) {
		Object value = map.get(key);
		if (value instanceof Number) {
			// Fractions are cut off, so 3.9 gives 3.
			return ((Number) value).longValue();
		}
		try {
			// Text is parsed as a double and cut, "4.7" giving 4; other types, booleans included,
			// give the fallback.
			return value instanceof String ? (long) Double.parseDouble((String) value) : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static boolean bool(Map<String, Object> map, String key) {
		Object value = map.get(key);
		// Boolean true or any value whose text is "true" in any case counts; null becomes "null"
		// and so counts as false.
		return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value));
	}

	/** Writes maps, collections, strings, numbers, booleans and null as JSON. */
	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				sb.append(first ? "" : ",");
				first = false;
				write(sb, String.valueOf(entry.getKey()));
				sb.append(':');
				write(sb, entry.getValue());
			}
			sb.append('}');
		} else if (value instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object item : (Collection<?>) value) {
				sb.append(first ? "" : ",");
				first = false;
				write(sb, item);
			}
			sb.append(']');
		} else if (value instanceof String) {
			sb.append('"');
			for (char c : ((String) value).toCharArray()) {
				switch (c) {
					case '"': sb.append("\\\""); break;
					case '\\': sb.append("\\\\"); break;
					case '\n': sb.append("\\n"); break;
					case '\r': sb.append("\\r"); break;
					case '\t': sb.append("\\t"); break;
					case '\b': sb.append("\\b"); break;
					case '\f': sb.append("\\f"); break;
					default:
						if (c < 0x20) {
							sb.append(String.format("\\u%04x", (int) c));
						} else {
							sb.append(c);
						}
				}
			}
			sb.append('"');
		} else if (value instanceof Double && (Double) value == Math.rint((Double) value) && Math.abs((Double) value) < 1e15) {
			sb.append(((Double) value).longValue());
		} else {
			// Long, Integer and Boolean go in as their toString; null goes in as "null".
			sb.append(value);
		}
	}

	/** Reads one JSON document into maps (objects), lists (arrays), strings, Long or Double, booleans and null. */
	static final class Parser {
		private final String text;
		/**
		 * Index of the next unread character; each reader leaves it just past what it consumed.
		 */
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		Object document() {
			Object value = value();
			skipSpace();
			// Text after the value, spaces aside, is refused, so "{} x" fails.
			if (pos != text.length()) {
				throw error("text after the value");
			}
			return value;
		}

		private Object value() {
			skipSpace();
			if (pos >= text.length()) {
				throw error("no value");
			}
			char c = text.charAt(pos);
			switch (c) {
				case '{': return object();
				case '[': return array();
				case '"': return string();
				case 't': return literal("true", Boolean.TRUE);
				case 'f': return literal("false", Boolean.FALSE);
				case 'n': return literal("null", null);
				// Anything else goes to number(), which for a character outside the number set
				// takes nothing and fails on the empty text.
				default: return number();
			}
		}

		private Map<String, Object> object() {
			Map<String, Object> map = new LinkedHashMap<>();
			// Skips the '{' on which value() chose this reader.
			pos++;
			skipSpace();
			// peek() gives '\0' at the end, so a lone "{" fails as "expected a name".
			if (peek() == '}') {
				pos++;
				return map;
			}
			while (true) {
				skipSpace();
				// Also refuses a trailing comma such as {"a":1,}; with a repeated name the later
				// value replaces the earlier one.
				if (peek() != '"') {
					throw error("expected a name");
				}
				String key = string();
				skipSpace();
				expect(':');
				map.put(key, value());
				skipSpace();
				if (peek() == ',') {
					pos++;
				} else {
					expect('}');
					return map;
				}
			}
		}

		private List<Object> array() {
			List<Object> list = new ArrayList<>();
			pos++;
			skipSpace();
			// A trailing comma such as [1,] fails later, since value() sends ']' to number().
			if (peek() == ']') {
				pos++;
				return list;
			}
			while (true) {
				list.add(value());
				skipSpace();
				if (peek() == ',') {
					pos++;
				} else {
					expect(']');
					return list;
				}
			}
		}

		private String string() {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true) {
				if (pos >= text.length()) {
					throw error("unterminated string");
				}
				char c = text.charAt(pos++);
				if (c == '"') {
					return sb.toString();
				}
				// Raw control characters inside a string are kept as they are.
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= text.length()) {
					throw error("unterminated escape");
				}
				char e = text.charAt(pos++);
				switch (e) {
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'u':
						if (pos + 4 > text.length()) {
							throw error("short \\u escape");
						}
						try {
							sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						} catch (NumberFormatException ex) {
							throw error("bad \\u escape");
						}
						pos += 4;
						break;
					// Other escapes keep the character itself, so \/ gives / and \" gives ".
					default: sb.append(e);
				}
			}
		}

		private Object number() {
			int start = pos;
			// Takes a run of number characters without checking their order; parsing below decides
			// whether the form is valid.
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
			String s = text.substring(start, pos);
			try {
				// Up to 18 digits always fit a long, so "42" gives 42L; 19 digits, a fraction, an
				// exponent or a leading '+' give a Double, e.g. "1e3" gives 1000.0.
				if (s.matches("-?\\d{1,18}")) {
					return Long.parseLong(s);
				}
				return Double.parseDouble(s);
			} catch (NumberFormatException e) {
				throw error("bad value");
			}
		}

		private Object literal(String word, Object value) {
			// "nul" fails here; "trueish" passes here and then fails on the text left after it.
			if (!text.startsWith(word, pos)) {
				throw error("bad value");
			}
			pos += word.length();
			return value;
		}

		private void skipSpace() {
			// Character.isWhitespace accepts more than JSON's four space characters.
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		private char peek() {
			return pos < text.length() ? text.charAt(pos) : '\0';
		}

		private void expect(char c) {
			if (peek() != c) {
				throw error("expected '" + c + "'");
			}
			pos++;
		}

		private IllegalArgumentException error(String what) {
			// The position points where reading stopped, e.g. "JSON: no value at 0" for an empty
			// body.
			return new IllegalArgumentException("JSON: " + what + " at " + pos);
		}
	}
}
