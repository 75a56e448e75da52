// Stand-in for the phone's screen library (melrelix): renders screens as plain XML of its own layout.
package melrelix.screens;

import melrelix.commands.IppCommand;
import melrelix.hiddens.IppHidden;

/** What forms and lists share: a title, the url the phone sends its answers to, hiddens and commands. */
public abstract class IppScreen {

	private String title;
	private String url;
	// each part is rendered as it is added
	private String body = "";
	private String hiddens = "";
	private String commands = "";

	protected IppScreen(String title, String url) {
		this.title = title;
		this.url = url;
	}

	/** Adds an item or option to the screen's body. */
	protected void add(String xml) {
		body += xml + "\n";
	}

	public void addHidden(IppHidden hidden) {
		hiddens += hidden.getXML() + "\n";
	}

	public void addCommand(IppCommand command) {
		commands += command.getXML() + "\n";
	}

	/** Attributes of the screen's own element beside title and url. */
	protected abstract String getAttributes();

	public String getXML() {
		String name = getClass().getSimpleName();
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + name + attribute("title", title) + attribute("url", url)
				+ getAttributes() + ">\n" + body + hiddens + commands + "</" + name + ">";
	}

	/**
	 * An XML attribute with its value escaped, or nothing when there is no value.
	 */
	public static String attribute(String name, Object value) {
		if (value == null)
			return "";
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
		return " " + name + "=\"" + text + "\"";
	}
}
