package stubserver;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

// SKELETON: the SMS centre replacement is written by issue 6.
class SmsCenter implements HttpHandler {
	private final String hostPort;

	SmsCenter(String hostPort) {
		this.hostPort = hostPort;
	}

	public void handle(HttpExchange exchange) throws IOException {
		StubServer.reply(exchange, "<plist><dict><key>status</key><string>ERROR</string></dict></plist>");
	}
}
