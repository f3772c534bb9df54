package de.elbelio.tourenplaner.client.gui;

import java.awt.SplashScreen;

/**
 * The start-up splash: the image given to the JVM with -splash:&lt;image&gt; (or SplashScreen-Image in
 * the jar manifest). It is closed once the main window is shown.
 */
public class SplashWindow {

	private SplashWindow() {
	}

	/** closes the splash screen if one is showing */
	public static void disposeSplash() {
		try {
			SplashScreen splash = SplashScreen.getSplashScreen();
			if (splash != null && splash.isVisible()) {
				splash.close();
			}
		} catch (UnsupportedOperationException | IllegalStateException e) {
			// no splash screen in a headless or closed environment
		}
	}
}
