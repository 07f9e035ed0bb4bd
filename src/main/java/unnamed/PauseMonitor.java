package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * Watches for stalls of the program and, after one, sends hide and
 * show notifications to the canvas.
 *
 */

public final class PauseMonitor extends Thread {
	/**
	 * The last time the thread ticked.
	 */
	private long lastTick = System.currentTimeMillis();
	/**
	 * Total elapsed time for all pause intervals.
	 */
	private static long totalPaused = 0;
	/**
	 * Check for device paused at regular intervals.
	 *
	 */

	public final void run() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// Each wake-up more than SDKMIDlet.frameSleepLimit ms after the last one counts as a stall; the gap is
		// added to the total and the canvas gets hide and then show 200 ms later.
		while (SDKMIDlet.isRunning()) {
			if (System.currentTimeMillis() - lastTick > SDKMIDlet.frameSleepLimit) {
				totalPaused += System.currentTimeMillis() - lastTick;
				MainCanvas.getInstance().hideNotify();
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
				}
				MainCanvas.getInstance().showNotify();
			}
			// The time is stamped after any notify pair, so the notifications themselves are not
			// counted as a stall on the next check.
			lastTick = System.currentTimeMillis();
			try {
				Thread.sleep(500L);
			} catch (Exception e) {
			}
		}
	}
}
