package pelsatec;

/**
 * XML text helpers for the location and slideshow files.
 */
public class XML {

	/**
	 * Get text within xml tag; the parsing is the one in Settings.
	 * @param xml XML string
	 * @param tag Element tag which surrounds the text to be obtained
	 * @return Text between the closing and opening of the specified tag
	 */
	public static String getTagText(String xml, String tag) {
		// Shares the parser in Settings, so any change to that parsing applies here too.
		return(Settings.getTagText(xml, tag));
	}
}
