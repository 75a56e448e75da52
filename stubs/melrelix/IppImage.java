// Stand-in for the phone's screen library (melrelix): renders screens as plain XML of its own layout.
package melrelix;

import melrelix.screens.IppScreen;

public class IppImage {

	private String url;
	private boolean cache;

	public IppImage(String url, boolean cache) {
		this.url = url;
		this.cache = cache;
	}

	public String getXML() {
		return "<Image" + IppScreen.attribute("url", url) + IppScreen.attribute("cache", cache) + "/>";
	}
}
