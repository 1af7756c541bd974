/*
 * Checked exception whose message is the fail reason's string form, then ': ', then the detail;
 * the second constructor also keeps a cause.
 */
package com.garvozo.eam.upgrader;

public class UpgradeException extends Exception {
	public UpgradeException(UpgradeAssistant.FailReason reason, String message) {
		super(String.format("%s: %s", reason, message));
	}

	public UpgradeException(UpgradeAssistant.FailReason reason, String message, Exception e) {
		super(String.format("%s: %s", reason, message), e);
	}
}
