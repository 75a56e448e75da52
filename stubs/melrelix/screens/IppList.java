// Stand-in for the phone's screen library (melrelix): renders screens as plain XML of its own layout.
package melrelix.screens;

import melrelix.ListOption;

public class IppList extends IppScreen {

	private ListType type;

	public IppList(ListType type, String title, String url) {
		super(title, url);
		this.type = type;
	}

	public void addOption(ListOption option) {
		add(option.getXML());
	}

	protected String getAttributes() {
		return attribute("type", type);
	}
}
