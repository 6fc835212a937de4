package de.selvodor.tools.gui;

import de.selvodor.tools.FinishableThread;

/**
 * The run thread of a main window: calls the window's step() every getSleepDelay() milliseconds while the window is
 * visible and its run is not paused.
 * <p>
 * step() is called on this thread, not on the event thread: the window's step() hands to the event thread whatever
 * touches Swing.
 */
public class GameThread extends FinishableThread {

	private final ApplicationMainWindow mainWindow;
	/** When the next step is due (System.currentTimeMillis()), so that steps keep their rhythm. */
	private long nextStepMillis = 0;

	public GameThread(ApplicationMainWindow mainWindow) {
		super("GameThread");
		this.mainWindow = mainWindow;
		// The thread must not keep the application alive once the window is gone.
		setDaemon(true);
	}

	/**
	 * One step of the window (unless paused or not shown), then the delay until the next one.
	 */
	@Override
	protected long runStep() throws InterruptedException {
		long start = System.currentTimeMillis();
		if (!mainWindow.isRunPaused() && mainWindow.isVisible()) {
			mainWindow.step();
		}
		long delay = Math.max(1, mainWindow.getSleepDelay());
		nextStepMillis = (0 == nextStepMillis || nextStepMillis + delay < start) ? start + delay : nextStepMillis + delay;
		return Math.max(1, nextStepMillis - System.currentTimeMillis());
	}
}
