package pelsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** PushThread posts refresh requests to the phone's push port and stops when they go unanswered. */
public class PushThreadTest {

	@Test
	void pushesUntilFiveGoUnanswered() throws Exception {
		List<String> pushes = new CopyOnWriteArrayList<String>();
		PushThread push = new PushThread(0, "1234", "127.0.0.1", "127.0.0.1", 8080);
		// the phone: its push port, answering the first two pushes
		HttpServer phone = HttpServer.create(new InetSocketAddress("127.0.0.1", 8085), 0);
		phone.createContext("/server_push.html/ServerPush", exchange -> {
			pushes.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (pushes.size() <= 2)
				push.ReceivedAPush();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		phone.start();
		try {
			Thread thread = new Thread(push);
			thread.start();
			thread.join(20000);
			assertFalse(thread.isAlive());
		}
		finally {
			phone.stop(0);
		}
		assertTrue(push.finish);
		// 2 answered plus 5 unanswered gives 7. The first body shows the posted form fields, with
		// the phone number in REFRESH*1234 and the server's address and port.
		assertEquals(7, pushes.size(), "two answered, then five unanswered");
		assertEquals("POST MidletName=PelsaTec&ServerProtocol=http&ServerAddr=127.0.0.1&ServerPort=8080&ProgramName=PelsaTec/PelsaTec"
				+ "&RequestType=active&ServerContextKey=PUSH&ServerContextValue=REFRESH*1234", pushes.get(0));
	}
}
