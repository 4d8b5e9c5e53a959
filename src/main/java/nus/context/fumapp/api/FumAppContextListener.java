/*
 * App callback; FumAppProxy logs rather than propagates anything it throws.
 */
package nus.context.fumapp.api;

public interface FumAppContextListener {
	public void onContextEvent(String provider, FumAppContextEvent event);
}
