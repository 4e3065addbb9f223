package example.cardgames;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own game servers on cardgames.example (the real ones are not part of this project):
 * a small HTTPS server of the JDK, run on this machine by the start command and by the tests that need it.
 *
 * Contract:
 * - GameServer.start() listens on port 443 of the address that cardgames.example resolves to (the runs resolve it
 *   through -Djdk.net.hosts.file=src/test/resources/hosts), with the key of the trust store that the test and
 *   start runs name (-Djavax.net.ssl.trustStore, made by the build with keytool, SAN dns:cardgames.example).
 *   stop() frees the port: a test starts its own server (fresh state) and stops it after.
 * - Files handed by the run, read at each request (null or missing: 404):
 *   messages (-Dmessages=FILE): the JSON answered at /messages (CommunicationTube);
 *   adConfig (-Dadconfig=FILE): the JSON answered at /adwhirl/getInfo.php (AdWhirlManager.configURL).
 * - reviewRequests (-Dreview=N): the next N answers to a win carry "review_request": true.
 * - requests: every request received, "METHOD /path?query body", for tests; garbled: the stat paths answer a body
 *   that is not JSON (the app's error path).
 * - /review (DrivenReviewsModel) takes the status and answers {}.
 * - /stat (SolitaireStat) takes deal and win posts, /stat/getinfo answers a player's ratings; all computed from the
 *   posts received since start, per game, deal-by and preset ("deal") and per player (playerid, else device id):
 *   attempted, solved: the deal's attempts and wins before the post being answered;
 *   min-moves, solution: the win with the fewest moves (-1 and "" before the first);
 *   p: the share of the deal's attempts that were won, taken when the player deals it (0 for a deal never tried);
 *   puzzle_rating = round(100 * (1 - p)) of the deal as it stands;
 *   player rating: 1000 at the first deal; a win adds 10 * (1 - p), a deal given up (the player deals again
 *   before winning it) subtracts 10 * p; delta_if_lost = -10 * p of the deal in progress;
 *   rank = 1 + players of the game rated higher, total_players = players of the game,
 *   relative-rank = percent of those players rated lower.
 * - Handlers live in handle(); other paths answer 404.
 */
public class GameServer {
	public volatile File messages = file(System.getProperty("messages"));
	public volatile File adConfig = file(System.getProperty("adconfig"));
	public volatile int reviewRequests = Integer.getInteger("review", 0);
	public volatile boolean garbled;
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private static class Deal {
		int attempted;
		int solved;
		int minMoves = -1;
		String solution = "";
	}

	private static class Player {
		String game;
		double rating = 1000;
		String deal;
		double p;
		boolean won = true;
	}

	private final Map<String, Deal> _deals = new HashMap<>();
	private final Map<String, Player> _players = new HashMap<>();
	private final HttpsServer _server;

	private GameServer() throws Exception {
		String store = System.getProperty("javax.net.ssl.trustStore");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		_server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("cardgames.example"), 443), 0);
		_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		_server.createContext("/", this::handle);
		_server.start();
	}

	public static GameServer start() throws Exception {
		return new GameServer();
	}

	public void stop() {
		_server.stop(0);
	}

	private static File file(String name) {
		return name == null ? null : new File(name);
	}

	private void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
			String answer = null;
			if (path.startsWith("/stat"))
				answer = garbled ? "<html>busy</html>" : stat(path.equals("/stat/getinfo") ? form(query) : form(body));
			else if (path.equals("/review"))
				answer = "{}";
			else if (path.equals("/messages"))
				answer = read(messages);
			else if (path.equals("/adwhirl/getInfo.php"))
				answer = read(adConfig);
			// card-set downloads (/cardsets/N/...) are answered here
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private static String read(File file) throws Exception {
		return file == null || !file.isFile() ? null : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String text) throws Exception {
		Map<String, String> fields = new HashMap<>();
		if (text != null)
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return fields;
	}

	private static String get(Map<String, String> fields, String key) {
		String value = fields.get(key);
		return value == null ? "" : value;
	}

	private synchronized String stat(Map<String, String> f) throws Exception {
		String game = get(f, "game");
		String id = !get(f, "playerid").isEmpty() ? get(f, "playerid")
				: !get(f, "player_id").isEmpty() ? get(f, "player_id") : !get(f, "id").isEmpty() ? get(f, "id") : get(f, "device_id");
		Player player = _players.get(game + " " + id);
		String stage = get(f, "stage");
		if (stage.isEmpty()) // getinfo
			return commons(new JSONObject(), player, game).toString();

		String key = game + " " + get(f, "dealby") + " " + get(f, "preset");
		Deal deal = _deals.computeIfAbsent(key, k -> new Deal());
		if (player == null) {
			player = new Player();
			player.game = game;
			_players.put(game + " " + id, player);
		}
		JSONObject answer = new JSONObject();
		if (stage.equals("win") && (!key.equals(player.deal) || player.won))
			deal(player, deal, key); // a win whose deal was not posted here
		if (stage.equals("deal")) {
			answer.put("attempted", deal.attempted).put("solved", deal.solved)
					.put("min-moves", deal.minMoves).put("solution", deal.solution);
			deal(player, deal, key);
		} else if (stage.equals("win")) {
			int puzzleBefore = puzzleRating(deal);
			long ratingBefore = Math.round(player.rating);
			player.rating += 10 * (1 - player.p);
			player.won = true;
			deal.solved++;
			int moves = Integer.parseInt(get(f, "moves"));
			if (!get(f, "solution").isEmpty() && (deal.minMoves < 0 || moves < deal.minMoves)) {
				deal.minMoves = moves;
				deal.solution = get(f, "solution");
			}
			answer.put("puzzle_rating_inc", puzzleRating(deal) - puzzleBefore)
					.put("player_rating_inc", Math.round(player.rating) - ratingBefore);
			if (reviewRequests > 0) {
				reviewRequests--;
				answer.put("review_request", true);
			}
		}
		return commons(answer.put("preset", get(f, "preset")), player, game).toString();
	}

	// the player deals: the deal in progress before it, if not won, is given up
	private void deal(Player player, Deal deal, String key) {
		if (!player.won)
			player.rating -= 10 * player.p;
		player.p = deal.attempted == 0 ? 0 : (double) deal.solved / deal.attempted;
		player.deal = key;
		player.won = false;
		deal.attempted++;
	}

	private static int puzzleRating(Deal deal) {
		return (int) Math.round(100 * (1 - (deal.attempted == 0 ? 0 : (double) deal.solved / deal.attempted)));
	}

	private JSONObject commons(JSONObject answer, Player player, String game) throws Exception {
		int total = 0, higher = 0, lower = 0;
		for (Player other : _players.values()) {
			if (!other.game.equals(game))
				continue;
			total++;
			if (player != null && Math.round(other.rating) > Math.round(player.rating))
				higher++;
			else if (player != null && Math.round(other.rating) < Math.round(player.rating))
				lower++;
		}
		answer.put("total_players", total);
		if (player == null)
			return answer.put("rank", -1).put("relative-rank", -1).put("player_rating", -1);
		answer.put("rank", higher + 1).put("relative-rank", Math.round(100f * lower / total))
				.put("player_rating", Math.round(player.rating));
		if (player.deal != null)
			answer.put("puzzle_rating", puzzleRating(_deals.get(player.deal)));
		if (!player.won)
			answer.put("delta_if_lost", -10 * player.p);
		return answer;
	}
}
