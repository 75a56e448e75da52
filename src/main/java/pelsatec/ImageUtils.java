package pelsatec;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Get an image from the url specified. Resizes if necessary for
 * sending to the phone
 *
 */
public class ImageUtils {

	private static Settings settings = null;
	private static Logger logger = null; 
	
	/**
	 * Get image from the specified URL
	 * @param url URL of the image
	 * @return Resized image as a byte array, or null if it could not be loaded
	 * @throws IOException Image not found
	 * @throws MalformedURLException URL could not be parsed
	 */
	public static byte[] GetResizedImage(String url) throws IOException, MalformedURLException { 
		// Settings is only available after the servlet has built it from a first request; until
		// then getInstance throws.
		if (settings == null) {
			try {
				settings = Settings.getInstance();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			logger = Logger.getLogger(settings.getLogName());
		}
		byte[] imageArray = null; 
		try {
			//Prevent caching
			ImageIO.setUseCache(false);		
			// Appends a random query value so each fetch has a distinct URL and no intermediate
			// cache returns an old frame. The URL must not already carry a query string, or this
			// adds a second '?'.
			url += "?rand=" + Math.random();
			URL imUrl = new URL(url); 
			BufferedImage bImage = ImageIO.read(imUrl); //Get the image
			
			imUrl = null;
			
			//Resize image and get a byte array of it
			BufferedImage resized = resizeToFit(bImage, bImage.getWidth(), bImage.getHeight());
			imageArray = imageToByteArray(resized);
			resized.flush();
		}		
		catch(Exception e) {
			logger.error("Error getting Image: ", e);
		}
		
		return(imageArray); //The image as a byte array
	}
	
	/**
	 * Get the saved screenshot for the given host name
	 * @param hostName Host name of the computer
	 * @return Resized image as a byte array, or null if it could not be loaded
	 */
	public static byte[] GetResizedImagePeek(String hostName) throws IOException, MalformedURLException { 
		if (settings == null) {
			try {
				settings = Settings.getInstance();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			logger = Logger.getLogger(settings.getLogName());
		}
		logger.debug( "Attempting to resize image " + hostName);
		if (settings == null) {
			try {
				settings = Settings.getInstance();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			logger = Logger.getLogger(settings.getLogName());
		}
		byte[] imageArray = null; 
		try {	
			String path = settings.getSavePath();
			File imgFile = new File(path + "screenshot_" + hostName + ".png");
			if (!imgFile.exists())
				logger.debug("Peek does not exist");
			else
			{
				logger.debug("Peek exists");
				BufferedImage bImage = ImageIO.read(imgFile); //Get the image
				//Resize image and get a byte array of it
				BufferedImage resized = resizeToFit(bImage, bImage.getWidth(), bImage.getHeight());
				imageArray = imageToByteArray(resized);
				resized.flush();
			}
		}		
		catch(Exception e) 
		{
			logger.error("Error getting Image: ", e);
		}
		
		return(imageArray); //The image as a byte array
	}
	
	/**
	 * Resize the image to fit on the phone
	 * @param oldImage Image to resize
	 * @param width Width to scale the image to
	 * @param height Height to scale the image to
	 * @return Resized image
	 */
	private static BufferedImage resizeToFit(BufferedImage oldImage, int width, int height) { 
		
		BufferedImage newImage = null;
		
		//Max file size and resolution for phone
		int maxFileSize = 200*1024; //200KB
		int phoneWidth = 480, phoneHeight = 287;
		
		if (oldImage != null) {
			Image image = oldImage.getScaledInstance(width, height, Image.SCALE_FAST);
			// Draws into an ARGB copy at the requested size so the PNG size can be measured for
			// the current dimensions.
			newImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			newImage.createGraphics().drawImage(image, 0, 0, null);
			
			//File too big, reduce dimensions
			if (imageToByteArray(newImage).length > maxFileSize) {
				// Shrinks both sides by the ratio of the limit to the current PNG size. Example: a
				// 400KB PNG at 640x480 gives a ratio of 0.5, so the next pass is 320x240.
				float reduce = (float)maxFileSize / (float)imageToByteArray(newImage).length;
				int newWidth = Math.round(width * reduce);
				int newHeight = Math.round(height * reduce);
				
				// Forcing at least one pixel of change stops the recursion from repeating the same
				// size when rounding leaves the dimensions unchanged.
				if (newWidth == width) //Prevent same dimensions being specified again
					newWidth--;
				
				if (newHeight == height)
					newHeight--;
				
				return(resizeToFit(newImage, newWidth, newHeight));
			}		
			
			//Resolution does not match the phone or a side is too large, scale to fit
			else if ( ((newImage.getHeight() != phoneHeight) && (newImage.getWidth() != phoneWidth))
					|| (newImage.getHeight() > phoneHeight) || (newImage.getWidth() > phoneWidth)) {
				int imgWidth = newImage.getWidth();
				int imgHeight = newImage.getHeight();
				float ratio = 0;
				float heightRatio = ((float)phoneHeight / (float)imgHeight);
				float widthRatio = ((float)phoneWidth / (float)imgWidth);
				
				// Takes the smaller ratio so the whole image fits inside 480x287. Example: 640x480
				// gives a width ratio of 0.75 and a height ratio of about 0.598, so the result is
				// 383x287.
				if (heightRatio > widthRatio) 
					ratio = widthRatio;
				else 
					ratio = heightRatio;
				
				int newWidth = Math.round(newImage.getWidth() * ratio);
				int newHeight = Math.round(newImage.getHeight() * ratio);
				
				return(resizeToFit(newImage, newWidth, newHeight));
			}
			else {
				//Centre the image on a canvas of the phone's resolution
				BufferedImage finalImage = new BufferedImage(phoneWidth, phoneHeight, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = finalImage.createGraphics();
				// Centring offsets; the difference is zero for the side that already matches the
				// canvas.
				int x = (phoneWidth - newImage.getWidth()) / 2;
				int y = (phoneHeight - newImage.getHeight()) / 2;
				g.drawImage(newImage, x, y, null);
				
				return(finalImage);
			}
		
		}
		return(null);	
	}
	
	/**
	 * Convert BufferedImage to a byte array
	 * @param img Image to convert
	 * @return Byte array representation of the image
	 */
	private synchronized static byte[] imageToByteArray(BufferedImage img) {
		
		byte[] b = null;
		if (img != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
					try {
						ImageIO.write(img, "png", baos);   
					} catch (IOException e) {
						e.printStackTrace();
					}
			b = baos.toByteArray();
		}
		return (b);
	}
}
