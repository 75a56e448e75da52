/*
 * Drives the configuration portal over HTTP on one embedded Tomcat started with the shipped
 * Config.xml. It checks both the pages returned and the location.xml they write. Tests run in
 * method-name order because they share the server and its files: the first relies on being the
 * first request after the start, and later tests reset location.xml with server.locations before
 * acting on it.
 */
package renratia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pelsatec.TestTomcat;

/** The web portal, through the RenraTia servlet. */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class RenraTiaTest {

	/**
	 * One server for the whole class, so location.xml carries over from test to test.
	 */
	static TestTomcat server;

	@BeforeAll
	static void start() throws Exception {
		// null keeps the Config.xml copied from src/main/webapp.
		server = new TestTomcat(null);
	}

	@Test
	void addSavesWebcamsAndPeeksToLocationXml() throws Exception {
		// the first request after the start, with no portal page shown before it
		assertTrue(server.get("RenraTia?Selection=AddLocation").contains("Add New Location"));
		// NewLocation's returned page is not checked here. The NewScreenPeek page after it is, and
		// it is the portal's welcome page.
		server.get("RenraTia?Selection=NewLocation&LocationName=Harbour&urlAddress=http://cam.example/h.jpg");
		assertTrue(server.get("RenraTia?Selection=AddScreenPeek").contains("Add New ScreenPeek"));
		String page = server.get("RenraTia?Selection=NewScreenPeek&ComputerName=Desk&HostName=host9");
		assertTrue(page.contains("Welcome to Webcam Viewer configuration"), page);
		String file = server.read("location.xml");
		assertTrue(file.contains("<Name>Harbour</Name>") && file.contains("<URL>http://cam.example/h.jpg</URL>"), file);
		assertTrue(file.contains("<ComputerName>Desk</ComputerName>") && file.contains("<HostName>host9</HostName>"), file);

		// adds from several users at once
		ExecutorService users = Executors.newFixedThreadPool(20);
		List<Future<String>> adds = new ArrayList<Future<String>>();
		for (int i = 0; i < 20; i++) {
			String name = "Cam" + i;
			adds.add(users.submit(() -> server.get("RenraTia?Selection=NewLocation&LocationName=" + name + "&urlAddress=http://cam.example/" + name)));
		}
		// get waits for each add and rethrows any failure from its thread.
		for (Future<String> add : adds)
			add.get();
		users.shutdown();
		file = server.read("location.xml");
		for (int i = 0; i < 20; i++)
			assertTrue(file.contains("<Name>Cam" + i + "</Name>"), file);
	}

	@Test
	void deleteRemovesTheCheckedNames() throws Exception {
		// Resets the file to two webcams and two peeks before deleting.
		server.locations(new String[] {"A", "http://a/", "B", "http://b/"}, new String[] {"P", "hp", "Q", "hq"});
		// The portal page is loaded once before deleting, as a browser shows it before a form is
		// sent.
		server.get("RenraTia");
		// Checkboxes are named after the entry, with the value on, as a form sends them. Only
		// checked names go, so B and P stay.
		server.get("RenraTia?Selection=DeleteLocation&A=on");
		server.get("RenraTia?Selection=DeleteScreenPeek&Q=on");
		String file = server.read("location.xml");
		assertFalse(file.contains("<Name>A</Name>") || file.contains("<ComputerName>Q</ComputerName>"), file);
		assertTrue(file.contains("<Name>B</Name>") && file.contains("<ComputerName>P</ComputerName>"), file);
	}

	@Test
	void editChangesOnlyTheFilledFields() throws Exception {
		server.locations(new String[] {"Old", "http://old/cam.jpg"}, new String[] {"Pc", "oldhost"});
		String edit = server.get("RenraTia?Selection=EditLocation&name=Old");
		assertTrue(edit.contains("<td>http://old/cam.jpg</td>") && edit.contains("value=\"ChangeLocation\""), edit);
		// An empty urlAddress keeps the old URL while the name changes from Old to New. For the
		// peek, an empty name keeps Pc and only the host changes.
		server.get("RenraTia?Selection=ChangeLocation&OldLocation=Old&LocationName=New&urlAddress=");
		assertTrue(server.get("RenraTia?Selection=EditScreenPeek&name=Pc").contains("<td>oldhost</td>"));
		server.get("RenraTia?Selection=ChangeScreenPeek&OldLocation=Pc&ScreenPeekName=&hostName=newhost");
		String file = server.read("location.xml");
		// The exact text, with a newline and tab between elements, checks that each edited entry
		// keeps its fields together.
		assertTrue(file.contains("<Name>New</Name>\n\t\t<URL>http://old/cam.jpg</URL>") && !file.contains("<Name>Old</Name>"), file);
		assertTrue(file.contains("<ComputerName>Pc</ComputerName>\n\t\t<HostName>newhost</HostName>"), file);
	}

	@Test
	void missingFieldsGiveTheirMessageAndTheFormAgain() throws Exception {
		// Each row holds the selection with its fields, the message expected in the h2, and a
		// piece of the form returned. Any value already typed is kept in that form.
		String[][] cases = {
				{"NewLocation&LocationName=&urlAddress=http://x/", "No Location Entered", "value=\"http://x/\""},
				{"NewLocation&LocationName=Cam&urlAddress=", "No Url Entered", "value=\"Cam\""},
				{"NewLocation", "Location and Url Not Entered", "name=\"urlAddress\""},
				{"NewScreenPeek&ComputerName=&HostName=h1", "No Computer Name Entered", "value=\"h1\""},
				{"NewScreenPeek&ComputerName=Pc&HostName=", "No Host Name Entered", "value=\"Pc\""},
				{"NewScreenPeek", "Computer and Host Name Not Entered", "name=\"HostName\""}};
		// Starting from a file with no entries, no refused request may add an Entry.
		server.locations(new String[0], new String[0]);
		for (String[] c : cases) {
			String page = server.get("RenraTia?Selection=" + c[0]);
			assertTrue(page.contains("<h2>" + c[1] + "</h2>") && page.contains(c[2]), page);
		}
		assertFalse(server.read("location.xml").contains("<Entry>"));
	}

	@Test
	void portalListsSortedEntriesWithEditLinks() throws Exception {
		// With no location.xml at all, the portal says both lists are empty instead of failing.
		Files.deleteIfExists(server.webapp.resolve("location.xml"));
		String empty = server.get("RenraTia");
		assertTrue(empty.contains("No webcam locations available") && empty.contains("No ScreenPeeks available"), empty);

		server.locations(new String[] {"Zoo", "http://zoo/", "Alpha", "http://alpha/"}, new String[] {"Pc", "host1"});
		String page = server.get("RenraTia");
		// Alpha is listed before Zoo although Zoo is first in the file.
		assertTrue(page.indexOf("<td>Alpha</td>") > 0 && page.indexOf("<td>Alpha</td>") < page.indexOf("<td>Zoo</td>"), page);
		assertTrue(page.contains("/PelsaTec/RenraTia?name=Alpha&Selection=EditLocation\">Edit</a>"));
		assertTrue(page.contains("/PelsaTec/RenraTia?name=Pc&Selection=EditScreenPeek\">Edit</a>"));
		// The page served is also saved to Page.html, apart from whitespace at either end.
		assertEquals(page.trim(), server.read("Page.html").trim());
	}
}
