/*
 * startPolling sets the running flag and starts the thread; run then sleeps in 10 ms steps while
 * the flag holds.
 */
package com.fenvalio.android.layers;

public class PollingThread extends Thread {
	private boolean running = false;
	public final void startPolling() {
		this.running = true;
		start();
	}
	
	@Override
	public void run() {
		while (running) {
			try {
				sleep(10L);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
