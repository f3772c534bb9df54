package org.torbelor.desktop.interop;

import java.awt.Color;
import java.awt.Window;

/**
 * Stand-in for the framework's Windows taskbar interop (thumbnails, live previews, glass), a host
 * this machine lacks. Everything here does nothing: no glass, no taskbar tabs; a proxy's handle is
 * just a number.
 */
public class WindowsExtensions {

	/** A taskbar tab standing for one shop tab; here only a title and a handle. */
	public static class JProxyFrame {
		private static long nextHandle = 1;
		private final long handle;
		private final String title;

		public JProxyFrame(String title) {
			synchronized (JProxyFrame.class) {
				handle = nextHandle++;
			}
			this.title = title;
		}

		public String getTitle() {
			return title;
		}
	}

	private static final WindowsExtensions instance = new WindowsExtensions();

	public Color glassColor = new Color(0, 0, 0);

	public static WindowsExtensions getInstance() {
		return instance;
	}

	public static long getHandle(JProxyFrame pf) {
		return pf.handle;
	}

	public void addTab(JProxyFrame pf, Window owner, int position) {
	}

	public void removeTab(JProxyFrame pf) {
	}

	public boolean isGlassAvailable() {
		return false;
	}

	public void setIconicThumb(long hwnd, int[] argb, int w, int h) {
	}

	public void setIconicPreview(long hwnd, int[] argb, int w, int h, int offX, int offY) {
	}
}
