package pelsatec;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class Settings {
	private static Settings theInstance = null;  //Singleton
	
	//Server settings and paths
	private String servletUrl = null;
	private String servletImageUrl = null;
	private String serverIP = null;
	private String serverPort = null;
	private String separator = null;
	private String progFolder = null;
	private String locFile = null;
	private String logFile = null;
	private String configFile = null;
	private String xmlFile = null;
	private boolean useProxy = false;
	private String proxyAddress = null;
	private String proxyPort = null;
	private String savePath = "";
	
	private String version = null;
	
	//Reference to Logger
	private Logger logger = null;
	private String logName = null;

	public String getLocFile() {
		return locFile;
	}

	public String getLogName() {
		return logName;
	}

	public String getProgFolder() {
		return progFolder;
	}

	public String getSeparator() {
		return separator;
	}

	public String getServletImageUrl() {
		return servletImageUrl;
	}

	public String getServletUrl() {
		return servletUrl;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getXmlFile() {
		return xmlFile;
	}

	public String getSavePath() {
		return savePath;
	}

	/**
	 * Get server settings
	 * @param request HTTP request the server receives.
	 */
	public Settings(HttpServletRequest request) throws Exception {
				
		try {
			serverIP = InetAddress.getLocalHost().getHostAddress();
			serverPort = String.valueOf(request.getServerPort());
		}
		catch(UnknownHostException e) {
			throw new Exception("Invalid request provided");
		}
		loadSettings();
		
		//Set proxy
		if (useProxy) {
			// The proxy goes into JVM-wide system properties, so it affects every URL connection
			// in this process, including webcam fetches and pushes.
			System.getProperties().put("proxySet", "true"); 
			System.getProperties().put("proxyHost", proxyAddress); 
			System.getProperties().put("proxyPort", proxyPort); 
			logger.debug("Applied Proxy - " + proxyAddress + ":" + proxyPort);
		}
		
		// The instance is published only after loading finishes; getInstance throws until this
		// constructor has run once.
		theInstance = this;
	}
	
	/**
	 * Load settings from file
	 */
	private void loadSettings() {
		separator = System.getProperty("file.separator");		
		// Relies on the catalina.home property; if it is unset, the path starts with "null".
		progFolder = System.getProperty("catalina.home") + separator + "webapps" + separator + "PelsaTec" + separator; //Path of application folder
		locFile = progFolder + "location.xml"; //Path of location.xml	
		configFile = progFolder + "Config.xml"; //Path of configuration file
		xmlFile = progFolder + "Page.xml";
		
		servletUrl = "http://" + serverIP + ":" + serverPort + "/PelsaTec/PelsaTec";
		servletImageUrl = "http://" + serverIP + ":" + serverPort + "/PelsaTec/";
		version = "2.2.1"; //Version number of the application
		logFile = progFolder + "PelsaTec.log";
		logName = "PelsaTec";
		logger = Logger.getLogger(logName); //Get the named logger
		PatternLayout logLayout = new PatternLayout("[%p][%d{dd/MM/yyyy HH:mm:ss}][%C{1}] %m%n");
		
		try {
			// Appenders are added to the named logger each time settings are loaded, so a second
			// instance would log every line twice.
			logger.addAppender(new FileAppender(logLayout, logFile)); //Configure log file
			logger.addAppender(new ConsoleAppender(logLayout));
			
			FileReader input = new FileReader(configFile); //Open configuration file
			BufferedReader reader = new BufferedReader(input);
			String contents = "";
			String line = "";
			
			//Get configuration
			logger.debug("Reading configuration details"); 
			// Lines are joined with no separator, so a tag split across lines still matches but
			// words on adjacent lines run together.
			while ( (line = reader.readLine()) != null) 
				contents += line; 
			reader.close();
			String config = getTagText(contents, "Config"); 
			
			//Set configuration options
			try {
				useProxy = Boolean.parseBoolean(getTagText(config, "UseProxy"));
				// SavePath, the folder of the peek screenshots, is read whatever UseProxy says.
				savePath = getTagText(config, "SavePath");
				logger.debug(savePath + "settings");
				if (useProxy) {
					proxyAddress = getTagText(config, "ProxyAddress");
					proxyPort = getTagText(config, "ProxyPort");
				}
			}
			catch (Exception e) {
				logger.error("Error in config file");
				// This rethrow is caught by the outer handler, so a bad config file leaves
				// defaults in place rather than failing construction.
				throw new Exception(e);
			}
		}
		catch(Exception e){ 
			e.printStackTrace();
		}		
	}
	
	/**
	 * Get singleton instance
	 * @return Instance of settings
	 */
	public static Settings getInstance() throws Exception {
		if (theInstance == null) {
			throw new Exception("Instance of settings not defined");
		}
		else {
			return(theInstance);
		}
	}
	
	/**
	 * Get text within xml tag. Default start value = 0;
	 * @param xml XML string
	 * @param tag Element tag which surrounds the text to be obtained
	 * @return Text between the closing and opening of the specified tag	 
	 */
	public static String getTagText(String xml, String tag) {
		return(getTagText(xml, tag, 0));
	}
	
	/** 
	 * Get text within xml tag starting from given position
	 * @param xml XML string
	 * @param tag Element tag which surrounds the text to be obtained
	 * @param start Starting position
	 * @return Text between the closing and opening of the specified tag
	 */
	private static String getTagText(String xml, String tag, int start) {

		// Plain text search: matches only the exact tag with no attributes, returns the first
		// occurrence, and nested same-name tags are not handled.
		int lpos = xml.indexOf("<" + tag + ">", start);
		
		if (lpos >= 0) 
			lpos += ("<" + tag + ">").length();
		else {
			return(null);
		}
		
		int rpos = xml.indexOf("</" + tag + ">", lpos);
		
		// rpos cannot be 0 here since it is searched from after the opening tag, so > 0 behaves
		// like >= 0.
		if (rpos > 0) {
			return(xml.substring(lpos, rpos));
		}
		else
			return(null);
	}	
	
}
