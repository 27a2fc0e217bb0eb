/*
 * スタブ: 広告サーバーの代替(スタンドイン)です。本物のサーバーはここでは使えません。
 * JDK の HttpServer で、設定(/settings)、ウォール画面(/list_view)、
 * インストール計測(/advert_report_install)に答えます。設定の値は stubs/settings.json から読みます。
 * 単体で起動: java stubs/net/cyvenor/stub/AdServer.java PORT [maintenance]
 */
package net.cyvenor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

	/** 受け取ったインストール計測(フォームの値) */
	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** true の間は全てのリクエストに HTTP 503 を返す */
	public volatile boolean maintenance = false;
	/** settings.json の内容(result と urls はサーバーが付け足す) */
	public volatile String data;

	private final HttpServer server;

	public AdServer(int port) throws IOException {
		data = new String(Files.readAllBytes(Paths.get("stubs", "settings.json")), StandardCharsets.UTF_8).trim();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String type = "application/json";
		String body;
		if (maintenance) {
			status = 503;
			body = "Under maintenance";
		} else if (path.equals("/settings")) {
			String said = query.get("said");
			if (said == null || said.isEmpty() || said.equals("null")) {
				body = "{\"result\":\"NG\",\"message\":\"said is required\"}";
			} else {
				body = "{\"result\":\"OK\",\"urls\":{\"list_view\":\"" + url("/list_view")
						+ "\",\"advert_report_install\":\"" + url("/advert_report_install") + "\"},"
						+ data.substring(1);
			}
		} else if (path.equals("/list_view")) {
			type = "text/html";
			body = "<html><body><h1>Offers</h1><p>cuid: " + escape(query.get("cuid")) + ", scn: "
					+ escape(query.get("scn")) + "</p></body></html>";
		} else if (path.equals("/advert_report_install") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reports.add(form);
			System.out.println("AdServer: install report " + form);
			body = "{\"result\":\"OK\"}";
		} else {
			status = 404;
			body = "Not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** クエリ文字列またはフォームの本文を名前と値に分けます */
	public static Map<String, String> parse(String text) {
		Map<String, String> values = new HashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				String[] nameValue = pair.split("=", 2);
				values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(Integer.parseInt(args[0]));
		server.maintenance = args.length > 1 && args[1].equals("maintenance");
		System.out.println("AdServer: settings URL " + server.url("/settings"));
	}
}
