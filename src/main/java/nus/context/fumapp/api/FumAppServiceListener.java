/*
 * Receives a start outcome: true once connected, false for a null binder.
 */
package nus.context.fumapp.api;

public interface FumAppServiceListener {
	public void onFumAppStarted(boolean status);
}
