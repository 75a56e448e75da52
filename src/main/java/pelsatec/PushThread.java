/*
 * Keeps one phone's session alive by posting a server-push form to an HTTP listener on that phone
 * every secs seconds, on its own thread. run loops: it checks finish, calls DoAPush, sleeps, then
 * checks whether ReceivedAPush was called since that push began. DoAPush clears pushReceived
 * first, so each push needs its own acknowledgement. After five pushes in a row without one, run
 * sets finish and ends. Both flags are volatile, so writes from other threads are seen by the
 * loop.
 */
package pelsatec;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.apache.log4j.Logger;

public class PushThread implements Runnable {
	
	private int secs;
	private String phonenumber;
	private String phoneIP = "";
	private String serverIP = "";
	private int serverPort = -1;
	public volatile boolean finish = false;
	
	private volatile boolean pushReceived = false;
	private int inactiveCount = 0;
	
	private Logger logger = null;
	
	public PushThread(int time, String phonenum, String phoneIP, String serverIP, int serverPort) {
		logger = Logger.getLogger("PelsaTec");
		secs = time;
		this.phoneIP = phoneIP; 
		phonenumber = phonenum;
		this.serverIP = serverIP;
		this.serverPort = serverPort;
	}
	
	public void run() {
		
		logger.debug("New PushThread started for " + phonenumber);
		
		while (true) {
			// Checked only once per cycle, so a stop request can take up to one push plus one
			// sleep to take effect.
			if (finish) { //Asked to finish, terminate
				return;
			}
			
			DoAPush();
			
			try {
				// With secs = 30 this sleeps 30000 ms. An interrupt is swallowed and the cycle
				// goes on.
				Thread.sleep(secs * 1000); //sleep until next push
			}
			catch (Exception e) {}
			
			//Un-responsive phone, increase inactive count
			if (!pushReceived) { 
				// Counts consecutive misses only; any acknowledged push resets it. At secs = 30,
				// five misses stop the thread after about 150 seconds plus push time.
				inactiveCount++;
				logger.debug("No. of unreceived pushes: " + inactiveCount);
			}
			else {
				//Reset inactive count
				inactiveCount = 0; 
			}
			//Terminate session if multiple unreachable pushes
			if (inactiveCount >= 5) { 
				finish = true;
				logger.debug("Pushes not being received from " + phonenumber + ", thread stopped");
				break;
			}
			
		}
	}
	
	public void ReceivedAPush() {
		pushReceived = true;
	}
	
	private void DoAPush() {
		// Cleared before sending, so only an acknowledgement that arrives after this push starts
		// counts for it.
		pushReceived = false;
		
		URL url = null;
		try {
			// The phone is expected to listen on the fixed port 8085.
			String surl = "http://" + phoneIP + ":8085/server_push.html/ServerPush";
			url = new URL(surl);
			
		}	
		catch (Exception mue) { 
			logger.error("Error creating URL: ", mue);
			return; 
		}		
		URLConnection urlConn = null;
		try {
			urlConn = url.openConnection();
		}
		catch (IOException ioe) {
			logger.error("Could not open connection to " + url);
			return;
		}
		
		urlConn.setDoOutput(true);       
		urlConn.setDoInput (true);       
		urlConn.setUseCaches (false);   
		urlConn.setRequestProperty("Content-Type",
		             "application/x-www-form-urlencoded");
		
		try {
			// The context value carries this thread's phone number behind the REFRESH* prefix.
			String val = "REFRESH*" + phonenumber;
			
			DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
			
			//Single string containing all the parameters
			String parameters = "MidletName=" +  "PelsaTec" +  
				"&ServerProtocol=" + "http" + 
				"&ServerAddr=" + serverIP + 
				"&ServerPort=" + serverPort + 
				"&ProgramName=" + "PelsaTec/PelsaTec" + 
				"&RequestType=" + "active" + 
				"&ServerContextKey=" + "PUSH" + 
				"&ServerContextValue=" + val;
			
			//Send String
			out.writeBytes(parameters);
			out.flush();
			out.close();         
			out = null;
			
			//Close any InputStreams so that the connection is dropped
			BufferedReader in = new BufferedReader(
			                        new InputStreamReader(urlConn.getInputStream()));			 
			in.close ();
			in = null;			 
			
			logger.debug("Push to " + phonenumber + " completed: " + new Date());
		}
		catch (IOException ioe) {
			// A failed push only logs and disconnects; run counts it as a miss because
			// pushReceived stays false.
			logger.error("Error pushing to " + phoneIP + ": ", ioe);
			((HttpURLConnection) urlConn).disconnect();
		}
	}

}
