/*
 * Serves a configuration portal over HTTP GET for two name-keyed tables: webcam locations (name to
 * image URL) and screen peeks (computer name to host name). Both tables are stored together in
 * location.xml under the webapps/PelsaTec folder of catalina.home. Each request picks an action
 * from the Selection parameter. Add, delete and change actions update the in-memory tables,
 * rewrite the whole file, then render the portal page, which reloads both tables from that file
 * and sorts their names. Every page is built as one HTML string, saved to Page.html and sent as
 * the UTF-8 response.
 */
package renratia;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import pelsatec.XML;

/**
 * The container uses one instance for all requests, so every field below is shared between
 * requests and is guarded only by doGet being synchronized.
 */
public class RenraTia extends HttpServlet {
	private static final long serialVersionUID = 5435450923185000509L;
	
	/**
	 * Maps a location name to the image URL shown for it. readFromFile replaces the whole table on
	 * every reload, so no reference to it should be kept across calls.
	 */
	private Hashtable<String,String> webcams = null;
	
	/**
	 * Maps a computer name to its host name; the host name also forms the screenshot file name in
	 * webPortalPage.
	 */
	private Hashtable<String, String> screenPeeks = null;

	private String separator = System.getProperty("file.separator");
	/**
	 * Resolves to catalina.home/webapps/PelsaTec/ with a trailing separator, so file names can be
	 * appended directly.
	 */
	private String progFolder = System.getProperty("catalina.home") + separator + "webapps" + separator + "PelsaTec" + separator;
	
	private final String filename = progFolder + "location.xml";
	private String thisMachine = null;
	/**
	 * -1, together with a null thisMachine, marks that no request has yet supplied the local
	 * address and port.
	 */
	private int port = -1;
	private String url = "";
	private String imgUrl = "";
	
	/**
	 * Sorted copies of the two tables' keys, rebuilt by initializingArray; webPortalPage walks
	 * these rather than the tables so that rows appear in name order.
	 */
	String[] sortedWebcamNames = null;
	String[] sortedScreenPeekNames = null;
	
	private Logger logger = null;

    private String logFile = progFolder + "RenraTia.log";

	public static String version = "2.0.0";
	/**
	 * Prefix for screenshot image URLs, read from Config.xml; it stays null if that read fails.
	 */
	private String savePath = null;

	private String configFile = null;

	/**
	 * Runs once before any request: it sets up a file appender and a console appender with a
	 * shared pattern, then loads both tables and the save path. A failure in either step is caught
	 * here, so the servlet still starts.
	 */
	public void init() {
		try {
			logger = Logger.getLogger("RenraTia");
			PatternLayout logLayout = new PatternLayout("[%p][%d{dd/MM/yyyy HH:mm:ss}][%C{1}] %m%n");
			logger.addAppender(new FileAppender(logLayout,logFile));
			logger.addAppender(new ConsoleAppender(logLayout));
			logger.debug("=======RenraTia v"+ version +"=======");
		}
		catch (Exception e) {
			webcams = new Hashtable<String,String>();
		}
		try { 
			readFromFile();
			savePath = getSavePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies each table's keys into an array of exactly its size, then sorts it. It must run after
	 * readFromFile, because the arrays are sized from, and used to look up, whichever table
	 * objects are current.
	 */
	public void initializingArray() {
		sortedWebcamNames = new String[webcams.size()];
	    Enumeration<String>  locationsNames = webcams.keys();
	    int i = 0;
        while (locationsNames.hasMoreElements()) {
        	sortedWebcamNames[i] = locationsNames.nextElement();
            i++;
        }
        // Natural String order is case-sensitive, so for example "Zoo" sorts before "attic".
        Arrays.sort(sortedWebcamNames);
        
        sortedScreenPeekNames = new String[screenPeeks.size()];
        Enumeration<String> computerNames = screenPeeks.keys();
        int j = 0;
        while(computerNames.hasMoreElements()) {
					sortedScreenPeekNames[j] = computerNames.nextElement();
					j++;
				}
        Arrays.sort(sortedScreenPeekNames);
		
	}

	/**
	 * Synchronized so that one request at a time mutates the tables and rewrites location.xml and
	 * Page.html.
	 */
	public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		logger.debug("====New Request====");
		if (this.thisMachine == null || this.port == -1) {
			this.thisMachine = request.getLocalAddr();
			this.port = request.getLocalPort();
			this.url = "http://"+this.thisMachine+":"+this.port+"/PelsaTec/RenraTia";
			this.imgUrl = "http://"+this.thisMachine+":"+this.port+"/PelsaTec/";
		}

		Enumeration<String> params = request.getParameterNames();

		while (params.hasMoreElements()) {
			String name = params.nextElement();
			logger.debug("Parameter name: " + name);
			logger.debug("Parameter Value: " + request.getParameter(name));
		}

		// A missing Selection shows the portal page. An unrecognised value matches no branch below
		// and leaves HTML empty, so an empty page is sent.
		String selection = request.getParameter("Selection");
		String HTML = "";
		if (selection != null) {

			// This chain and the screen-peek chain below are separate if statements, but the
			// Selection values all differ, so at most one branch sets HTML.
			if (selection.equals("AddLocation")) {
				HTML = addLocationPage("", "", "");
			} else if (selection.equals("NewLocation")) {
				String loc = request.getParameter("LocationName");
				String url = request.getParameter("urlAddress");
				// Both fields empty, only one filled, and both filled each lead to a different
				// result; a page with an error message echoes back whatever was typed.
				if ((loc != null && loc.length() != 0)
						|| (url != null && url.length() != 0)) {
					if (url != null && url.length() != 0) {
						if (loc != null && loc.length() != 0) {
							webcams.put(loc, url);
							// The file must be written before webPortalPage, because that method
							// reloads the tables from disk. If the write fails, the new entry
							// disappears from the page.
							writeToFile();
							logger.debug("Saved new view: " + loc + ", " + url);
							HTML = webPortalPage();
						} else
							HTML = addLocationPage("No Location Entered", "",	url);
					} else
						HTML = addLocationPage("No Url Entered", loc, "");
				} else
					HTML = addLocationPage("Location and Url Not Entered", "","");
			}
			
			// Mirrors the location flow, using ComputerName and HostName as the field names from
			// addScreenPeekPage.
			if (selection.equals("AddScreenPeek")) {
				HTML = addScreenPeekPage("", "", "");
			} else if (selection.equals("NewScreenPeek")) {
				String computerName = request.getParameter("ComputerName");
				String hostName = request.getParameter("HostName");
				if ((computerName != null && computerName.length() != 0)
						|| (hostName != null && hostName.length() != 0)) {
					if (hostName != null && hostName.length() != 0) {
						if (computerName != null && computerName.length() != 0) {
							screenPeeks.put(computerName, hostName);
							writeToFile();
							logger.debug("Saved new peek: " + computerName + ", " + hostName);
							HTML = webPortalPage();
						} else
							HTML = addScreenPeekPage("No Computer Name Entered", "", hostName);
					} else
						HTML = addScreenPeekPage("No Host Name Entered", computerName, "");
				} else
					HTML = addScreenPeekPage("Computer and Host Name Not Entered", "","");
			}
			else if (selection.equals("DeleteLocation")) {
				// The portal page names each checkbox after its entry, so any request parameter
				// matching a current key deletes that entry, whatever its value.
				Enumeration<String> locationNames = webcams.keys();
				while (locationNames.hasMoreElements()) {
					String name = locationNames.nextElement();
					String value = request.getParameter(name);
					if (value != null) {
						webcams.remove(name);
						logger.debug("Deleted view: " + name);
					}
				}
				// The file is rewritten even when nothing was checked.
				writeToFile();
				HTML = webPortalPage();
			}
			else if (selection.equals("DeleteScreenPeek")) {
				Enumeration<String> screenPeekNames = screenPeeks.keys();
				while (screenPeekNames.hasMoreElements()) {
					String name = screenPeekNames.nextElement();
					String value = request.getParameter(name);
					if (value != null) {
						screenPeeks.remove(name);
						logger.debug("Deleted view: " + name);
					}
				}
				writeToFile();
				HTML = webPortalPage();
			}
			
			else if (selection.equals("EditLocation")) {
				// Reloads from disk so that the current details shown come from the file rather
				// than possibly stale memory.
				readFromFile();
				initializingArray();
				String name = request.getParameter("name");
				HTML = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
                "<title>Webcam Viewer WebPortal</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />" +
                "</head><body bgcolor=\"#cccccc\"><IMG SRC=\"" +imgUrl+"portal_webcam.png\" ALIGN=RIGHT>";
				HTML += "<h1>Edit Location</h1>";
				HTML += "<h4>Current details</h4>";
				HTML += "<form action=\"" + this.url + "\" method=\"get\">";
				HTML += "<input type=\"hidden\" name =\"Selection\" value=\"ChangeLocation\">";
				// The hidden OldLocation field carries the original key to ChangeLocation, because
				// the user may rename the entry.
				HTML += "<input type=\"hidden\" name =\"OldLocation\" value=\""+escapeHtml(name)+"\">";
				HTML += "<table>";
				HTML += "<tr>";
				HTML += "<td><strong>Location Name:</strong></td>";
				HTML += "<td>" + escapeHtml(name) + "</td>";
				HTML += "</tr>";
				HTML += "<tr>";
				HTML += "<td><strong>Url Address:</strong></td>";
				// This is null for a name not in the table, which escapeHtml then renders as the
				// text null.
				String urlAddress = webcams.get(name);
				
				HTML += "<td>" + escapeHtml(urlAddress) + "</td>";
				HTML += "</tr>";
				HTML += "</table>";

				HTML += "<h4>Enter details</h4>";
				HTML += "<table>";
				HTML += "<tr>";
				HTML += "<td>Enter Location Name</td>";
				// These inputs start blank; ChangeLocation treats a blank field as "keep the old
				// value".
				HTML += "<td><input type=\"text\" size=\"50\" name=\"LocationName\"></td>";
				HTML += "</tr>";
				HTML += "<tr>";
				HTML += "<td>Enter url address</td>";
				HTML += "<td><input type=\"text\" size=\"50\" name=\"urlAddress\"></td>";
				HTML += "</tr>";
				HTML += "</table>";
				HTML += "<input type=\"submit\" value=\"Submit\">";
				HTML += "</form>";
				HTML += "<form  action=\"" + this.url + "\" method=\"get\">";
				HTML += "<input type=\"submit\" value=\"Back\">";
				HTML += "</form>";
				HTML += "</body></html>";
			}
			
			else if (selection.equals("EditScreenPeek")) {
				readFromFile();
				initializingArray();
				String name = request.getParameter("name");
				HTML = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
                "<title>Webcam Viewer WebPortal</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />" +
                "</head><body bgcolor=\"#cccccc\"><IMG SRC=\"" +imgUrl+"portal_webcam.png\" ALIGN=RIGHT>";
				HTML += "<h1>Edit ScreenPeek</h1>";
				HTML += "<h4>Current details</h4>";
				HTML += "<form action=\"" + this.url + "\" method=\"get\">";
				HTML += "<input type=\"hidden\" name =\"Selection\" value=\"ChangeScreenPeek\">";
				HTML += "<input type=\"hidden\" name =\"OldLocation\" value=\""+escapeHtml(name)+"\">";
				HTML += "<table>";
				HTML += "<tr>";
				HTML += "<td><strong>Computer Name:</strong></td>";
				HTML += "<td>" + escapeHtml(name) + "</td>";
				HTML += "</tr>";
				HTML += "<tr>";
				HTML += "<td><strong>Host Name:</strong></td>";
				String hostName = screenPeeks.get(name);
				
				HTML += "<td>" + escapeHtml(hostName) + "</td>";
				HTML += "</tr>";
				HTML += "</table>";

				HTML += "<h4>Enter details</h4>";
				HTML += "<table>";
				HTML += "<tr>";
				HTML += "<td>Enter Computer Name</td>";
				// These field names must match the ScreenPeekName and hostName parameters read by
				// ChangeScreenPeek, not the names used on the add page.
				HTML += "<td><input type=\"text\" size=\"50\" name=\"ScreenPeekName\"></td>";
				HTML += "</tr>";
				HTML += "<tr>";
				HTML += "<td>Enter Host Name</td>";
				HTML += "<td><input type=\"text\" size=\"50\" name=\"hostName\"></td>";
				HTML += "</tr>";
				HTML += "</table>";
				HTML += "<input type=\"submit\" value=\"Submit\">";
				HTML += "</form>";
				HTML += "<form  action=\"" + this.url + "\" method=\"get\">";
				HTML += "<input type=\"submit\" value=\"Back\">";
				HTML += "</form>";
				HTML += "</body></html>";
			}
			
			else if(selection.equals("ChangeLocation")) {
				String loc = request.getParameter("LocationName");
				String url = request.getParameter("urlAddress");
				String oldname = request.getParameter("OldLocation");
				// The old URL is captured before any removal so that a blank URL field can fall
				// back to it.
				String oldUrl = webcams.get(oldname);
				// A non-empty new name drops the old key and re-adds the entry under the new one.
				// An empty name keeps the old key, so the put below overwrites it in place.
				if(loc.length() > 0)
					webcams.remove(oldname);
				else
					loc = oldname;
				if(url.length() == 0)
					url = oldUrl;
				// url is null only when both the field was blank and OldLocation named no existing
				// entry; in that case nothing is stored.
				if(url != null)
					webcams.put(loc,url);
				logger.debug("Saved new location details: " + loc + ", " + url);
				writeToFile();
				HTML = webPortalPage();
			}
			
			else if(selection.equals("ChangeScreenPeek")) {
				// Same rules as ChangeLocation: a blank name keeps the old key and a blank host
				// keeps the old host name.
				String computerName = request.getParameter("ScreenPeekName");
				String hostName = request.getParameter("hostName");
				String oldname = request.getParameter("OldLocation");
				String oldHostName = screenPeeks.get(oldname);
				if(computerName.length() > 0)
					screenPeeks.remove(oldname);
				else
					computerName = oldname;
				if(hostName.length() == 0)
					hostName = oldHostName;
				if(hostName != null)
					screenPeeks.put(computerName,hostName);
				logger.debug("Saved new location details: " + computerName + ", " + hostName);
				writeToFile();
				HTML = webPortalPage();
			}
			
		} else {
			HTML = webPortalPage();
		}

		WriteHTMLPage(HTML);
		// The character encoding has to be set before getWriter is called to affect the writer;
		// the content type set afterwards keeps that UTF-8 charset.
		response.setCharacterEncoding("UTF-8");
		PrintWriter writer = response.getWriter();
		response.setContentType("text/html");
		writer.println(HTML);
		writer.flush();
		writer.close();

	}

	/**
	 * Builds the main page from freshly reloaded tables. Each section gets a table and a Delete
	 * button if its table has entries, otherwise a placeholder heading, followed by its Add
	 * button.
	 */
	private String webPortalPage() {
		readFromFile();
		initializingArray();
		String HTML = " <html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
                "<title>Webcam Viewer WebPortal</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />" +
                "</head><body link=\"black\" alink=\"white\" vlink=\"black\" bgcolor=\"#cccccc\"><IMG SRC=\"" +imgUrl+"portal_webcam.png\" ALIGN=RIGHT>";
		HTML += "<h1>Welcome to Webcam Viewer configuration</h1>";
		HTML += "<br>";
		HTML += "<br>";
		
		if (webcams != null && webcams.size() != 0) {

			// Create table of webcams -> size of hashtable
			HTML += "<form  action=\"" + this.url + "\" method=\"get\">";
			HTML += "<table border=\"1\" cellpadding=\"10\" BORDERCOLOR=BLACK>";
			HTML += "<h3>Current Locations</h3>";
			
			int i = 1;
			HTML += "<tr><td>&nbsp;</td><td>Name</td><td>Image</td><td>Url Address</td><td>&nbsp;</td></tr>";
			for (int k=0; k<sortedWebcamNames.length; k++) {
				String name = sortedWebcamNames[k];
				String specImgUrl = webcams.get(name);
				// Row classes alternate between 1 and 2: k=0 gives 1, k=1 gives 2, k=2 gives 1
				// again.
				int h = (k % 2) + 1;
				HTML += "<tr class =\""+h+"\">";
				// The checkbox name is the entry name itself, which is exactly what the
				// DeleteLocation branch looks up.
				HTML += "<td><input type=\"checkbox\" name=\"" + escapeHtml(name)+ "\"></td>";
				HTML += "<td>" + escapeHtml(name) + "</td>";
				HTML += "<td>";
				// The thumbnail requests the stored URL with height and width query parameters
				// appended. This assumes the URL has no query string of its own.
				HTML += "<img name=\"img" + i + "\" src=\"" + escapeHtml(specImgUrl) + "?height=160&width=180\" width=\"73\" height=\"68\" >";
				HTML += "</td>";
				HTML += "<td>" + escapeHtml(specImgUrl) + "</td>";
				HTML += "<td>";
				// The name is URL-encoded here because it travels as a query parameter read back
				// by EditLocation.
				HTML += "<a href=\"" + this.url +"?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&Selection=EditLocation\">Edit</a>";
				HTML += "</td>";
				HTML += "</tr>";
				i++;
			}

			HTML += "</table>";
			HTML += "<br>";
			HTML += "<form  action=\"" + this.url + "\" method=\"get\">";
			HTML += "<input type=\"submit\" style=\"width: 120px;\" value=\"Delete Locations\">";
			HTML += "<input type=\"hidden\" name =\"Selection\" value=\"DeleteLocation\">";
			HTML += "</form>";				
		}
		else
			HTML += "<h3>Current Locations</h3><h4>No webcam locations available</h4>";
		
		HTML += "<form name=\"add\" action=\"" + this.url + "\" method=\"get\">";
		HTML += "<input type=\"hidden\" name =\"Selection\" value=\"AddLocation\">";
		HTML += "<input type=\"submit\" style=\"width: 120px;\" value=\"Add Location\">";
		HTML += "</form>";
		
		
		if(screenPeeks != null && screenPeeks.size() != 0) {
			HTML += "<form action=\"" + this.url + "\" method=\"get\">";
			HTML += "<table border=\"1\" cellpadding=\"10\" BORDERCOLOR=BLACK>";
			HTML += "<h3>Current ScreenPeeks</h3>";
			
			int j = 1;
			HTML += "<tr><td>&nbsp;</td><td>Computer Name</td><td>Image</td><td>Host Name</td><td>&nbsp;</td></tr>";
			for (int k=0; k<sortedScreenPeekNames.length; k++) {
				String name = sortedScreenPeekNames[k];
				String hostName = screenPeeks.get(name);
				int i = (k % 2) + 1;
				HTML += "<tr class =\""+i+"\">";
				HTML += "<td><input type=\"checkbox\" name=\""+escapeHtml(name)+"\"></td>";
				HTML += "<td>"+escapeHtml(name)+"</td>";
				HTML += "<td>";
				// The screenshot URL is savePath, then screenshot_ plus the host name, then .png,
				// so savePath needs its own trailing separator.
				HTML += "<img name=\"img" + k +"\" src=\"" + savePath + "screenshot_" + escapeHtml(hostName) + ".png?height=160&width=180\" width=\"73\" height=\"68\" >";
				HTML += "</td>";
				HTML += "<td>"+ escapeHtml(hostName)+ "</td>";
				HTML += "<td>";
				HTML += "<a href=\"" + this.url +"?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&Selection=EditScreenPeek\">Edit</a>";
				HTML += "</td>";
				HTML += "</tr>";
				j++;
			}

			HTML += "</table>";
			HTML += "<br>";
			HTML += "<form  action=\"" + this.url + "\" method=\"get\">";
			HTML += "<input type=\"submit\" style=\"width: 120px;\" value=\"Delete ScreenPeek\">";
			HTML += "<input type=\"hidden\" name =\"Selection\" value=\"DeleteScreenPeek\">";
			HTML += "</form>";				
		}
		else
			HTML += "<h3>Current ScreenPeeks</h3><h4>No ScreenPeeks available</h4>";
		
		HTML += "<form name=\"add\" action=\"" + this.url + "\" method=\"get\">";
		HTML += "<input type=\"hidden\" name =\"Selection\" value=\"AddScreenPeek\">";
		HTML += "<input type=\"submit\" style=\"width: 120px;\" value=\"Add ScreenPeek\">";
		HTML += "</form>";
		
		HTML += "</body>";
		HTML += "</html>";

		return HTML;

	}

	/**
	 * Renders the add form with an optional error heading and the previous inputs refilled. The
	 * message is inserted without escaping, so it should only ever receive the fixed texts passed
	 * in by doGet.
	 */
	private String addLocationPage(String message, String loc, String url) {
		String HTML = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
                "<title>Webcam Viewer WebPortal</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />" +
                "</head><body bgcolor=\"#cccccc\"><IMG SRC=\"" +imgUrl+"portal_webcam.png\" ALIGN=RIGHT>";
		HTML += "<h1>Add New Location</h1>";
		// An empty message, as passed on the first visit, shows no heading.
		if (message.length() > 0)
			HTML += "<br><br><h2>" + message + "</h2><br>";
		HTML += "<form name=\"add\" action=\"" + this.url + "\" method=\"get\">";
		HTML += "<input type=\"hidden\" name =\"Selection\" value=\"NewLocation\">";
		HTML += "<table>";
		HTML += "<tr>";
		HTML += "<td>Enter Location Name</td>";
		HTML += "<td><input value=\"" + escapeHtml(loc)
				+ "\" type=\"text\" size=\"50\" name=\"LocationName\"></td>";
		HTML += "</tr>";
		HTML += "<tr>";
		HTML += "<td>Enter url address</td>";
		HTML += "<td><input value=\"" + escapeHtml(url)
				+ "\"type=\"text\" size=\"50\" name=\"urlAddress\"></td>";
		HTML += "</tr>";
		HTML += "</table>";
		HTML += "<input type=\"submit\" value=\"Submit\">";
		HTML += "</form>";
		HTML += "<form action=\"" + this.url + "\" method=\"get\">";
		HTML += "<input type=\"submit\" value=\"Back\">";
		HTML += "</form>";
		HTML += "</body>";
		HTML += "</html>";
		
		return HTML;

	}
	
	/**
	 * Same layout as addLocationPage, posting NewScreenPeek with the ComputerName and HostName
	 * fields.
	 */
	private String addScreenPeekPage(String message, String computerName, String hostName) {
		String HTML = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
                "<title>Webcam Viewer WebPortal</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />" +
                "</head><body bgcolor=\"#cccccc\"><IMG SRC=\"" +imgUrl+"portal_webcam.png\" ALIGN=RIGHT>";
		HTML += "<h1>Add New ScreenPeek</h1>";
		if (message.length() > 0)
			HTML += "<br><br><h2>" + message + "</h2><br>";
		HTML += "<form name=\"add\" action=\"" + this.url + "\" method=\"get\">";
		HTML += "<input type=\"hidden\" name =\"Selection\" value=\"NewScreenPeek\">";
		HTML += "<table>";
		HTML += "<tr>";
		HTML += "<td>Enter Computer Name</td>";
		HTML += "<td><input value=\"" + escapeHtml(computerName)
				+ "\" type=\"text\" size=\"50\" name=\"ComputerName\"></td>";
		HTML += "</tr>";
		HTML += "<tr>";
		HTML += "<td>Enter Host Name</td>";
		HTML += "<td><input value=\"" + escapeHtml(hostName)
				+ "\"type=\"text\" size=\"50\" name=\"HostName\"></td>";
		HTML += "</tr>";
		HTML += "</table>";
		HTML += "<input type=\"submit\" value=\"Submit\">";
		HTML += "</form>";
		HTML += "<form action=\"" + this.url + "\" method=\"get\">";
		HTML += "<input type=\"submit\" value=\"Back\">";
		HTML += "</form>";
		HTML += "</body>";
		HTML += "</html>";
		
		return HTML;

	}

	// Escapes text for use inside HTML content and attribute values
	private static String escapeHtml(String text) {
		// & is replaced first so that the entities added afterwards are not escaped again; for
		// example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null argument becomes the text
		// null.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	// Escapes text for use as XML element content in the locations and slideshow files
	public static String escapeXml(String text) {
		if (text == null)
			return null;
		// Quotes are left as they are, because values are only written as element text, never as
		// attributes.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// Reverses escapeXml when reading the locations and slideshow files
	public static String unescapeXml(String text) {
		if (text == null)
			return null;
		// &amp; is undone last, so a name stored as A&amp;lt; comes back as A&lt; rather than A<;
		// this is the exact inverse of escapeXml.
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/**
	 * Replaces both tables with new empty ones before reading. A missing or unreadable file
	 * therefore leaves empty tables, or tables filled only up to the failure, with the error
	 * logged.
	 */
	private void readFromFile() {
		webcams = new Hashtable<String,String>();
		screenPeeks = new Hashtable<String, String>();
		try (FileReader input = new FileReader(filename);
				BufferedReader reader = new BufferedReader(input)) {

			String contents = "";
			String line = "";

			// Lines are joined without separators, so tags may not rely on line breaks for their
			// meaning.
			while (line != null) {
				line = reader.readLine();
				contents += line;
			}
			int lpos = 0;
			int rpos = 0;
			if(contents.indexOf("<Webcams>") != -1) {
				String webcamString = XML.getTagText(contents, "Webcams");
	
				if (webcamString.indexOf("<Entry>") != -1) {
					// Scans Entry blocks one by one; each search starts from rpos, which lies
					// inside the previous closing tag, so the same entry is not matched twice.
					while ((lpos = webcamString.indexOf("<Entry>", rpos)) != -1) {
						rpos = webcamString.indexOf("</Entry>", lpos) + 7;
						String entry = webcamString.substring(lpos, rpos);
						// Values are unescaped after extraction to reverse escapeXml in
						// writeToFile. A repeated name keeps the last URL found.
						String name = unescapeXml(XML.getTagText(entry, "Name"));
						String url = unescapeXml(XML.getTagText(entry, "URL"));
						webcams.put(name, url);
						
					}
				}
			}
			
			// The positions are reset because the screen-peek section is scanned as a separate
			// string.
			lpos = 0;
			rpos = 0;
				if(contents.indexOf("<ScreenPeeks>") != -1) {
					String screenPeekString = XML.getTagText(contents, "ScreenPeeks");
					if(screenPeekString.indexOf("<Entry>") != -1) {
						while((lpos = screenPeekString.indexOf("<Entry>",rpos)) != -1) {
							rpos = screenPeekString.indexOf("</Entry>", lpos) + 7;
							String entry = screenPeekString.substring(lpos, rpos);
							String name = unescapeXml(XML.getTagText(entry,"ComputerName"));
							String hostName = unescapeXml(XML.getTagText(entry,"HostName"));
							screenPeeks.put(name,hostName);
						}
					}
					else
						logger.debug("no screenpeek entries");
				}
				else
					logger.debug("no screenpeeks");
						
			reader.close();
			input.close();
		} catch (Exception e) {
			logger.error("Error reading locations from file", e);
		}

	}

	/**
	 * Rebuilds the entire file from both tables and overwrites it. Entries come out in Hashtable
	 * enumeration order, not sorted, and a table with no entries gets no section at all, which
	 * readFromFile reads back as empty.
	 */
	private void writeToFile() {
		try {
		String xml = "<File>";
		Enumeration<String> locationNames = webcams.keys();
		Enumeration<String> screenPeekNames = screenPeeks.keys();
		if(locationNames.hasMoreElements()) {
		xml += "<Webcams>";
			while (locationNames.hasMoreElements()) {
				String name = locationNames.nextElement();
				String url = webcams.get(name);
				
				// Produces blocks such as <Entry><Name>Door</Name><URL>…</URL></Entry> on indented
				// lines, matching the tags that readFromFile looks for.
				xml += "\n\t<Entry>\n\t\t<Name>" + escapeXml(name) + "</Name>";
				xml += "\n\t\t<URL>" + escapeXml(url) + "</URL>" + "\n\t</Entry>";
				
			}
		xml += "</Webcams>";
		}
		
		if(screenPeekNames.hasMoreElements()) {
			xml += "<ScreenPeeks>";
			while(screenPeekNames.hasMoreElements()) {
				String computerName = screenPeekNames.nextElement();
				String hostName = screenPeeks.get(computerName);
				xml += "\n\t<Entry>\n\t\t<ComputerName>"+escapeXml(computerName)+"</ComputerName>";
				xml += "\n\t\t<HostName>"+escapeXml(hostName)+"</HostName>" + "\n\t</Entry>";
			}	
		xml+= "</ScreenPeeks>";
		}
		else
			logger.debug("has no screenpeeks");
		xml += "</File>";
		// Opening the writer truncates the file, so a failure while writing can leave it empty or
		// partial; such an error is logged, not rethrown.
		try (FileWriter output = new FileWriter(filename)) {
		output.write(xml);
		output.flush();
		output.close();
		}
		} catch (Exception e) {
			logger.error("Error writing locations to file", e);
		}
	}

	/**
	 * Overwrites Page.html with the page from the latest request only.
	 */
	private void WriteHTMLPage(String html) {
		String htmlLog = progFolder + "Page.html";
		try {
			FileWriter out = new FileWriter(htmlLog);
			out.write(html);
			out.flush();
			out.close();
		} catch (Exception e) {
			logger.error("Error saving HTML: ", e);
		}
	}
	
	/**
	 * Recomputes the same folder paths as the field initializers, then reads SavePath from inside
	 * the Config element of Config.xml. On any failure it prints the stack trace and returns the
	 * field's current value, which is null at startup.
	 */
	private String getSavePath() {
		separator = System.getProperty("file.separator");
		progFolder = System.getProperty("catalina.home") +separator +"webapps"+ separator + "PelsaTec" +separator;
        configFile = progFolder + "Config.xml";
        try{
            FileReader input = new FileReader(configFile);
            BufferedReader reader = new BufferedReader(input);
            String contents = "";
            String line = "";
            logger.debug("Reading portal configuration details");
            while(((line = reader.readLine()) != null)) {
                contents += line;
            }
            reader.close();
            // The SavePath lookup runs on the Config text only, so a SavePath outside Config is
            // ignored.
            String config = getTagText(contents, "Config");
            try {
                // If Config was not found, config is null and this call throws. That is caught,
                // logged and rethrown, and ends in the outer handler.
                savePath = getTagText(config, "SavePath");
                logger.debug(savePath + " settings");
            } catch(Exception e) {
                logger.error("Error in config file");
                throw new Exception(e);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return savePath;
    }

	public static String getTagText(String xml, String tag) {
        return getTagText(xml, tag, 0);
    }

	/**
	 * Returns the text between the first exact <tag> at or after start and the next </tag>, or
	 * null if either tag is missing. For <Config><SavePath>/img/</SavePath></Config> and tag
	 * SavePath, the result is /img/.
	 */
	private static String getTagText(String xml, String tag, int start) {
        int lpos = xml.indexOf("<" + tag + ">", start);
        if (lpos >= 0) {
            // Moves lpos past the opening tag, so the result excludes it; for SavePath this adds
            // 10, the length of <SavePath>.
            lpos += ("<" + tag + ">").length();
            int rpos = xml.indexOf("</" + tag + ">", lpos);
            // Once the opening tag has been found, rpos is at least lpos, which is positive, so
            // this test only rejects a missing closing tag.
            if (rpos > 0) {
                return xml.substring(lpos, rpos);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


}
