/*
 * Builds the XML screens a phone module shows, one screen per HTTP request, and keeps one user's
 * navigation state in fields between requests. generateXML reads the "Selection" parameter and
 * hands off to one screen builder, after updating the current view, peek or slideshow, the
 * add/delete mode and the flagged views. The first request must carry ipaddress and phonenumber:
 * it shows the splash screen and stores the phone number, which later names this user's slideshow
 * file. Webcam and screen peek names are reloaded from the configuration file whenever a list
 * needs them. Slideshows are read from the per-phone file when the slideshow list opens and
 * written back after each change.
 */
package pelsatec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import melrelix.IppImage;
import melrelix.ListOption;
import melrelix.commands.CommandDisplayOnType;
import melrelix.commands.CommandType;
import melrelix.commands.IppCommand;
import melrelix.hiddens.HiddenType;
import melrelix.hiddens.IppHidden;
import melrelix.items.ImageLayoutType;
import melrelix.items.IppImageItem;
import melrelix.items.IppStringItem;
import melrelix.items.IppTextField;
import melrelix.items.TextConstraintType;
import melrelix.items.TextDefaultType;
import melrelix.screens.IppForm;
import melrelix.screens.IppList;
import melrelix.screens.ListType;
import melrelix.screens.ProportionType;
import renratia.RenraTia;

/**
 * Holds all state for one phone session; generateXML is the only public entry, and the private
 * builders return finished XML strings.
 */
public class Phone {

	/**
	 * thisMachine and port are only tested as a first-call marker: while either is unset,
	 * generateXML fills them from the request and reloads url and imgUrl from the settings.
	 */
	private String thisMachine = null;
	private int port = -1;
	/**
	 * Servlet address that every screen posts back to, and the base for the IMAGE and PEEK live
	 * image requests.
	 */
	private String url = "";
	/**
	 * Prefix joined to icon file names such as "webcam.PNG".
	 */
	private String imgUrl = "";
	
	/**
	 * Hashtable containing the names and urls to retrieve webcam images.
	 */
	private Hashtable<String, String> webcams = new Hashtable<String, String>();
	/**
	 * Maps computer name to host name; ReadLocations rebuilds it on each call.
	 */
	private Hashtable<String, String> screenPeeks = new Hashtable<String, String>();
	/**
	 * Path of the configuration file listing the webcams and screen peeks.
	 */
	private String locFile = null;
	
	/**
	 * Arraylist of the names of the webcams.
	 */
	private ArrayList<String> webcamNames = new ArrayList<String>();
	/**
	 * Sorted screen peek names that SelectPeek lists.
	 */
	private ArrayList<String> screenPeekNames = new ArrayList<String>();
	
	/**
	 * Seconds passed to every Refresh command; SAVESETTINGS accepts only 5 to 60 inclusive.
	 */
	private int refreshRate = 10;
	
	/**
	 * Slideshow name mapped to its view names. ReadSlideshows merges the file into it, OKADD,
	 * OKDELETE and DELETESLIDESHOW change it, and WriteToFile saves the whole table.
	 */
	private Hashtable<String, ArrayList<String>> slideshows = new Hashtable<String, ArrayList<String>>();
	/**
	 * Views flagged on the current add or delete screen; FLAGVIEW toggles entries, and the create,
	 * delete-entry, OK and cancel branches replace it with an empty list.
	 */
	private ArrayList<String> selectedViews = new ArrayList<String>();
	
	/**
	 * addMode, delMode and editShow tell FLAGVIEW which screen to redraw, and for which show.
	 */
	private boolean addMode = false;
	private boolean delMode = false;
	private String editShow = "";
	
	/**
	 * Set from the splash request; it is appended to every REFRESH selection and forms part of the
	 * slideshow file name.
	 */
	private String phonenumber = "";
	/**
	 * Only one of Selectview, Selectpeek and Slideshowname is meant to be active; REFRESH checks
	 * them in that order.
	 */
	private String Selectview = null;
	private String Selectpeek = null;
	private String Slideshowname = null;
	private String programDir = null;
	/**
	 * Time stamp format shown on live image screens, e.g. "14:05:09".
	 */
	private SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * True after the first-visit splash, which then shows Start; ABOUT sets it false so the splash
	 * shows OK.
	 */
	private boolean firstSplash = false;
	/**
	 * Cache flag passed with icon images; live camera and peek images always pass false.
	 */
	private boolean cacheImages = true;
	/**
	 * Position in currentSlideshow of the slide being shown; REFRESH advances it and VIEWSLIDESHOW
	 * resets it to 0.
	 */
	private int slideshowIndex = 0;
	private ArrayList<String> currentSlideshow = new ArrayList<String>();
	private Settings settings = null;
	private Logger logger = null;
	
	/**
	 * Constructor.
	 */
	public Phone () {
		try {
			settings = Settings.getInstance();
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Both paths are read once here; ReadLocations uses locFile, and slideshowFile uses
		// programDir on every call.
		this.locFile = this.settings.getLocFile();
		this.programDir = this.settings.getProgFolder();
		this.logger = Logger.getLogger("PelsaTec");
	}
	
	/**
	 * This function generates the XML screen for the current phone request.
	 * 
	 * @param req HttpServletRequest object for current request.
	 * 
	 * @return String containing XML of generated module.
	 */
	public String generateXML(HttpServletRequest req) {
		// Stays empty when the request has neither the splash parameters nor a Selection, or when
		// Selection matches no branch below.
		String returnString = "";
		
		// set the domain name, path, and port
		if (this.thisMachine == null || this.port == -1) {
			// These two values only mark the fields as set, so the settings URLs are reloaded just
			// once per instance.
			this.thisMachine = req.getLocalAddr();
			this.port = req.getLocalPort();
			this.url = this.settings.getServletUrl();
			this.imgUrl = this.settings.getServletImageUrl();
		}						
		
		this.logger.debug("==============NEW REQUEST==============");
		
		try {
			// Every parameter is logged at debug level; a failure while logging is recorded and
			// the request goes on.
			Enumeration<String> params = req.getParameterNames();
			while (params.hasMoreElements()){
				String name = params.nextElement();
				String value = req.getParameter(name);
				this.logger.debug("Name: " + name + ", Value: " + value);
			}
		}catch(Exception e) {
			this.logger.error("Error", e);
		}
		
		String tmpIp = req.getParameter("ipaddress");
		String tmpPhonenumber = req.getParameter("phonenumber");
		String selection = req.getParameter("Selection");
	

		
		//	Check to see if this is the first visit to generate the splash screen
		if(tmpIp != null && tmpPhonenumber != null) {
			// Both ipaddress and phonenumber must be present; this branch wins even if Selection
			// is also sent.
			this.phonenumber = tmpPhonenumber;
			this.firstSplash = true;
			returnString = this.Splash();
		}
		//	Process normal pushes
		else if (selection != null) {
			// any selection other than a refresh stops the current view, peek or slideshow
			if(!selection.startsWith("REFRESH")) {
				this.Selectview = null;
				this.Selectpeek = null;
				this.Slideshowname = null;
			}
			
			// Selections are either exact words or a prefix, one separator character and a name.
			// Each substring offset is the prefix length plus one, so "DISPLAYVIEW*Lobby" with
			// substring(12) gives "Lobby", because "DISPLAYVIEW" has 11 characters.
			if(selection.equals("MAIN")) {
				// leave any add/delete mode
				this.addMode = false;
				this.delMode = false;
				this.editShow = "";
				
				returnString = this.MainMenu();
			}
			else if(selection.equals("SELECTVIEW")) {
				returnString = this.SelectView();
			}
			else if(selection.equals("SELECTPEEK")) {
				returnString = this.SelectPeek();
			}
			else if(selection.startsWith("REFRESH")) {
				// The fields cleared above survive a refresh, so the same image screen is rebuilt
				// with a fresh time stamp.
				this.logger.debug("Push received");
				
				if(this.Selectview != null) {
					returnString = this.DisplayView(this.Selectview);
				}
				else if(this.Selectpeek != null) {
					returnString = this.DisplayPeek(this.Selectpeek);
				}
				else {
					// The index advances before the slide is rendered, so the first refresh after
					// VIEWSLIDESHOW shows the second view rather than the first one again.
					this.slideshowIndex++;
					// Wraps to the first slide: with 3 views, index 2 becomes 3, which equals the
					// size and is reset to 0.
					if(this.slideshowIndex == this.currentSlideshow.size()) {
						this.slideshowIndex = 0;
					}
					returnString = this.ViewSlideshow();
				}
			}
			else if(selection.startsWith("DISPLAYVIEW")) {
				// The name is stored so that later REFRESH requests redraw this same view.
				String name = selection.substring(12);
				this.Selectview = name;
				returnString = this.DisplayView(name);
			}
			else if(selection.startsWith("DISPLAYPEEK")) {
				String name = selection.substring(12);
				this.Selectpeek = name;
				returnString = this.DisplayPeek(name);
			}
			// slideshow commands
			else if(selection.equals("SLIDESHOWS")) {
				// leave any add/delete mode
				this.addMode = false;
				this.delMode = false;
				this.editShow = "";
				
				// Loads this phone's slideshow file into the table before listing, so saved shows
				// appear.
				this.ReadSlideshows();
				returnString = this.Slideshows();
			}
			else if(selection.startsWith("SLIDESHOWOPTIONS")) {
				// leave any add/delete mode
				this.addMode = false;
				this.delMode = false;
				this.editShow = "";
				
				String name = selection.substring(17);
				returnString = this.SlideshowOptions(name);
			}
			else if(selection.equals("CREATESLIDESHOW")) {
				returnString = this.CreateSlideshow();
			}
			else if(selection.equals("CREATENAME")) {
				// Read from the form field named NAME on the CreateSlideshow screen.
				String name = req.getParameter("NAME");
				
				// make sure name is unique
				boolean exists = false;
				Enumeration<String> names = this.slideshows.keys();
				while (names.hasMoreElements()){
					String checkName = names.nextElement();
					if(name.equals(checkName)) {
						exists = true;
					}
				}
				
				// A duplicate name leads to an error screen whose option and Back both return to
				// the name entry form.
				if(exists) {
					returnString = this.GenericError("Name already exists", "CREATESLIDESHOW");	
				}
				else {
					this.selectedViews = new ArrayList<String>();
					
					// start with no views selected
					this.addMode = true;
					this.editShow = name;
					// The new show is not put into slideshows until OKADD, so CANCELADD finds no
					// entry and returns to the slideshow list.
					returnString = this.AddViewsToShow(name);
				}
			}
			else if(selection.startsWith("ADDVIEWS")) {
				// selectedViews is kept here, so views flagged earlier in the session still show
				// as flagged.
				String showName = selection.substring(9);
				this.addMode = true;
				this.editShow = showName;
				returnString = this.AddViewsToShow(showName);
			}
			else if(selection.startsWith("FLAGVIEW")) {
				// Toggles membership, e.g. flagging "Gate" twice leaves it unselected; with
				// neither mode set, no screen is built and an empty string is returned.
				String locName = selection.substring(9);
				if(this.selectedViews.contains(locName)) {
					this.selectedViews.remove(locName);
				}
				else {
					this.selectedViews.add(locName);
				}
				
				// return the appropriate flag view
				if(this.addMode) {
					returnString = this.AddViewsToShow(this.editShow);
				}
				else if(this.delMode) {
					returnString = this.DeleteViewsFromShow(this.editShow);
				}
			}
			else if(selection.startsWith("CONFIRMADD")) {
				String showName = selection.substring(11);
				returnString = this.ConfirmAdd(showName);
			}
			else if(selection.startsWith("OKADD")) {
				// Selected views are added to the show's existing list, or to a new one for a name
				// from CREATENAME, and the list is sorted; e.g. [Dock, Yard] plus [Gate] gives
				// [Dock, Gate, Yard].
				String showName = selection.substring(6);
				
				// get current views from the slideshows hashtable
				ArrayList<String> current = new ArrayList<String>();
				if(this.slideshows.get(showName) != null) {
					current = this.slideshows.remove(showName);
				}
					
				current.addAll(this.selectedViews);
				
				// sort the arraylist and add back to hash
				Collections.sort(current);
				this.slideshows.put(showName, current);
				
				this.selectedViews = new ArrayList<String>();
				this.addMode = false;
				this.editShow = "";
				
				// The whole table is saved after the edit state has been cleared; the options
				// screen for the show follows.
				this.WriteToFile();
				returnString = this.SlideshowOptions(showName);
			}
			else if(selection.startsWith("CANCELADD")) {
				String showName = selection.substring(10);
				
				this.selectedViews = new ArrayList<String>();
				this.addMode = false;
				this.editShow = "";
				
				// An existing entry means views were being added to a saved show; otherwise the
				// name came from CREATENAME and was never stored.
				if(this.slideshows.get(showName) != null) {						
					returnString = this.SlideshowOptions(showName);
				}
				else {
					returnString = this.Slideshows();
				}
			}
			else if(selection.startsWith("DELETEVIEWS")) {
				// Unlike ADDVIEWS, starting a delete empties the flagged views.
				String showName = selection.substring(12);
				this.delMode = true;
				this.editShow = showName;
				this.selectedViews = new ArrayList<String>();
				returnString = this.DeleteViewsFromShow(showName);
			}	
			else if(selection.startsWith("CONFIRMDELETE")) {
				String showName = selection.substring(14);
				returnString = this.ConfirmDelete(showName);
			}
			else if(selection.startsWith("OKDELETE")) {
				// The show's list is taken out of the table, the flagged views are removed from
				// it, and the list is put back under the same name.
				String showName = selection.substring(9);
				
				// get current views from the slideshows hashtable
				ArrayList<String> current = this.slideshows.remove(showName);
				
				// remove each selected item
				for(int i = 0; i < this.selectedViews.size(); i++) {
					// ArrayList.remove(Object) drops the first equal element, e.g. removing "Gate"
					// from [Dock, Gate, Yard] leaves [Dock, Yard].
					current.remove(this.selectedViews.get(i));
				}
				
				// add the arraylist back to the hash
				this.slideshows.put(showName, current);
				
				// Leaves delete mode before saving, so a later FLAGVIEW redraws neither screen.
				this.delMode = false;
				this.editShow = "";
				this.selectedViews = new ArrayList<String>();
				this.WriteToFile();
				returnString = this.SlideshowOptions(showName);
			}
			else if(selection.startsWith("CANCELDELETE")) {
				String showName = selection.substring(13);
					
				this.delMode = false;
				this.editShow = "";
				this.selectedViews = new ArrayList<String>();
				
				returnString = this.SlideshowOptions(showName);
			}
			else if(selection.startsWith("DELETESLIDESHOW")) {
				// The show is removed and the file rewritten as soon as this selection arrives;
				// the next screen only reports the deletion.
				String showName = selection.substring(16);
				
				this.slideshows.remove(showName);
				this.WriteToFile();
				
				returnString = this.ConfirmDeleteSlideshow(showName);
			}
			else if(selection.startsWith("CANCELSLIDESHOWDELETE")) {
				// Only returns to the show's options screen; no state changes here.
				String showName = selection.substring(22);
				
				returnString = this.SlideshowOptions(showName);
			}
			else if(selection.startsWith("VIEWSLIDESHOW")) {
				String showName = selection.substring(14);
				// Stored so the slide screen can name the show and link Stop back to its options.
				this.Slideshowname = showName;
				
				// use the list of views for the show as the current slideshow
				this.currentSlideshow = this.slideshows.get(showName);
				// Starts at the first view; each REFRESH then moves forward before drawing.
				this.slideshowIndex = 0;
				
				returnString = this.ViewSlideshow();
			}
			else if(selection.equals("SETTINGS")) {
				returnString = this.Settings();
			}
			else if(selection.equals("SAVESETTINGS")) {
				// Reads the value from the REFRESH text field on the Settings form.
				String val = req.getParameter("REFRESH");
				
				try {
					// A missing or non-numeric value throws and is caught below; e.g. "4" or "61"
					// is rejected, and "30" is saved and confirmed.
					int rate = Integer.parseInt(val);
					if(rate < 5 || rate > 60) {
						returnString = this.GenericError("Invalid refresh rate", "SETTINGS");
					}
					else {
						this.refreshRate = rate;
						returnString = this.ConfirmRateChange();
					}
				}catch(Exception e) {
					returnString = this.GenericError("Invalid refresh rate", "SETTINGS");
					e.printStackTrace();
				}
			}
			else if(selection.equals("ABOUT")) {
				// Shows the splash again with an OK command that leads to the main menu.
				this.firstSplash = false;
				returnString = this.Splash();
			}
		}
		
		return returnString;
	}
	
	/**
	 * This function generates the splash screen for the module plugin.
	 * 
	 * @return String containing XML of form module.
	 */
	private String Splash() {	
		// The same splash serves the first visit and ABOUT; only the command differs.
		IppForm form = new IppForm("", this.url);
		form.addItem(new IppStringItem("Version " + this.settings.getVersion(), "Displays Webcam and"));
		form.addItem(new IppStringItem("", "ScreenPeek Images"));
		form.addItem(new IppImageItem(new IppImage(this.imgUrl + "webcam_logo.PNG", this.cacheImages)));					
		form.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
		
		if(!this.firstSplash){
			form.addCommand(new IppCommand(CommandType.UPDATE, "OK", "Selection", "MAIN"));
		}
		else {
			// The Start command carries 20 in the argument slot where image screens pass
			// refreshRate.
			form.addCommand(new IppCommand(CommandType.UPDATE, "Start", 0, 20, "Selection", "MAIN", CommandDisplayOnType.OPTIONS, false));
		}
		
		return form.getXML();
	}
	
	
	/**
	 * This function generates the main menu screen for the module plugin.
	 * 
	 * @return String containing XML of main menu list module.
	 */
	private String MainMenu(){
		// Each option posts its Selection value back, and generateXML matches that value to a
		// branch.
		IppList list = new IppList(ListType.IMPLICIT, "Main Menu", url);
		list.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
							
		list.addOption(new ListOption(0, false, "Selection", "SELECTVIEW", "Select WebcamView", new IppImage(this.imgUrl + "webcam.PNG", this.cacheImages), null));
		list.addOption(new ListOption(0, false, "Selection", "SELECTPEEK", "Select ScreenPeek", new IppImage(this.imgUrl + "peek.png", this.cacheImages), null));
		list.addOption(new ListOption(0, false, "Selection", "SLIDESHOWS", "Slide Show", new IppImage(this.imgUrl + "webcam_slideshow.PNG", this.cacheImages), null));
		list.addOption(new ListOption(0, false, "Selection", "SETTINGS", "Settings", new IppImage(this.imgUrl + "webcam_settings.PNG", this.cacheImages), null));
		
		list.addCommand(new IppCommand(CommandType.UPDATE, "About", "Selection", "ABOUT"));
		
		return list.getXML();
	}
	
	
	/**
	 * This function generates the Select view screen for the module plugin.
	 * 
	 * @return String containing XML of Select View list module.
	 */
	private String SelectView(){		
		// Lists webcams by their sorted names; each option value is "DISPLAYVIEW*" plus the name.
		IppList list = new IppList(ListType.IMPLICIT, "Select View", url);
		list.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
		
		// read the webcam configurations from file
		this.ReadLocations();
		
		if(this.webcamNames.size() > 0) {
			for(int i = 0; i < this.webcamNames.size(); i++){
				String name = this.webcamNames.get(i);
				list.addOption(new ListOption(0, false, "Selection", "DISPLAYVIEW*" + name, name, new IppImage(this.imgUrl + "webcam.PNG", this.cacheImages), null));
			}
		}
		else {
			// With no webcams the list holds a single option that returns to the main menu.
			list.addOption(new ListOption(0, false, "Selection", "MAIN", "No webcam views configured", new IppImage(this.imgUrl + "error.PNG", this.cacheImages), null));
		}
		
	    list.addCommand(new IppCommand(CommandType.UPDATE, "Back", "Selection", "MAIN"));
		
	    return list.getXML();
	}
	
	/**
	 * This function generates the view screen for the module plugin.
	 * 
	 * @param name String containing name of location to view.
	 * 
	 * @return String containing XML of display view form module.
	 */
	private String DisplayView(String name){		
		// Shows one live webcam image fetched from this servlet, plus Stop and a timed Refresh
		// command.
		IppForm form = new IppForm("", url);
		form.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));			
		form.setProportion(ProportionType.p0_100);
		
		// The time is taken once, so the image caption and the Stop label show the same moment.
		Calendar now = Calendar.getInstance();
			
		try {
			// The name is URL-encoded so spaces and symbols survive as the IMAGE query value;
			// caching is off so each refresh fetches a new image.
			form.addItem(new IppImageItem(new IppImage(url + "?IMAGE=" + URLEncoder.encode(name, "UTF-8"), false), (df.format(now.getTime())), name, ImageLayoutType.DEFAULT));
		} catch (UnsupportedEncodingException e) {
			this.logger.error("Encoding error: ", e);
		}
		
		form.addCommand(new IppCommand(CommandType.SELECT, "Stop Viewing " + name + " (" + df.format(now.getTime()) + ")", "Selection", "SELECTVIEW"));
		// Carries "REFRESH*" and the phone number, which generateXML handles by redrawing
		// Selectview.
		form.addCommand(new IppCommand(CommandType.UPDATE, "Refresh", 0, this.refreshRate, "Selection", "REFRESH*"+this.phonenumber, CommandDisplayOnType.OPTIONS, false));
		
		return form.getXML();
	}
	
	
	/**
	 * This function generates the Select Peek screen for the module plugin.
	 * 
	 * @return String containing XML of Select Peek list module.
	 */
	private String SelectPeek(){		
		// Works like SelectView but over screen peeks, with "DISPLAYPEEK*" option values.
		IppList list = new IppList(ListType.IMPLICIT, "Select Peek", url);
		list.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
		
		// read the screenPeek configurations from file
		this.ReadLocations();
		
		if(this.screenPeekNames.size() > 0) {
			for(int i = 0; i < this.screenPeekNames.size(); i++){
				String name = this.screenPeekNames.get(i);
				list.addOption(new ListOption(0, false, "Selection", "DISPLAYPEEK*" + name, name, new IppImage(this.imgUrl + "peek.png", this.cacheImages), null));
			}
		}
		else {
			list.addOption(new ListOption(0, false, "Selection", "MAIN", "No screen peeks configured", new IppImage(this.imgUrl + "error.PNG", this.cacheImages), null));
		}
		
	    list.addCommand(new IppCommand(CommandType.UPDATE, "Back", "Selection", "MAIN"));
		
	    return list.getXML();
	}
	
	/**
	 * This function generates the view screen for the module plugin.
	 * 
	 * @param name String containing name of peek to view.
	 * 
	 * @return String containing XML of display peek form module.
	 */
	private String DisplayPeek(String name){		
		// Works like DisplayView but requests the image with the PEEK query parameter, and Stop
		// returns to the peek list.
		IppForm form = new IppForm("", url);
		form.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));			
		form.setProportion(ProportionType.p0_100);
		
		Calendar now = Calendar.getInstance();
			
		try {
			form.addItem(new IppImageItem(new IppImage(url + "?PEEK=" + URLEncoder.encode(name, "UTF-8"), false), (df.format(now.getTime())), name, ImageLayoutType.DEFAULT));
		} catch (UnsupportedEncodingException e) {
			this.logger.error("Encoding error: ", e);
		}
		
		form.addCommand(new IppCommand(CommandType.SELECT, "Stop Viewing " + name + " (" + df.format(now.getTime()) + ")", "Selection", "SELECTPEEK"));
		form.addCommand(new IppCommand(CommandType.UPDATE, "Refresh", 0, this.refreshRate, "Selection", "REFRESH*"+this.phonenumber, CommandDisplayOnType.OPTIONS, false));
		
		return form.getXML();
	}
	
	/**
	 * This function generates the Slideshow lists menu for the module plugin.
	 * 
	 * @return String containing XML of slideshow list module.
	 */
	private String Slideshows(){
		// Lists shows in Hashtable enumeration order, which is not sorted.
		IppList list = new IppList(ListType.IMPLICIT, "Slideshows", url);
		list.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
				
		int count = 0;
		Enumeration<String> names = this.slideshows.keys();
		while (names.hasMoreElements()){
			String name = names.nextElement();
			list.addOption(new ListOption(0, false, "Selection", "SLIDESHOWOPTIONS*" + name, name, new IppImage(this.imgUrl + "webcam_slideshow.PNG", this.cacheImages), null));
			count++;
		}
		
		// With no shows, the single option goes straight to the create form.
		if(count == 0){
			list.addOption(new ListOption(0, false, "Selection", "CREATESLIDESHOW", "None available - Create Slideshow", new IppImage(this.imgUrl + "webcam_slideshow.PNG", this.cacheImages), null));
		}
		
	    list.addCommand(new IppCommand(CommandType.UPDATE, "Create Slideshow", "Selection", "CREATESLIDESHOW"));
	    list.addCommand(new IppCommand(CommandType.UPDATE, "Back", "Selection", "MAIN"));
		
	    return list.getXML();
	}
	
	/**
	 * This function generates the Slideshow options menu for the module plugin.
	 * 
	 * @param name String containing name slideshow dealing with.
	 * @return String containing XML of slideshow options module.
	 */
	private String SlideshowOptions(String name){
		// Every option value ends with "*" and the show name, which the matching branch strips off
		// with its substring offset.
		IppList list = new IppList(ListType.IMPLICIT, "Slideshows - " + name, url);
		list.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
		
		list.addOption(new ListOption(0, false, "Selection", "VIEWSLIDESHOW*" + name, "Run slideshow", new IppImage(this.imgUrl + "webcam_slideshow.PNG", this.cacheImages), null));
		list.addOption(new ListOption(0, false, "Selection", "ADDVIEWS*" + name, "Add views to slideshow", new IppImage(this.imgUrl + "webcam_add.PNG", this.cacheImages), null));
		list.addOption(new ListOption(0, false, "Selection", "DELETEVIEWS*" + name, "Delete views from slideshow", new IppImage(this.imgUrl + "webcam_delete.PNG", this.cacheImages), null));
		list.addOption(new ListOption(0, false, "Selection", "DELETESLIDESHOW*" + name, "Delete slideshow", new IppImage(this.imgUrl + "webcam_slideshow.PNG", this.cacheImages), null));
		
		list.addCommand(new IppCommand(CommandType.UPDATE, "Back", "Selection", "SLIDESHOWS"));
		list.addCommand(new IppCommand(CommandType.UPDATE, "Main Menu", "Selection", "MAIN"));
		
	    return list.getXML();
	}
	
	/**
	 * Asks for a new show name in a text field named NAME; Next posts CREATENAME.
	 */
	private String CreateSlideshow(){
		IppForm form = new IppForm("Create Slideshow - Enter Name", this.url);
		form.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
		
		form.addItem(new IppTextField(30, TextConstraintType.ANY, false, false, TextDefaultType.TEXT, "NAME", "Name", ""));
		
		form.addCommand(new IppCommand(CommandType.SELECT, "Next", "Selection", "CREATENAME"));
		form.addCommand(new IppCommand(CommandType.UPDATE, "Back", "Selection", "SLIDESHOWS"));
		form.addCommand(new IppCommand(CommandType.UPDATE, "Main Menu", "Selection", "MAIN"));
				
	    return form.getXML();
	}
	
	/**
	 * This function generates the list of views that can be added to a slideshow.
	 * 
	 * @param name String containing name slideshow dealing with.
	 * @return String containing XML of add views list module.
	 */
	private String AddViewsToShow(String name){
		// Lists webcams not yet in the show, marking flagged ones with the add icon; Back leads to
		// the show's options if the show exists, otherwise to the slideshow list.
		IppList list = new IppList(ListType.IMPLICIT, "Add views to slideshow - " + name, this.url);
		list.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
		
		String back = "SLIDESHOWS";
		
		// check to see if slideshow already exists
		boolean exists = false;
		Enumeration<String> names = this.slideshows.keys();
		while (names.hasMoreElements()){
			String checkName = names.nextElement();
			if(name.equals(checkName)) {
				exists = true;
				back = "SLIDESHOWOPTIONS*" + name;
			}
		}
		
		// read the webcam configurations from file
		this.ReadLocations();
		
		// Walks the webcams table keys, so this list is in Hashtable order, unlike the sorted
		// Select View list.
		Enumeration<String> locNames = this.webcams.keys();
		int count = 0;
		while (locNames.hasMoreElements()){
			String locName = locNames.nextElement();
			
			boolean addName = true;
			// if slideshow already exists, get the current views
			if(exists) {
				ArrayList<String> showViews = this.slideshows.get(name);
				if(showViews.contains(locName)) {
					addName = false;
				}
			}
			
			if(addName) {
				String imageString = "webcam.PNG";
				
				if(this.selectedViews.contains(locName)) {
					imageString = "webcam_add.PNG";
				}
				
				list.addOption(new ListOption(0, false, "Selection", "FLAGVIEW*" + locName, locName, new IppImage(this.imgUrl + imageString, this.cacheImages), null));
				count++;
			}
		}
		
		// If every webcam is already in the show, or none are configured, only a notice is shown
		// and the Add Views command is left out.
		if(count == 0) {
			list.addOption(new ListOption(0, false, "Selection", back, "No views available to add", new IppImage(this.imgUrl + "alert.PNG", this.cacheImages), null));
		}
		else {
			list.addCommand(new IppCommand(CommandType.UPDATE, "Add Views", "Selection", "OKADD*" + name));
		}
		
		list.addCommand(new IppCommand(CommandType.UPDATE, "Back", "Selection", back));	
		list.addCommand(new IppCommand(CommandType.UPDATE, "Main Menu", "Selection", "MAIN"));
		
	    return list.getXML();
	}
	
	/**
	 * Lists the flagged views numbered from 1 for confirmation, with Confirm and Cancel leading to
	 * OKADD and CANCELADD.
	 */
	private String ConfirmAdd(String name){
		IppForm form = new IppForm("Add views to slideshow - " + name, this.url);
		form.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
		
		form.addItem(new IppStringItem("Add following?", ""));
		for(int i = 0; i < this.selectedViews.size(); i++) {
			form.addItem(new IppStringItem("View " + (i + 1), this.selectedViews.get(i)));
		}
		
		form.addCommand(new IppCommand(CommandType.SELECT, "Confirm", "Selection", "OKADD*" + name));
		form.addCommand(new IppCommand(CommandType.SELECT, "Cancel", "Selection", "CANCELADD*" + name));
				
	    return form.getXML();
	}
	
	
	/**
	 * This function generates the list of views that can be deleted from a slideshow.
	 * 
	 * @param name String containing name slideshow dealing with.
	 * @return String containing XML of delete views list module.
	 */
	private String DeleteViewsFromShow(String name){
		// Lists the show's stored views in their stored order; FLAGVIEW toggles each one, and
		// flagged views get the delete icon.
		IppList list = new IppList(ListType.IMPLICIT, "Delete views from slideshow - " + name, this.url);
		list.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
				
		// get the current views of the slideshow
		ArrayList<String> currentViews = this.slideshows.get(name);
		
		// An empty show gets a notice that leads back to its options, and no Delete Views command.
		if(currentViews.size() > 0) {
			for(int i = 0; i < currentViews.size(); i++){
				String viewName = currentViews.get(i);
				
				String imageString = "webcam.PNG";				
				if(this.selectedViews.contains(viewName)) {
					imageString = "webcam_delete.PNG";
				}
				
				list.addOption(new ListOption(0, false, "Selection", "FLAGVIEW*" + viewName, viewName, new IppImage(this.imgUrl + imageString, this.cacheImages), null));
			}
			
			list.addCommand(new IppCommand(CommandType.UPDATE, "Delete Views", "Selection", "OKDELETE*" + name));
		}
		else {
			list.addOption(new ListOption(0, false, "Selection", "SLIDESHOWOPTIONS*" + name, "No views to delete", new IppImage(this.imgUrl + "alert.PNG", this.cacheImages), null));
		}
		
		list.addCommand(new IppCommand(CommandType.UPDATE, "Back", "Selection", "SLIDESHOWOPTIONS*" + name));	
		list.addCommand(new IppCommand(CommandType.UPDATE, "Main Menu", "Selection", "MAIN"));
		
	    return list.getXML();
	}
	
	/**
	 * This function generates the confirmation screen for deleting views from a slideshow.
	 * 
	 * @param name String containing name slideshow dealing with.
	 * @return String containing XML of delete confirmation form module.
	 */
	private String ConfirmDelete(String name){
		// Lists the flagged views without numbers; Confirm posts OKDELETE and Cancel posts
		// CANCELDELETE.
		IppForm form = new IppForm("Delete views from slideshow - " + name, this.url);
		form.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
		
		form.addItem(new IppStringItem("Delete following?", ""));
		for(int i = 0; i < this.selectedViews.size(); i++) {
			form.addItem(new IppStringItem("", this.selectedViews.get(i)));
		}
		
		form.addCommand(new IppCommand(CommandType.SELECT, "Confirm", "Selection", "OKDELETE*" + name));
		form.addCommand(new IppCommand(CommandType.SELECT, "Cancel", "Selection", "CANCELDELETE*" + name));
				
	    return form.getXML();
	}
	
	/**
	 * Reports a deletion that has already been saved; both the option and Back lead to the
	 * slideshow list.
	 */
	private String ConfirmDeleteSlideshow(String name) {
		IppList list = new IppList(ListType.IMPLICIT, "Slideshow " + name + " Deleted", this.url);
		list.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
		
		list.addOption(new ListOption(0, false, "Selection", "SLIDESHOWS", "Back", null, null));
		
		list.addCommand(new IppCommand(CommandType.UPDATE, "Back", "Selection", "SLIDESHOWS"));	
		list.addCommand(new IppCommand(CommandType.UPDATE, "Main Menu", "Selection", "MAIN"));
		
	    return list.getXML();
	}
	
	private String ViewSlideshow() {
		// A show with no views has nothing to display; the error leads back to its options.
		if(this.currentSlideshow.isEmpty()) {
			return this.GenericError("No views in slideshow", "SLIDESHOWOPTIONS*" + this.Slideshowname);
		}
		// The index is in range because VIEWSLIDESHOW sets it to 0 and REFRESH wraps it at the
		// list size.
		String slideName = this.currentSlideshow.get(this.slideshowIndex);
		IppForm form = new IppForm("", this.url);
		form.setProportion(ProportionType.p0_100);
		form.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
		
		// get current time
		Calendar now = Calendar.getInstance();
		String time = df.format(now.getTime());
		
		String slideUrl = null;
		try {
			// Slides are requested with the IMAGE parameter, so they are webcam views as in
			// DisplayView.
			slideUrl = url + "?IMAGE=" + URLEncoder.encode(slideName, "UTF-8");
		
			form.addItem(new IppImageItem(new IppImage(slideUrl, false), "", slideName, ImageLayoutType.DEFAULT));
		}catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The Stop label shows the show, the current slide and the time, e.g. "Stop: Yard > Gate
		// (14:05:09)".
		form.addCommand(new IppCommand(CommandType.SELECT, "Stop: " + this.Slideshowname + " > " + slideName + " (" + time + ")", "Selection", "SLIDESHOWOPTIONS*" + this.Slideshowname));
		form.addCommand(new IppCommand(CommandType.UPDATE, "Refresh", 0, this.refreshRate, "Selection", "REFRESH*"+this.phonenumber, CommandDisplayOnType.OPTIONS, false));
		
		return form.getXML();
	}
	
	/**
	 * Pre-fills the NUMERIC REFRESH field with the current rate; Save posts SAVESETTINGS, which
	 * checks the 5 to 60 range.
	 */
	private String Settings(){		
		IppForm form = new IppForm("Enter Refresh Rate (5-60 seconds)", url);
		form.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
		form.addItem(new IppTextField(2, TextConstraintType.NUMERIC, false, false, TextDefaultType.TEXT, "REFRESH", "Refresh Rate:", String.valueOf(this.refreshRate)));
					
		form.addCommand(new IppCommand(CommandType.SELECT, "Save", "Selection", "SAVESETTINGS"));
		form.addCommand(new IppCommand(CommandType.SELECT, "Back", "Selection", "MAIN"));
				
	    return form.getXML();
	}
	
	private String ConfirmRateChange() {
		// The title shows the rate just saved, e.g. "Refresh Rate Changed to 30s".
		IppList list = new IppList(ListType.IMPLICIT, "Refresh Rate Changed to " + this.refreshRate + "s", this.url);
		list.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
		
		list.addOption(new ListOption(0, false, "Selection", "MAIN", "Back to Main Menu", null, null));
		list.addCommand(new IppCommand(CommandType.UPDATE, "Back", "Selection", "MAIN"));
		
	    return list.getXML();
	}
	
	
	/**
	 * This function generates an error screen for the module plugin.
	 * 
	 * @param msg String containing error message.
	 * @param value String containing return command.
	 * 
	 * @return String containing XML of generic error module.
	 */
	private String GenericError(String msg, String value){
		// value is used for both the single option and Back, so either leads to the same screen.
		IppList list = new IppList(ListType.IMPLICIT, "Error Encountered", url);
		list.addHidden(new IppHidden(HiddenType.PHONENUMBER, "phonenumber"));
		
		list.addOption(new ListOption(0, false, "Selection", value, msg, new IppImage(this.imgUrl + "error.PNG", this.cacheImages), null));
		
	    list.addCommand(new IppCommand(CommandType.UPDATE, "Back", "Selection", value));
		
	    return list.getXML();
	}
	
	
	/**
	 * This functions reads the configurations from the configuration file.
	 */
	private void ReadLocations(){
		// All four collections are replaced first, so entries removed from the file disappear; a
		// failure part way keeps only what was parsed before it.
		this.webcams = new Hashtable<String, String>();
		this.webcamNames = new ArrayList<String>();
		this.screenPeeks = new Hashtable<String, String>();
		this.screenPeekNames = new ArrayList<String>();
		
		try (FileReader input = new FileReader(this.locFile);
				BufferedReader reader = new BufferedReader(input)) {
			
			String contents = "";
			String line = "";
			
			// read the data into a string
			while(line != null) {
				// Lines are joined without separators; the loop ends once readLine returns null.
				line = reader.readLine();
				contents += line;
			}
							
			int lpos = 0;
			int rpos = 0;
			
			// now get each webcam
			if(contents.indexOf("<Webcams>") != -1) {							
				// Only the text inside the Webcams tag, as returned by XML.getTagText, is searched
				// for entries.
				String webcamString = XML.getTagText(contents, "Webcams");
				if(webcamString.indexOf("<Entry>") != -1) {
					while((lpos = webcamString.indexOf("<Entry>", rpos)) != -1) {
						// Adding 7 to the start of "</Entry>" ends the slice before its closing
						// ">"; e.g. an entry at 0 whose closing tag starts at 30 gives
						// substring(0, 37). rpos also sets where the next search begins.
						rpos = webcamString.indexOf("</Entry>", lpos) + 7;
						String entry = webcamString.substring(lpos, rpos);
						
						String name = RenraTia.unescapeXml(XML.getTagText(entry, "Name"));
						String url = RenraTia.unescapeXml(XML.getTagText(entry, "URL"));
						
						// A repeated name replaces the URL in the map but appears twice in
						// webcamNames.
						this.webcams.put(name, url);
						this.webcamNames.add(name);
					}
				}
			}
			
			// now get each screenPeek
			lpos = 0;
			rpos = 0;
			if(contents.indexOf("<ScreenPeeks>") != -1) {							
				String screenPeekString = XML.getTagText(contents, "ScreenPeeks");
				if(screenPeekString.indexOf("<Entry>") != -1) {
					while((lpos = screenPeekString.indexOf("<Entry>", rpos)) != -1) {
						rpos = screenPeekString.indexOf("</Entry>", lpos) + 7;
						String entry = screenPeekString.substring(lpos, rpos);
						
						// Peek entries use ComputerName and HostName tags rather than Name and
						// URL.
						String name = RenraTia.unescapeXml(XML.getTagText(entry, "ComputerName"));
						String hostName = RenraTia.unescapeXml(XML.getTagText(entry, "HostName"));
						
						this.screenPeeks.put(name, hostName);
						this.screenPeekNames.add(name);
					}
				}
			}
			
			reader.close();
			input.close();
		}catch(Exception e) {
			System.out.println(e.toString());
		}
		
		// sort the names alphabetically
		Collections.sort(this.webcamNames);
		Collections.sort(this.screenPeekNames);
	}
	
	private void WriteToFile() {
		try {
			// Writes every show as an Entry with Name, NumberOfViews and one tag per view,
			// numbered Views0, Views1 and so on; e.g. Yard with [Dock, Gate] gives NumberOfViews
			// 2, Views0 Dock, Views1 Gate. ReadSlideshows reads this layout.
			String xml = "<File>";
		
			Enumeration<String> SlideshowNames = this.slideshows.keys();
			while (SlideshowNames.hasMoreElements()) {
				
				String showName = SlideshowNames.nextElement();
				
				// Names pass through RenraTia.escapeXml here and RenraTia.unescapeXml when read
				// back.
				xml = xml + "\n\t<Entry>\n\t\t<Name>" + RenraTia.escapeXml(showName) + "</Name>" + "\n\t\t<NumberOfViews>";
				
				ArrayList<String> views = this.slideshows.get(showName);
				
				int numberOfviews = views.size();
				xml = xml + numberOfviews + "</NumberOfViews>";
				
				for (int i = 0; i < numberOfviews; i++) {
					xml = xml + "\n\t\t<Views" + i + ">" + RenraTia.escapeXml(views.get(i)) + "</Views" + i + ">";
				}
				xml = xml + "\n\t</Entry>";
			}
			xml = xml + "\n</File>";
			
			System.out.println(xml);
				
			// FileWriter replaces the file's contents, so each save holds the whole current table;
			// any error is only logged.
			FileWriter output = new FileWriter(this.slideshowFile());
			output.write(xml);	
			output.flush();
			output.close();
		}catch(Exception e) {
			this.logger.error("Error writing slideshows: ", e);
		}
	}
	
	private File slideshowFile() throws IOException {
		// base is the canonical folder that programDir points into; file adds the phone number.
		// With programDir "/opt/pt/", phone "1234" gives "/opt/pt/1234_slideshows.xml", while
		// "../x" resolves to "/opt/x_slideshows.xml" and is refused.
		File base = new File(this.programDir + "_slideshows.xml").getCanonicalFile().getParentFile();
		File file = new File(this.programDir + this.phonenumber + "_slideshows.xml").getCanonicalFile();
		// Path.startsWith compares whole name elements, so "/opt/ptx" is not counted as inside
		// "/opt/pt".
		if (base == null || !file.toPath().startsWith(base.toPath())) {
			throw new IOException("Slideshow file outside program folder: " + file);
		}
		return file;
	}
	
	/**
	 * Merges this phone's file into slideshows without clearing it: names in the file replace
	 * entries in memory, and names only in memory stay. A missing file is printed and leaves the
	 * table unchanged.
	 */
	private void ReadSlideshows() {
		try {
			FileReader input = new FileReader(this.slideshowFile());
			BufferedReader reader = new BufferedReader(input);
						
			String contents = "";
			String line = "";
			
			// read the data into a string
			while(line != null) {
				line = reader.readLine();
				contents += line;
			}
							
			int lpos = 0;
			int rpos = 0;
			
			// go to each slideshow entry
			if(contents.indexOf("<Entry>") != -1) {	
				// Uses the same entry scan as ReadLocations, with rpos 7 past the start of each
				// closing tag.
				while((lpos = contents.indexOf("<Entry>", rpos)) != -1) {
					ArrayList<String> Slideshowviews = new ArrayList<String>(); 
					String showname = "";
					
					rpos = contents.indexOf("</Entry>", lpos) + 7;
					String entry = contents.substring(lpos, rpos);
					
					showname = RenraTia.unescapeXml(XML.getTagText(entry, "Name"));
					
					// A non-numeric count throws, ending the read with only the earlier entries
					// loaded.
					int numberOfviews = Integer.parseInt(XML.getTagText(entry, "NumberOfViews"));
					
					for (int i = 0; i < numberOfviews; i++) {
						// Reads tags Views0 up to Views(count - 1), matching what WriteToFile
						// writes.
						String Viewname = RenraTia.unescapeXml(XML.getTagText(entry, "Views" + i));
						Slideshowviews.add(Viewname);
					}
					slideshows.put(showname,Slideshowviews);
				}
			}
			
			reader.close();
			input.close();
			
		}catch(Exception e) {
			System.out.println(e.toString());
		}
	}
}
