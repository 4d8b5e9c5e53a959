/*
 * Client API for the context service. In FumAppProxy, start binds asynchronously and reports
 * through FumAppServiceListener. The provider and listener calls require a started connection, and
 * stop releases it.
 */
package nus.context.fumapp.api;

import java.util.List;

public interface FumAppInterface {
	public void start(FumAppServiceListener listener) throws FumAppException;

	public void stop() throws FumAppException;

	public List<String> getProviders() throws FumAppException;

	public void addContextListener(FumAppContextListener listener, String provider)
			throws FumAppException;

	public void removeContextListener(FumAppContextListener listener, String provider)
			throws FumAppException;

	public int getCurrentContext(String provider) throws FumAppException;
}
