// Stand-in for the phone's screen library (melrelix): renders screens as plain XML of its own layout.
package melrelix.screens;

import melrelix.items.IppItem;

public class IppForm extends IppScreen {

	private ProportionType proportion;

	public IppForm(String title, String url) {
		super(title, url);
	}

	public void addItem(IppItem item) {
		add(item.getXML());
	}

	public void setProportion(ProportionType proportion) {
		this.proportion = proportion;
	}

	protected String getAttributes() {
		return attribute("proportion", proportion);
	}
}
