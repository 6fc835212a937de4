package de.selvodor.tools;

import de.selvodor.tools.log.Logger;

/**
 * A thread running a loop of steps until {@link #finish()} is called: a subclass does one step
 * in {@link #runStep()} and returns how long to wait before the next one.
 */
public abstract class FinishableThread extends Thread {

	/** Pause after a step that threw, so that a failing step does not spin. */
	private static final long PAUSE_AFTER_FAILURE_MILLIS = 100;

	private volatile boolean finished = false;
	private final Object sleepLock = new Object();
	private volatile Logger logger = Logger.getLogger(getClass());

	protected FinishableThread(String name) {
		super(name);
	}

	/**
	 * Does one step of the loop.
	 *
	 * @return milliseconds to wait before the next step (0 or less: none)
	 * @throws InterruptedException when the thread was interrupted; ends the loop
	 */
	protected abstract long runStep() throws InterruptedException;

	/**
	 * Runs {@link #runStep()} until finished. An exception of a step is logged and the loop goes on.
	 */
	@Override
	public final void run() {
		logger.debug("Thread " + getName() + " started");
		try {
			while (!finished) {
				long delay;
				try {
					delay = runStep();
				} catch (InterruptedException e) {
					logger.debug("Thread " + getName() + " interrupted");
					break;
				} catch (RuntimeException e) {
					logger.errorWithStackTrace("Step of thread " + getName() + " failed", e);
					delay = PAUSE_AFTER_FAILURE_MILLIS;
				}
				if (delay > 0) {
					waitUnlessFinished(delay);
				}
			}
		} catch (InterruptedException e) {
			logger.debug("Thread " + getName() + " interrupted");
		} finally {
			finished = true;
			logger.debug("Thread " + getName() + " finished");
		}
	}

	/**
	 * Ends the loop after the current step; a pending wait between steps ends at once. Does not
	 * wait for the thread to end.
	 */
	public void finish() {
		finished = true;
		synchronized (sleepLock) {
			sleepLock.notifyAll();
		}
	}

	/** @return true when {@link #finish()} was called or the loop has ended */
	public boolean isFinished() {
		return finished;
	}

	/** Sets the logger for the thread's messages. */
	public void setLogger(Logger logger) {
		if (null != logger) {
			this.logger = logger;
		}
	}

	/** @return the logger for the thread's messages */
	protected Logger getLogger() {
		return logger;
	}

	private void waitUnlessFinished(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (sleepLock) {
			long left = millis;
			while (!finished && left > 0) {
				sleepLock.wait(left);
				left = end - System.currentTimeMillis();
			}
		}
	}
}
