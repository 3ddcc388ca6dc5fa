/*
 * Stand-in for the game's daily-present server, not rebuilt here: the JDK's HTTP server at the
 * address given (the setting url_daily_present) answers GET ?date=yyyyMMdd with that day's present.
 */
package jp.valdefen.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class DailyPresentServer {

	private static final String[] PRESENTS = { "bomb1", "memory1000", "retryck1" };

	public static String presentOf(String date) {
		LocalDate day = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE);
		return PRESENTS[day.getDayOfYear() % PRESENTS.length];
	}

	public static HttpServer start(String url) throws IOException {
		URI uri = URI.create(url);
		HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath(), exchange -> {
			byte[] body = presentOf(exchange.getRequestURI().getQuery().substring(5)).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
