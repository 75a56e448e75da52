// Stand-in for the phone's screen library (melrelix): renders screens as plain XML of its own layout.
package melrelix.hiddens;

import melrelix.screens.IppScreen;

/** A value the phone fills in itself and sends back under key. */
public class IppHidden {

	private HiddenType type;
	private String key;

	public IppHidden(HiddenType type, String key) {
		this.type = type;
		this.key = key;
	}

	public static IppHidden PhoneNumberHidden(String key) {
		return new IppHidden(HiddenType.PHONENUMBER, key);
	}

	public static IppHidden IPAddressHidden(String key) {
		return new IppHidden(HiddenType.IPADDRESS, key);
	}

	public String getXML() {
		return "<Hidden" + IppScreen.attribute("type", type) + IppScreen.attribute("key", key) + "/>";
	}
}
