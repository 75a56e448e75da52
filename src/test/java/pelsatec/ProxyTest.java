/*
 * Checks that with UseProxy true the servlet sends the webcam request to the configured proxy and
 * not to the webcam's host. A local server plays the proxy, answers every request with a 320x240
 * image and records each request URI. The webapp is started with a Config.xml that names that
 * server.
 */
package pelsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** With UseProxy in Config.xml, webcam images are fetched through the proxy. */
public class ProxyTest {

	@Test
	void webcamImageComesThroughTheProxy() throws Exception {
		List<String> asked = new CopyOnWriteArrayList<String>();
		byte[] image320 = TestTomcat.png(320, 240);
		HttpServer proxy = TestTomcat.imageServer(uri -> {
			asked.add(uri.toString());
			return image320;
		});
		TestTomcat server = new TestTomcat("<UseProxy>true</UseProxy><ProxyAddress>127.0.0.1</ProxyAddress><ProxyPort>"
				+ proxy.getAddress().getPort() + "</ProxyPort><SavePath></SavePath>");
		// .invalid is a reserved top-level domain that does not resolve, so the image can only
		// arrive through the proxy. No screen peeks are listed.
		server.locations(new String[] {"Far", "http://webcam.invalid/cam.png"}, new String[0]);

		HttpResponse<byte[]> image = server.fetch("PelsaTec?IMAGE=Far");
		assertEquals(200, image.statusCode());
		// The 320x240 image still comes back 480 wide, the phone's width.
		assertEquals(480, TestTomcat.image(image).getWidth());
		assertEquals(1, asked.size());
		// A request to an HTTP proxy carries the full URL, so the proxy sees the webcam URL itself
		// plus the ?rand= suffix, in a single request.
		assertTrue(asked.get(0).startsWith("http://webcam.invalid/cam.png?rand="), asked.get(0));
	}
}
