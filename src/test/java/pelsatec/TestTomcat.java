package pelsatec;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.catalina.startup.Tomcat;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: the webapp from src/main/webapp in an embedded Tomcat 9, with catalina.home in a
 * temporary folder so that the program finds its files in webapps/PelsaTec as under the start.
 */
public class TestTomcat {

	public final Path webapp;
	private final int port;
	/**
	 * Only HTTP/1.1 is used, so the client does not try an HTTP/2 upgrade over plain http.
	 */
	private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/** Starts the webapp; config, when not null, replaces the shipped Config.xml. */
	public TestTomcat(String config) throws Exception {
		Path home = Files.createTempDirectory("catalina");
		// Same layout as a Tomcat install: catalina.home/webapps/PelsaTec.
		webapp = home.resolve("webapps/PelsaTec");
		Path source = Path.of("src/main/webapp");
		Files.createDirectories(webapp.getParent());
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk gives each folder before its contents, so folders exist before their
			// files are copied in. The first path is the source itself, copied to webapp.
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, webapp.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		// null keeps the shipped Config.xml; config holds only the elements inside <Config>.
		if (config != null)
			write("Config.xml", "<Config>" + config + "</Config>");
		// This property is JVM-wide and is set before start, since the program finds its files
		// from it.
		System.setProperty("catalina.home", home.toString());
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(home.toString());
		// Port 0 takes any free port; the real one is read after start.
		tomcat.setPort(0);
		// Creates the default HTTP connector; embedded Tomcat 9 starts none without this call.
		tomcat.getConnector();
		tomcat.addWebapp("/PelsaTec", webapp.toString());
		tomcat.start();
		port = tomcat.getConnector().getLocalPort();
	}

	public HttpResponse<byte[]> fetch(String servletAndQuery) throws Exception {
		// Only spaces are encoded; the caller must encode anything else, such as &.
		URI uri = URI.create("http://127.0.0.1:" + port + "/PelsaTec/" + servletAndQuery.replace(" ", "%20"));
		return client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	public String get(String servletAndQuery) throws Exception {
		return new String(fetch(servletAndQuery).body(), StandardCharsets.UTF_8);
	}

	public String read(String name) throws Exception {
		return Files.readString(webapp.resolve(name));
	}

	public void write(String name, String text) throws Exception {
		Files.writeString(webapp.resolve(name), text);
	}

	/** location.xml with webcam name/URL pairs and screen peek name/host pairs. */
	public void locations(String[] webcams, String[] peeks) throws Exception {
		// The arrays hold name/value pairs, so an odd length throws. Values go in unescaped, so
		// callers write XML entities themselves.
		String xml = "<File><Webcams>";
		for (int i = 0; i < webcams.length; i += 2)
			xml += "\n<Entry><Name>" + webcams[i] + "</Name><URL>" + webcams[i + 1] + "</URL></Entry>";
		xml += "</Webcams><ScreenPeeks>";
		for (int i = 0; i < peeks.length; i += 2)
			xml += "\n<Entry><ComputerName>" + peeks[i] + "</ComputerName><HostName>" + peeks[i + 1] + "</HostName></Entry>";
		write("location.xml", xml + "</ScreenPeeks></File>");
	}

	/** A PNG of the given size, as a webcam or a screenshot gives it. */
	public static byte[] png(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillOval(0, 0, width, height);
		return png(image);
	}

	public static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A small HTTP server on 127.0.0.1, a webcam or a proxy, answering each request with the image for its URI. */
	public static HttpServer imageServer(Function<URI, byte[]> images) throws IOException {
		// Listens on loopback only, on a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = images.apply(exchange.getRequestURI());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static BufferedImage image(HttpResponse<byte[]> response) throws Exception {
		// ImageIO.read gives null when no reader understands the bytes.
		return ImageIO.read(new ByteArrayInputStream(response.body()));
	}
}
