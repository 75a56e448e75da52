// Stand-in for the phone's screen library (melrelix): renders screens as plain XML of its own layout.
package melrelix.items;

/** An item shown on a form. */
public abstract class IppItem {

	public abstract String getXML();
}
