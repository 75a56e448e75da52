/*
 * Drives the phone screens end to end. A @BeforeAll step starts a local webcam server, writes a
 * screenshot and a location.xml, and boots the webapp once in TestTomcat. Each test then sends
 * HTTP requests as a phone would and checks the XML screen or the image bytes that come back. A
 * phone is registered by firstRequest, which sends its IP address, and later screens go through
 * select with its number. The server and its files are shared by all tests, so the tests that use
 * a phone each use a different number, and the one test that moves a shared file puts it back.
 */
package pelsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The phone screens, through the PelsaTec servlet. */
public class PelsaTecTest {

	/**
	 * Shared by every test in the class and started once, so what one test writes stays for the
	 * others, such as a phone's slideshow file or refresh rate.
	 */
	static TestTomcat server;
	/**
	 * Request URIs the fake webcam has received. They are appended on the HTTP server's thread and
	 * read on the test thread, hence a thread-safe list. webcamImageIsFittedToThePhone reads it to
	 * see which query string the servlet sent.
	 */
	static List<String> asked = new CopyOnWriteArrayList<String>();

	@BeforeAll
	static void start() throws Exception {
		// the webcam: a small HTTP server with a drawn image and one of noise too big for the phone
		byte[] noise = new byte[1600 * 1200 * 3];
		// Seed 1 gives the same noise on every run. Random bytes hardly compress, so the PNG stays
		// near the raw 1600*1200*3 = 5,760,000 bytes, far over the 200 KB the image test allows.
		new Random(1).nextBytes(noise);
		BufferedImage big = new BufferedImage(1600, 1200, BufferedImage.TYPE_3BYTE_BGR);
		// TYPE_3BYTE_BGR keeps three bytes per pixel, which matches the 1600*1200*3 array written
		// here in one call.
		big.getRaster().setDataElements(0, 0, 1600, 1200, noise);
		byte[] bigPng = TestTomcat.png(big), camPng = TestTomcat.png(640, 480), tallPng = TestTomcat.png(480, 400);
		// Any path other than /big.png and /tall.png gets the 640x480 image, with or without a
		// query string, so the cam URL with a=1&b=2 is answered too.
		HttpServer webcam = TestTomcat.imageServer(uri -> {
			asked.add(uri.toString());
			return uri.getPath().equals("/big.png") ? bigPng : uri.getPath().equals("/tall.png") ? tallPng : camPng;
		});
		String cam = "http://127.0.0.1:" + webcam.getAddress().getPort();
		// SavePath in the config points at this folder, with a trailing slash. The screenshot for
		// a host is looked up under it as screenshot_<host>.png, so Office (host1) has one and Lab
		// (host2) has none.
		Path peeks = Files.createTempDirectory("peeks");
		Files.write(peeks.resolve("screenshot_host1.png"), TestTomcat.png(800, 600));
		// Proxy use is off, so webcam URLs are fetched straight from the local server.
		server = new TestTomcat("<UseProxy>false</UseProxy><ProxyAddress></ProxyAddress><ProxyPort></ProxyPort><SavePath>" + peeks + "/</SavePath>");
		server.locations(new String[] {"Street", cam + "/cam.png", "Beach", cam + "/cam.png", "Big", cam + "/big.png", "Gone", "http://127.0.0.1:1/cam.png",
				"Tall", cam + "/tall.png", "Sea &amp; Sky", cam + "/cam.png?a=1&amp;b=2"},
				new String[] {"Office", "host1", "Lab", "host2"});
	}

	/**
	 * Sending ipaddress registers the phone and returns the splash screen. A number that never
	 * made this call gets the restart screen instead, as unknownPhoneRestartsAndNoPhoneIsDenied
	 * checks.
	 */
	static String firstRequest(String phone) throws Exception {
		return server.get("PelsaTec?ipaddress=127.0.0.1&phonenumber=" + phone);
	}

	/** Each phone's screen for a selection, as the phone asks for it. */
	static String select(String phone, String selection) throws Exception {
		// A selection may carry more parameters after an &. For example, SAVESETTINGS&REFRESH=30
		// arrives as Selection=SAVESETTINGS and REFRESH=30.
		return server.get("PelsaTec?phonenumber=" + phone + "&Selection=" + selection);
	}

	@Test
	void firstRequestGivesSplashAndReplacesThePhone() throws Exception {
		String splash = firstRequest("1001");
		assertTrue(splash.contains("Version 2.2.1"), splash);
		assertTrue(splash.contains("/PelsaTec/webcam_logo.PNG"));
		assertTrue(splash.contains("label=\"Start\" key=\"Selection\" value=\"MAIN\" priority=\"0\" timer=\"20\""), splash);
		// The returned screen matches the one written to Page.xml, apart from whitespace at either
		// end.
		assertEquals(splash.trim(), server.read("Page.xml").trim());
		assertTrue(server.read("PelsaTec.log").contains("PelsaTec v2.2.1"));

		// Raising the rate to 30 and then registering again shows that a first request resets the
		// phone: the next view uses the default 10 s timer.
		select("1001", "SAVESETTINGS&REFRESH=30");
		firstRequest("1001");
		assertTrue(select("1001", "DISPLAYVIEW*Street").contains("timer=\"10\""), "a new phone has the default rate");
	}

	@Test
	void mainMenuAndAbout() throws Exception {
		firstRequest("1002");
		String menu = select("1002", "MAIN");
		// Each string joins an option's value with the start of its text, so a match also shows
		// the two belong to the same option.
		for (String option : new String[] {"SELECTVIEW\" text=\"Select WebcamView", "SELECTPEEK\" text=\"Select ScreenPeek",
				"SLIDESHOWS\" text=\"Slide Show", "SETTINGS\" text=\"Settings", "label=\"About\" key=\"Selection\" value=\"ABOUT"})
			assertTrue(menu.contains(option), option);
		String about = select("1002", "ABOUT");
		assertTrue(about.contains("Version 2.2.1") && about.contains("label=\"OK\" key=\"Selection\" value=\"MAIN\""), about);
		// About has no timed command, so the phone stays on it until OK is pressed.
		assertFalse(about.contains("timer="));
	}

	@Test
	void webcamViewsAreListedShownAndRefreshed() throws Exception {
		firstRequest("1003");
		String list = select("1003", "SELECTVIEW");
		// Views are listed by name, not in file order. The file starts with Street, yet the list
		// runs Beach, Big, Gone, Street.
		int beach = list.indexOf("DISPLAYVIEW*Beach"), big = list.indexOf("DISPLAYVIEW*Big"), street = list.indexOf("DISPLAYVIEW*Street");
		assertTrue(beach > 0 && beach < big && big < list.indexOf("DISPLAYVIEW*Gone") && list.indexOf("DISPLAYVIEW*Gone") < street, list);
		assertTrue(list.contains("text=\"Sea &amp; Sky\""), "the name as the portal saved it, read back");

		String view = select("1003", "DISPLAYVIEW*Street");
		assertTrue(view.contains("/PelsaTec/PelsaTec?IMAGE=Street"), view);
		assertTrue(view.contains("Stop Viewing Street") && view.contains("value=\"SELECTVIEW\""));
		// The refresh command carries the phone number and fires after the default 10 s. Sending
		// it back, as the phone would, repeats the view last shown.
		assertTrue(view.contains("value=\"REFRESH*1003\" priority=\"0\" timer=\"10\""));
		assertTrue(select("1003", "REFRESH*1003").contains("?IMAGE=Street"));
	}

	@Test
	void withoutWebcamsTheListSaysSo() throws Exception {
		firstRequest("1010");
		// location.xml is moved aside and put back in finally, so the tests run after this one on
		// the shared server still see the webcams. No order is set for this class's tests.
		Path locations = server.webapp.resolve("location.xml");
		Path kept = Files.move(locations, server.webapp.resolve("kept.xml"));
		try {
			assertTrue(select("1010", "SELECTVIEW").contains("No webcam views configured"));
		}
		finally {
			Files.move(kept, locations);
		}
	}

	@Test
	void webcamImageIsFittedToThePhone() throws Exception {
		// Both images come back as 480x287 PNGs under 200 KB. Street's 640x480 and Big's 1600x1200
		// are reduced to fit, and Big's noise would pass the limit at full size.
		for (String name : new String[] {"Street", "Big"}) {
			HttpResponse<byte[]> image = server.fetch("PelsaTec?IMAGE=" + name);
			assertEquals(200, image.statusCode());
			assertEquals("image/png", image.headers().firstValue("Content-Type").get());
			assertTrue(image.body().length < 200 * 1024, name + " " + image.body().length);
			BufferedImage png = TestTomcat.image(image);
			assertEquals(480, png.getWidth());
			assertEquals(287, png.getHeight());
		}
		BufferedImage tall = TestTomcat.image(server.fetch("PelsaTec?IMAGE=Tall"));
		// Worked case: 480x400 scaled by 287/400 is 344.4 wide, so 344x287. Centred in 480, that
		// leaves (480-344)/2 = 68 empty columns each side. Pixel (0,143) lies in that margin, so
		// its alpha, the top 8 bits of getRGB, is 0.
		assertEquals(0, tall.getRGB(0, 143) >>> 24, "480x400 is scaled to 344x287 and centred, not cropped");
		// %26 is an encoded &, so the IMAGE parameter is Sea & Sky; fetch turns each space into
		// %20.
		assertEquals(200, server.fetch("PelsaTec?IMAGE=Sea %26 Sky").statusCode());
		// The servlet appends ?rand= to the stored URL after turning &amp; back into &, even
		// though the URL already has a query.
		assertTrue(asked.stream().anyMatch(uri -> uri.startsWith("/cam.png?a=1&b=2?rand=")), asked.toString());
	}

	@Test
	void imagesThatCannotBeHadGive500() throws Exception {
		// Unknown is not in location.xml, Gone's server does not answer, and host2 has no
		// screenshot under SavePath. Each gives status 500.
		assertEquals(500, server.fetch("PelsaTec?IMAGE=Unknown").statusCode());
		assertEquals(500, server.fetch("PelsaTec?IMAGE=Gone").statusCode());
		assertEquals(500, server.fetch("PelsaTec?PEEK=Lab").statusCode(), "no screenshot_host2.png");
	}

	@Test
	void screenPeeksAreListedShownAndRefreshed() throws Exception {
		firstRequest("1005");
		String list = select("1005", "SELECTPEEK");
		// Peeks are also sorted by name, so Lab comes before Office although Office is first in
		// the file.
		assertTrue(list.indexOf("DISPLAYPEEK*Lab") > 0 && list.indexOf("DISPLAYPEEK*Lab") < list.indexOf("DISPLAYPEEK*Office"), list);
		String peek = select("1005", "DISPLAYPEEK*Office");
		assertTrue(peek.contains("/PelsaTec/PelsaTec?PEEK=Office") && peek.contains("value=\"SELECTPEEK\""), peek);
		// After DISPLAYPEEK, the refresh command repeats the peek and not a webcam view.
		assertTrue(select("1005", "REFRESH*1005").contains("?PEEK=Office"));
	}

	@Test
	void peekImageIsReadFromSavePath() throws Exception {
		// The 800x600 screenshot is fitted to the same 480x287 screen as webcam images.
		HttpResponse<byte[]> image = server.fetch("PelsaTec?PEEK=Office");
		assertEquals(200, image.statusCode());
		assertEquals(480, TestTomcat.image(image).getWidth());
		assertEquals(287, TestTomcat.image(image).getHeight());
	}

	@Test
	void slideshowsAreMadeEditedRunAndKeptPerPhone() throws Exception {
		firstRequest("1007");
		// A phone with no slideshow file is offered the create option in place of a list.
		assertTrue(select("1007", "SLIDESHOWS").contains("value=\"CREATESLIDESHOW\" text=\"None available - Create Slideshow"));
		assertTrue(select("1007", "CREATESLIDESHOW").contains("key=\"NAME\""));
		assertTrue(select("1007", "CREATENAME&NAME=Tour").contains("FLAGVIEW*Street"));
		// Flagging toggles: Gone flagged twice ends unflagged, so the confirm screen leaves it
		// out.
		select("1007", "FLAGVIEW*Gone");
		select("1007", "FLAGVIEW*Gone");
		select("1007", "FLAGVIEW*Street");
		String flagged = select("1007", "FLAGVIEW*Beach");
		// A flagged view is drawn with its camera image and the webcam_add.PNG mark.
		assertTrue(flagged.contains("text=\"Street\"><Image url=\"http://") && flagged.contains("webcam_add.PNG"), flagged);
		String confirm = select("1007", "CONFIRMADD*Tour");
		assertTrue(confirm.contains("text=\"Street\"") && confirm.contains("text=\"Beach\"") && !confirm.contains("Gone"), confirm);
		assertTrue(select("1007", "OKADD*Tour").contains("VIEWSLIDESHOW*Tour"));
		String file = server.read("1007_slideshows.xml");
		assertTrue(file.contains("<Name>Tour</Name>") && file.contains("<NumberOfViews>2</NumberOfViews>"), file);
		// Views0 is Beach although Street was flagged first, so views are saved in the sorted
		// list's order, not the order of flagging.
		assertTrue(file.contains("<Views0>Beach</Views0>") && file.contains("<Views1>Street</Views1>"), file);
		// ADDVIEWS offers only views not already in the show.
		assertFalse(select("1007", "ADDVIEWS*Tour").contains("FLAGVIEW*Street"), "a view in the show is not offered again");
		assertTrue(select("1007", "CANCELADD*Tour").contains("DELETEVIEWS*Tour"));

		// Three screens are joined: the show's first view, then two refreshes. Both views appear
		// among them, so a refresh moves the show on.
		String run = select("1007", "VIEWSLIDESHOW*Tour") + select("1007", "REFRESH*1007") + select("1007", "REFRESH*1007");
		assertTrue(run.contains("?IMAGE=Beach") && run.contains("?IMAGE=Street"), run);
		// The > in the stop label is escaped as &gt; in the XML.
		assertTrue(run.contains("Stop: Tour &gt; "));

		// In delete mode the flag mark is webcam_delete.PNG. Confirming removes Beach and
		// renumbers, so Street becomes Views0 and the count drops to 1.
		select("1007", "DELETEVIEWS*Tour");
		assertTrue(select("1007", "FLAGVIEW*Beach").contains("webcam_delete.PNG"));
		assertTrue(select("1007", "CONFIRMDELETE*Tour").contains("OKDELETE*Tour"));
		select("1007", "OKDELETE*Tour");
		file = server.read("1007_slideshows.xml");
		assertTrue(file.contains("<NumberOfViews>1</NumberOfViews>") && file.contains("<Views0>Street</Views0>"), file);
		// CANCELDELETE after flagging Street leaves the file as it was.
		select("1007", "DELETEVIEWS*Tour");
		select("1007", "FLAGVIEW*Street");
		assertTrue(select("1007", "CANCELDELETE*Tour").contains("Slideshows - Tour"));
		assertTrue(server.read("1007_slideshows.xml").contains("<Views0>Street</Views0>"));

		// After registering again, the show is still listed, read from 1007_slideshows.xml.
		firstRequest("1007");
		assertTrue(select("1007", "SLIDESHOWS").contains("SLIDESHOWOPTIONS*Tour"), "read back from the phone's file");
		assertTrue(select("1007", "CANCELSLIDESHOWDELETE*Tour").contains("Slideshows - Tour"));
		assertTrue(select("1007", "DELETESLIDESHOW*Tour").contains("Slideshow Tour Deleted"));
		assertFalse(server.read("1007_slideshows.xml").contains("Tour"));

		// A show saved with no views flagged runs to a placeholder line instead of an image.
		select("1007", "CREATENAME&NAME=Empty");
		select("1007", "OKADD*Empty");
		assertTrue(select("1007", "VIEWSLIDESHOW*Empty").contains("text=\"No views in slideshow\""));
	}

	@Test
	void slideshowNameInUseIsRefused() throws Exception {
		firstRequest("1011");
		select("1011", "CREATENAME&NAME=Mine");
		select("1011", "FLAGVIEW*Beach");
		select("1011", "OKADD*Mine");
		// Reusing a saved name gives an error screen with a way back to CREATESLIDESHOW.
		String error = select("1011", "CREATENAME&NAME=Mine");
		assertTrue(error.contains("text=\"Name already exists\"") && error.contains("value=\"CREATESLIDESHOW\""), error);
	}

	@Test
	void refreshRateIsSavedAndUsed() throws Exception {
		firstRequest("1008");
		// A phone that has not changed its rate is shown the default of 10.
		assertTrue(select("1008", "SETTINGS").contains("key=\"REFRESH\" label=\"Refresh Rate:\" value=\"10\""));
		assertTrue(select("1008", "SAVESETTINGS&REFRESH=30").contains("Refresh Rate Changed to 30s"));
		// The new rate sets the timer on peek views too, not only webcam views.
		assertTrue(select("1008", "DISPLAYPEEK*Office").contains("timer=\"30\""));
	}

	@Test
	void refreshRateOutside5To60IsRefused() throws Exception {
		firstRequest("1012");
		// 4, 61 and a non-number are refused while 5 and 60 are accepted, so the range is 5 to 60
		// inclusive.
		for (String rate : new String[] {"4", "61", "ten"})
			assertTrue(select("1012", "SAVESETTINGS&REFRESH=" + rate).contains("text=\"Invalid refresh rate\""), rate);
		assertTrue(select("1012", "SAVESETTINGS&REFRESH=5").contains("Changed to 5s"));
		assertTrue(select("1012", "SAVESETTINGS&REFRESH=60").contains("Changed to 60s"));
	}

	@Test
	void unknownPhoneRestartsAndNoPhoneIsDenied() throws Exception {
		// 9999 never made a first request, so the servlet asks the phone to restart. The screen
		// carries hidden PHONENUMBER and IPADDRESS fields, so the phone's next request brings
		// both.
		String restart = server.get("PelsaTec?phonenumber=9999&Selection=MAIN");
		assertTrue(restart.contains("Press here to restart application"), restart);
		assertTrue(restart.contains("<Hidden type=\"PHONENUMBER\" key=\"phonenumber\"/>") && restart.contains("<Hidden type=\"IPADDRESS\" key=\"ipaddress\"/>"));
		// A request with no phonenumber at all is refused outright.
		assertTrue(server.get("PelsaTec?Selection=MAIN").contains("Access Denied!"));
	}
}
