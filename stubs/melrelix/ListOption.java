// Stand-in for the phone's screen library (melrelix): renders screens as plain XML of its own layout.
package melrelix;

import melrelix.screens.IppScreen;

public class ListOption {

	private int index;
	private boolean selected;
	private String key;
	private String value;
	private String text;
	private IppImage image;
	private IppImage selectedImage;

	public ListOption(int index, boolean selected, String key, String value, String text, IppImage image, IppImage selectedImage) {
		this.index = index;
		this.selected = selected;
		this.key = key;
		this.value = value;
		this.text = text;
		this.image = image;
		this.selectedImage = selectedImage;
	}

	public static ListOption Option(String key, String value, String text) {
		return new ListOption(0, false, key, value, text, null, null);
	}

	public String getXML() {
		return "<Option" + IppScreen.attribute("index", index) + IppScreen.attribute("selected", selected)
				+ IppScreen.attribute("key", key) + IppScreen.attribute("value", value) + IppScreen.attribute("text", text) + ">"
				+ (image == null ? "" : image.getXML())
				+ (selectedImage == null ? "" : "<Selected>" + selectedImage.getXML() + "</Selected>") + "</Option>";
	}
}
