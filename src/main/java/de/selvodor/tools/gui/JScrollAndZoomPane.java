package de.selvodor.tools.gui;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;

import javax.swing.JScrollPane;

/**
 * Scroll pane of the map: the wheel scrolls, ctrl + wheel zooms (mainWindow.changeZoomLevel: up -1, down +1). The
 * pane takes no keyboard focus, so that the main window's key listener gets the keys; keys that reach the pane or
 * its view anyway are passed on to the main window.
 */
public class JScrollAndZoomPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private final ApplicationMainWindow mainWindow;

	public JScrollAndZoomPane(ApplicationMainWindow mainWindow, Component view) {
		super(view);
		this.mainWindow = mainWindow;
		setWheelScrollingEnabled(true);
		setFocusable(false);
		getViewport().setFocusable(false);
		getHorizontalScrollBar().setFocusable(false);
		getVerticalScrollBar().setFocusable(false);
		if (null != mainWindow) {
			addKeyListener(mainWindow);
			if (null != view) {
				view.addKeyListener(mainWindow);
			}
		}
	}

	/**
	 * With ctrl held, one wheel notch up zooms in (changeZoomLevel(-1)) and down zooms out (changeZoomLevel(+1));
	 * without, the pane scrolls.
	 */
	@Override
	protected void processMouseWheelEvent(MouseWheelEvent e) {
		if (e.isControlDown() && null != mainWindow) {
			int rotation = e.getWheelRotation();
			if (0 != rotation) {
				mainWindow.changeZoomLevel(rotation < 0 ? -1 : 1);
			}
			e.consume();
		} else {
			super.processMouseWheelEvent(e);
		}
	}
}
