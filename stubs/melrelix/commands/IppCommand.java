// Stand-in for the phone's screen library (melrelix): renders screens as plain XML of its own layout.
package melrelix.commands;

import melrelix.screens.IppScreen;

public class IppCommand {

	private CommandType type;
	private String label;
	private int priority;
	private int timer = -1;
	private String key;
	private String value;
	private CommandDisplayOnType displayOn;
	private boolean defaultCommand;

	public IppCommand(CommandType type, String label, String key, String value) {
		this.type = type;
		this.label = label;
		this.key = key;
		this.value = value;
	}

	/** A timed command: the phone sends it by itself after timer seconds. */
	public IppCommand(CommandType type, String label, int priority, int timer, String key, String value, CommandDisplayOnType displayOn, boolean defaultCommand) {
		this(type, label, key, value);
		this.priority = priority;
		this.timer = timer;
		this.displayOn = displayOn;
		this.defaultCommand = defaultCommand;
	}

	public String getXML() {
		return "<Command" + IppScreen.attribute("type", type) + IppScreen.attribute("label", label)
				+ IppScreen.attribute("key", key) + IppScreen.attribute("value", value) + IppScreen.attribute("priority", priority)
				+ (timer < 0 ? "" : IppScreen.attribute("timer", timer) + IppScreen.attribute("displayOn", displayOn)
						+ IppScreen.attribute("default", defaultCommand)) + "/>";
	}
}
