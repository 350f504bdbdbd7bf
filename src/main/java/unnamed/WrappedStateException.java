/*
 * An IllegalStateException whose getCause returns the public cause field, which stays null until
 * assigned.
 */
package unnamed;

public final class WrappedStateException extends IllegalStateException{
	public Exception cause;
	public final Throwable getCause(){return(this.cause);}
	public WrappedStateException(String desc){super(desc);}
}
