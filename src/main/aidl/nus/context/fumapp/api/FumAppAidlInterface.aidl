package nus.context.fumapp.api;

import nus.context.fumapp.api.ErrorCode;
import nus.context.fumapp.api.FumAppContextAidlListener;

/**
 * The FumApp service's Binder interface. Each call reports through status; non-zero is failure.
 */
interface FumAppAidlInterface {
	List<String> getProviders(out ErrorCode status);

	void addContextListener(FumAppContextAidlListener listener, String provider, out ErrorCode status);

	void removeContextListener(FumAppContextAidlListener listener, String provider, out ErrorCode status);

	int getCurrentContext(String provider, out ErrorCode status);
}
