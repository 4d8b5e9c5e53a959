package nus.context.fumapp.api;

import nus.context.fumapp.api.FumAppContextEvent;

/**
 * Callback the service calls with each context event of a provider the listener is added for.
 */
interface FumAppContextAidlListener {
	void onContextEvent(String provider, in FumAppContextEvent event);
}
