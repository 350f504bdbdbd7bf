/*
 * Immutable value holding a pairing poll's status, an optional activation secret and expiry, and a
 * preparation stage. Equality, hashing and the text form all go field by field.
 */
package unnamed;

import java.time.Instant;

public final class PairingPoll {
	public final String status;
	public final String activationSecret;
	public final Instant expiresAt;
	public final String preparationStage;
	public PairingPoll(String status, String activationSecret, Instant expiresAt, String preparationStage){
		this.status=status;
		this.activationSecret=activationSecret;
		this.expiresAt=expiresAt;
		this.preparationStage=preparationStage;
	}
	public final boolean equals(Object other){
		if(this==other){
			return true;
		}
		if(!(other instanceof PairingPoll)){
			return false;
		}
		PairingPoll o=(PairingPoll)other;
		// status and preparationStage are compared directly, so they must be non-null. The secret
		// and the expiry may be null.
		if(!this.status.equals(o.status)){
			return false;
		}
		if(!CommonUtils.areEqual(activationSecret,o.activationSecret)){
			return false;
		}
		if(!CommonUtils.areEqual(expiresAt,o.expiresAt)){
			return false;
		}
		if(!preparationStage.equals(o.preparationStage)){
			return false;
		}
		return true;
	}
	/**
	 * Combines the fields in order with factor 31, and a null secret or expiry adds 0. Instances
	 * that are equal under equals therefore hash alike.
	 */
	public final int hashCode(){
		int i0=status.hashCode()*31;
		String secret=this.activationSecret;
		int i1=((i0+(secret==null?0:secret.hashCode()))*31);
		Instant expiry=this.expiresAt;
		i1=((i1+(expiry==null?0:expiry.hashCode()))*31);
		i1=i1+preparationStage.hashCode();
		return(i1);
	}
	public final String toString(){
		String text=("PairingPoll(status="+status);
		text+=(", activationSecret="+activationSecret);
		text+=(", expiresAt="+expiresAt);
		text+=(", preparationStage="+preparationStage);
		return(text+")");
	}
}
