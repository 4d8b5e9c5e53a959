/*
 * Stand-in for the FumApp service, the other app that reads the device's sensors and tells the
 * user's context; it is not had here. It keeps each provider's current context and listeners, and
 * reading() takes the place of the sensors.
 */
package nus.context.fumapp;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nus.context.fumapp.api.ErrorCode;
import nus.context.fumapp.api.FumAppAidlInterface;
import nus.context.fumapp.api.FumAppContextAidlListener;
import nus.context.fumapp.api.FumAppContextEvent;

public class FumAppService extends FumAppAidlInterface.Stub {

	private static final int UNKNOWN_PROVIDER = 1;

	private Map<String, Integer> currentContextMap = new LinkedHashMap<String, Integer>();
	private Map<String, Map<IBinder, FumAppContextAidlListener>> providerToListenerMap = new HashMap<String, Map<IBinder, FumAppContextAidlListener>>();

	public FumAppService(String... providers) {
		for (String provider : providers) {
			currentContextMap.put(provider, FumAppContextEvent.UNKNOWN);
			providerToListenerMap.put(provider, new LinkedHashMap<IBinder, FumAppContextAidlListener>());
		}
	}

	public synchronized List<String> getProviders(ErrorCode status) {
		return new ArrayList<String>(currentContextMap.keySet());
	}

	public synchronized void addContextListener(FumAppContextAidlListener listener, String provider, ErrorCode status) {
		Map<IBinder, FumAppContextAidlListener> listenerMap = listenersOf(provider, status);
		if (listenerMap != null) {
			listenerMap.put(listener.asBinder(), listener);
		}
	}

	public synchronized void removeContextListener(FumAppContextAidlListener listener, String provider, ErrorCode status) {
		Map<IBinder, FumAppContextAidlListener> listenerMap = listenersOf(provider, status);
		if (listenerMap != null) {
			listenerMap.remove(listener.asBinder());
		}
	}

	public synchronized int getCurrentContext(String provider, ErrorCode status) {
		return listenersOf(provider, status) == null ? FumAppContextEvent.UNKNOWN : currentContextMap.get(provider);
	}

	/**
	 * A sensor reading: it becomes the provider's current context and goes to each of its listeners.
	 * A provider the service doesn't hold has no sensor, so its reading is dropped.
	 */
	public synchronized void reading(String provider, int context) throws RemoteException {
		Map<IBinder, FumAppContextAidlListener> listenerMap = providerToListenerMap.get(provider);
		if (listenerMap == null) {
			return;
		}
		currentContextMap.put(provider, context);
		FumAppContextEvent event = new FumAppContextEvent(context, System.currentTimeMillis());
		for (FumAppContextAidlListener listener : listenerMap.values()) {
			listener.onContextEvent(provider, event);
		}
	}

	private Map<IBinder, FumAppContextAidlListener> listenersOf(String provider, ErrorCode status) {
		Map<IBinder, FumAppContextAidlListener> listenerMap = providerToListenerMap.get(provider);
		if (listenerMap == null) {
			status.setErrorCode(UNKNOWN_PROVIDER);
			status.setErrorString("Unknown provider " + provider);
		}
		return listenerMap;
	}
}
