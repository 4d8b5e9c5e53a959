/*
 * Checked error FumAppProxy throws for binding, state and remote-call failures, usually wrapping
 * the cause.
 */
package nus.context.fumapp.api;

@SuppressWarnings("serial")
public class FumAppException extends Exception {

	public FumAppException() {

	}

	public FumAppException(String description) {
		super(description);
	}

	public FumAppException(String description, Throwable cause) {
		super(description, cause);
	}
}
