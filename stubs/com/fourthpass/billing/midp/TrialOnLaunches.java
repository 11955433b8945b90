/*
 * Plain stand-in for the trial/billing library, which is not served by any registry. It answers
 * unpaid: every launch is counted in this stand-in's own record store, and once LAUNCHES_ALLOWED
 * launches are used up the trial reports expired.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

	/** Launches a player gets before the trial expires. */
	public static final int LAUNCHES_ALLOWED = 5;

	private static final String STORE = "trialOnLaunches";

	private static int launches;

	/**
	 * Counts this launch. Returns true, expired, when it is past the allowance.
	 */
	public static boolean expirationOnLaunches(MIDlet midlet) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(new byte[1], 0, 1);
			}
			launches = store.getRecord(1)[0] + 1;
			store.setRecord(1, new byte[] { (byte) Math.min(launches, 127) }, 0, 1);
			store.closeRecordStore();
		} catch (Exception e) {
			launches = LAUNCHES_ALLOWED + 1;
		}
		return aptxsCheckedExpiration();
	}

	/**
	 * True once the launches counted so far are past the allowance.
	 */
	public static boolean aptxsCheckedExpiration() {
		return launches > LAUNCHES_ALLOWED;
	}
}
