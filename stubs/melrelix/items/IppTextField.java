// Stand-in for the phone's screen library (melrelix): renders screens as plain XML of its own layout.
package melrelix.items;

import melrelix.screens.IppScreen;

public class IppTextField extends IppItem {

	private int maxSize;
	private TextConstraintType constraint;
	private boolean password;
	private boolean uneditable;
	private TextDefaultType defaultType;
	private String key;
	private String label;
	private String value;

	public IppTextField(int maxSize, TextConstraintType constraint, boolean password, boolean uneditable, TextDefaultType defaultType, String key, String label, String value) {
		this.maxSize = maxSize;
		this.constraint = constraint;
		this.password = password;
		this.uneditable = uneditable;
		this.defaultType = defaultType;
		this.key = key;
		this.label = label;
		this.value = value;
	}

	public String getXML() {
		return "<TextField" + IppScreen.attribute("maxSize", maxSize) + IppScreen.attribute("constraint", constraint)
				+ IppScreen.attribute("password", password) + IppScreen.attribute("uneditable", uneditable)
				+ IppScreen.attribute("default", defaultType) + IppScreen.attribute("key", key)
				+ IppScreen.attribute("label", label) + IppScreen.attribute("value", value) + "/>";
	}
}
