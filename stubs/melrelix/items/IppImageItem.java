// Stand-in for the phone's screen library (melrelix): renders screens as plain XML of its own layout.
package melrelix.items;

import melrelix.IppImage;
import melrelix.screens.IppScreen;

public class IppImageItem extends IppItem {

	private IppImage image;
	private String label;
	private String altText;
	private ImageLayoutType layout;

	public IppImageItem(IppImage image) {
		this(image, null, null, null);
	}

	public IppImageItem(IppImage image, String label, String altText, ImageLayoutType layout) {
		this.image = image;
		this.label = label;
		this.altText = altText;
		this.layout = layout;
	}

	public String getXML() {
		return "<ImageItem" + IppScreen.attribute("label", label) + IppScreen.attribute("altText", altText)
				+ IppScreen.attribute("layout", layout) + ">" + image.getXML() + "</ImageItem>";
	}
}
