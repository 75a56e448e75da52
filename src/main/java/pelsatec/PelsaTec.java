package pelsatec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import melrelix.ListOption;
import melrelix.hiddens.IppHidden;
import melrelix.screens.IppList;
import melrelix.screens.ListType;
import renratia.RenraTia;

/**
 * Main part of the PelsaTec application.
 * View webcam images and screen peeks on a mobile device.
 * 
 * External configuration references
 * location.xml: contains webcam URLs and screen peek host names
 * configFile: contains proxy address and port
 */
public class PelsaTec extends HttpServlet{

	private static final long serialVersionUID = 5174700966957941764L;
	
	/**
	 * Hashtable is used because servlet requests run on many threads at once and these maps are
	 * shared.
	 */
	private Hashtable<String, String> webcams = new Hashtable<String, String>(); //Holds name and URL for each webcam
	private Hashtable<String, String> screenPeeks = new Hashtable<String, String>(); //Holds name and hostname for each screenPeek
	private Hashtable<String, Phone> Phones = new Hashtable<String, Phone>(); //Holds phone number and phone object
	
	private Settings settings;

	private Logger logger = Logger.getLogger("PelsaTec");
	
	@Override
	public void init(ServletConfig config) throws ServletException {

	}

	/**
	 * Respond to request from phone.
	 * Will be called for each request. On first time requests this method will create a new phone in the hashtable.
	 * Otherwise, all requests will be sent to the phone object. 
	 * Normal response is to respond with XML page content which generated from the relevant phone.
	 * URLs with query strings of "IMAGE" and "PEEK" will be treated as request to return a resized image.
	 * 
	 * @param request HTTP Request from phone.
	 * @param response HTTP Response from server.
	 * @throws IOException Error reading or writing from stream
	 * @throws ServletException Error in servlet
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				
		// The first request fixes the server address and port for all later requests. The
		// logger is the named one from the start, so a failed construction is logged too.
		if (settings == null) {
			try {
					settings = new Settings(request);
					logger = Logger.getLogger(settings.getLogName());
					logger.debug("=========PelsaTec v" + settings.getVersion() + "=========");
			}
			catch (Exception e) {
				logger.error("Error creating settings: " + e.toString());
			}
		}
		
		String imagevalue = request.getParameter("IMAGE"); //Get query string value for IMAGE if it exists. 
		String peekvalue = request.getParameter("PEEK"); //Get query string value for PEEK if it exists. 
		String phoneIP = request.getParameter("ipaddress");
		String ext = request.getParameter("phonenumber"); //Phone's extension

		boolean invalid = false;
		
		if ( (imagevalue == null) && (peekvalue == null)) { //Treat as XHTML page request
			
			Phone p = null;
			
			//Only sent on first time request
			if ( (phoneIP != null) && (ext != null)) {
				logger.debug("Received first time request");
				
				if (Phones.containsKey(ext)) { //Remove if required
					Phones.remove(ext);
				}
				p = new Phone(); //Create a new phone object and add to hashtable
				Phones.put(ext, p);
			}
			else if (ext != null) {
				logger.debug("Received normal request");
				p = Phones.get(ext);
			}
			else if ( (phoneIP == null) && (ext == null)) { //Invalid parameters
				logger.debug("Received invalid request");
				invalid = true;
			}
			
			String xml = "";
			if (p != null) {
				logger.debug("Generating xml for phone");
				xml = p.generateXML(request);
			}
			else if (!invalid){
				logger.debug("Server shutdown while application running");
				xml = RestartPage(); //Server was shutdown while midlet running
			}
			else {
				logger.debug("Incorrect parameters received");
				xml = InvalidAccess(); //Neither IPADDRESS or PHONENUMBER query strings have been received
			}
			
			// The page is also written to Page.xml each time, so concurrent requests overwrite one
			// another's copy.
			WriteXMLPage(xml);
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.println(xml);
			out.flush();
			out.close();
		}
		else { //Treat as image request	
			if (imagevalue != null) {
				logger.debug("Request for image: " + imagevalue); 
				// The names are reloaded on every image request so edits to location.xml apply
				// without a restart; entries are added but never removed.
				LoadNames(); //Populate hashtables with name mappings
				String url = webcams.get(imagevalue); //Get URL of webcam
				byte[] bytes = ImageUtils.GetResizedImage(url); //Get resized webcam image
				try {
					if (bytes != null) {
						response.setContentType("image/png"); //Set header information
						response.setContentLength(bytes.length);
						DataOutputStream ds = new DataOutputStream(response.getOutputStream());
						ds.write(bytes); //Write to stream
						ds.flush();
						// A short pause before closing lets the phone finish reading the image.
						Thread.sleep(200);
						ds.close();
					}
					else {
												
						logger.debug("Error getting image");
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); //Generate 500 error
					}
				}
				catch (Exception e) {
					logger.debug("Error writing image to stream: ", e);
				}

			}
			else if (peekvalue != null)
			{
				logger.debug("Request for image: " + peekvalue); 
				LoadNames(); //Populate hashtables with name mappings
				String hostName = screenPeeks.get(peekvalue); //Get host name of computer
				byte[] bytes = ImageUtils.GetResizedImagePeek(hostName); //Get resized screen peek image
				try {
					if (bytes != null) {
						response.setContentType("image/png"); //Set header information
						response.setContentLength(bytes.length);
						DataOutputStream ds = new DataOutputStream(response.getOutputStream());
						ds.write(bytes); //Write to stream
						ds.flush();
						Thread.sleep(200);
						ds.close();
					}
					else {											
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); //Generate 500 error
					}
				}
				catch (Exception e) {
					logger.debug("Error writing image to stream: ", e);
				}
			}
		}
	}
	
	/**
	 * Load webcam URLs and screen peek host names into hashtables from location.xml. 
	 */
	private void LoadNames() {
		
		try (FileReader input = new FileReader(settings.getLocFile());
				BufferedReader reader = new BufferedReader(input)) {
			String contents = "";
			String line = "";
			
			// readLine returns null at the end, and that null is appended once as the text "null"
			// after the last line; the tag searches ignore it.
			while (line != null) {
				line = reader.readLine();
				contents += line;
			}
			
			int lpos = 0, rpos = 0;
			
			if (contents.indexOf("<Webcams>") != -1) {
				String webcamString = XML.getTagText(contents, "Webcams");
				if (webcamString.indexOf("<Entry>") != -1) {
					while ((lpos = webcamString.indexOf("<Entry>", rpos)) != -1) {
						// 7 is the length of "<Entry>", not "</Entry>", so rpos stops one
						// character short of the end of the closing tag. The next search still
						// moves past it.
						rpos = webcamString.indexOf("</Entry>", lpos) + 7;
						String entry = webcamString.substring(lpos, rpos);
						
						String name = RenraTia.unescapeXml(XML.getTagText(entry, "Name"));
						String url = RenraTia.unescapeXml(XML.getTagText(entry, "URL"));
												
						webcams.put(name, url);
					}
				}
			}
			
			lpos = 0;
			rpos = 0;
			
			if (contents.indexOf("<ScreenPeeks>") != -1) {
				String screenPeekString = XML.getTagText(contents, "ScreenPeeks");
				if (screenPeekString.indexOf("<Entry>") != -1) {
					while ((lpos = screenPeekString.indexOf("<Entry>", rpos)) != -1) {
							rpos = screenPeekString.indexOf("</Entry>", lpos) + 7;
							String entry = screenPeekString.substring(lpos, rpos);
							
							String name = RenraTia.unescapeXml(XML.getTagText(entry, "ComputerName"));
							String hostName = RenraTia.unescapeXml(XML.getTagText(entry, "HostName"));
													
							screenPeeks.put(name, hostName);
					}
				}
			}
						
			reader.close();
			input.close();
		}

		catch(Exception e){ //Error loading from file
			logger.debug("Error loading from file", e);
		}
	}
	
	/**
	 * IPP list which gives option to restart the application
	 * @return XML string representing the IPP list
	 */
	private String RestartPage() {
		IppList list = new IppList(ListType.IMPLICIT, "Server Error", settings.getServletUrl());
		list.addHidden(IppHidden.PhoneNumberHidden("phonenumber"));
		list.addHidden(IppHidden.IPAddressHidden("ipaddress"));
		// Selecting the option reloads the servlet URL with the hidden number and IP address,
		// which counts as a first-time request.
		list.addOption(ListOption.Option("KEY", "VALUE", "Press here to restart application"));
		
		return(list.getXML());
	}
	
	/**
	 * Access Denied message to display if incorrect parameters sent to servlet.
	 * @return XML representing the access denied message
	 */
	private String InvalidAccess() {
		return("<html><title>Invalid Access</title><body><h1>Access Denied!</h1></body></html>");
	}
	
	

	/**
	 * Write the contents of the xml String to a file
	 * @param xml XML string to write
	 */
	private void WriteXMLPage(String xml) {
		
		try {
			
			BufferedWriter writer = new BufferedWriter(
							new FileWriter(settings.getXmlFile()));
			
			writer.write(xml);
			writer.flush();
			writer.close();
		}
		catch (Exception e) {
			logger.error("Error writing XML file: ", e);
		}
	}
	
}
