package stubserver;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

// SKELETON: the cell-tower locator replacement is written by issue 7.
class Locator implements HttpHandler {
	public void handle(HttpExchange exchange) throws IOException {
		StubServer.reply(exchange, "");
	}
}
