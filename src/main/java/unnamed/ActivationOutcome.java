/*
 * Immutable value holding an installation key and a status string, compared and hashed on both.
 */
package unnamed;

public final class ActivationOutcome {

	public final String status;

	public final String installationKey;

	/**
	 * Arguments come key first, then status, which is the reverse of the field order.
	 */
	public ActivationOutcome (String installationKey, String status) {
		this.status = status;
		this.installationKey = installationKey;
	}

	@Override
	public final boolean equals (Object o) {
		if (this == o) return true;
		if (!(o instanceof ActivationOutcome)) return false;
		ActivationOutcome that = (ActivationOutcome) o;
		// Both fields must be non-null: a null installationKey or status throws
		// NullPointerException here and in hashCode.
		return installationKey.equals(that.installationKey) && status.equals(that.status);
	}

	@Override
	public final int hashCode () {
		int result = installationKey.hashCode();
		result = 31 * result + status.hashCode();
		return result;
	}

	@Override
	public final String toString () {
		return "ActivationOutcome(installationKey=" + installationKey + ", status=" + status + ')';
	}
}
