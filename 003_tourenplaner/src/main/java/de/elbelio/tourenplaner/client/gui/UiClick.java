package de.elbelio.tourenplaner.client.gui;

import java.awt.event.ActionEvent;
import java.util.UUID;

/**
 * A function behind a menu item or button: called with the event, the item's parameter and the
 * Uuid under which the item is registered.
 */
@FunctionalInterface
public interface UiClick {

    void onClick(ActionEvent event, String param, String uuid);

    default WithArg withArg(String arg) {
	return new WithArg(this, arg);
    }

    /**
     * A function together with the parameter it is called with. Each instance has its own Uuid,
     * as the same menus are built more than once.
     */
    public static class WithArg {
	public final UiClick click;
	public final String arg;
	private final String uuid = UUID.randomUUID().toString();

	public WithArg(UiClick click, String arg) {
	    this.click = click;
	    this.arg = arg;
	}

	public WithArg(Runnable onTriggered) {
	    this((event, param, uuid) -> onTriggered.run(), null);
	}

	public String getUuid() {
	    return uuid;
	}
    }
}
