// Stand-in for the phone's screen library (melrelix): renders screens as plain XML of its own layout.
package melrelix.items;

import melrelix.screens.IppScreen;

public class IppStringItem extends IppItem {

	private String label;
	private String text;

	public IppStringItem(String label, String text) {
		this.label = label;
		this.text = text;
	}

	public String getXML() {
		return "<StringItem" + IppScreen.attribute("label", label) + IppScreen.attribute("text", text) + "/>";
	}
}
