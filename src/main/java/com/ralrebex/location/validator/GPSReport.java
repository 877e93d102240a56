package com.ralrebex.location.validator;

/**
 * The outcome of one validation: success, or the first rule that failed.
 */
public class GPSReport {

	public enum ErrorReason {
		NONE, SATELLITES, DOP, ACCURACY, DISTANCE
	}

	private final ErrorReason errorReason;

	GPSReport(ErrorReason errorReason) {
		this.errorReason = errorReason;
	}

	public boolean isSuccess() {
		return errorReason == ErrorReason.NONE;
	}

	public ErrorReason getErrorReason() {
		return errorReason;
	}

	@Override
	public String toString() {
		return "GPSReport [" + errorReason + "]";
	}
}
