// Stand-in for the phone's screen library (melrelix): renders screens as plain XML of its own layout.
package melrelix.items;

public enum TextDefaultType {
	TEXT
}
