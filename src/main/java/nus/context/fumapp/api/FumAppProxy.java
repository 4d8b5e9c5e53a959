/*
 * Binds to the context service and forwards calls over AIDL. A state field (STOPPED, STARTING,
 * STARTED, CRASHED), read and written under the instance lock, decides whether a call throws,
 * queues or proceeds. start queues FumAppServiceListeners until the connection callback reports
 * success or failure. Registered context listeners are kept in two maps, listener to Binder
 * wrapper and provider to listeners. Those maps let the proxy register them again when the service
 * reconnects after a crash, and deregister them on stop.
 */
package nus.context.fumapp.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FumAppProxy implements FumAppInterface {

	/**
	 * Connection states; the public methods and connection callbacks all change them while holding
	 * this proxy's monitor.
	 */
	private static final int STARTING = 1;
	private static final int STARTED = 2;
	private static final int CRASHED = 3;
	private static final int STOPPED = 4;

	private Context applicationContext;
	/**
	 * Non-null only while state is STARTED; every path that leaves STARTED sets it back to null.
	 */
	private FumAppAidlInterface fumAppAidlInterface;
	/**
	 * Start callers waiting for the binding outcome; drained and cleared on each handled connect
	 * callback.
	 */
	private List<FumAppServiceListener> startListenerList;
	/**
	 * One Binder wrapper per app listener, reused across providers so the service always sees the
	 * same callback object for that listener.
	 */
	private Map<FumAppContextListener, FumAppContextAidlListener> contextListenerMap;
	/**
	 * Provider to its registered listeners, replayed by registerAllContextListeners and walked by
	 * deregisterAllContextListeners.
	 */
	private Map<String, List<FumAppContextListener>> providerToListenerMap;
	/**
	 * Kept so stop and finalize unbind the same ServiceConnection that was bound.
	 */
	private FumAppConnection connection;
	private int state;

	public FumAppProxy(Context context) {
		if (context == null) {
			throw new NullPointerException("Context cannot be null");
		}
		applicationContext = context;
		initDataStructures();
		state = STOPPED;
		fumAppAidlInterface = null;
	}

	private void initDataStructures() {
		startListenerList = new LinkedList<FumAppServiceListener>();
		contextListenerMap = new HashMap<FumAppContextListener, FumAppContextAidlListener>();
		providerToListenerMap = new HashMap<String, List<FumAppContextListener>>();
	}

	/**
	 * Called by stop, so start listeners still queued at that point are dropped without being told
	 * the outcome.
	 */
	private void clearDataStructures() {
		startListenerList.clear();
		contextListenerMap.clear();
		providerToListenerMap.clear();
	}

	private class FumAppConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Locking the proxy makes these callbacks wait for, and not interleave with, any
			// synchronized public method.
			synchronized (FumAppProxy.this) {
				// Only STARTING (first connect) and CRASHED (reconnect after the service died)
				// continue; late callbacks for a stopped or already connected proxy are ignored.
				if (state == STARTED || state == STOPPED) {
					return;
				}

				// A null binder counts as a failed start: queued listeners get false and the proxy
				// stays CRASHED.
				if (binder == null) {
					fumAppAidlInterface = null;
					state = CRASHED;
					for (FumAppServiceListener startListener : startListenerList) {
						startListener.onFumAppStarted(false);
					}
					startListenerList.clear();
					return;
				}

				// The interface must be assigned before registerAllContextListeners, which calls
				// through it. Re-registration also runs before the start listeners are told, so
				// earlier registrations are active when they run.
				fumAppAidlInterface = FumAppAidlInterface.Stub.asInterface(binder);
				state = STARTED;
				registerAllContextListeners();
				for (FumAppServiceListener startListener : startListenerList) {
					startListener.onFumAppStarted(true);
				}
				startListenerList.clear();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			synchronized (FumAppProxy.this) {
				// Moving to CRASHED makes the public calls throw and makes start queue its
				// listener until Android reconnects and onServiceConnected runs.
				if (state == STOPPED || state == CRASHED) {
					return;
				}

				fumAppAidlInterface = null;
				state = CRASHED;
			}
		}
	}

	/**
	 * Binder stub handed to the service; each incoming event is forwarded to the wrapped app
	 * listener.
	 */
	private class FumAppContextAidlListenerImpl extends FumAppContextAidlListener.Stub {
		private FumAppContextListener listener;

		public FumAppContextAidlListenerImpl(FumAppContextListener listener) {
			this.listener = listener;
		}

		public void onContextEvent(String provider, FumAppContextEvent event) {
			try {
				listener.onContextEvent(provider, event);
			} catch (Exception e) {
				Log.e("FumApp", "FumAppProxy: Exception while calling context listener", e);
			}
		}
	}

	// @see FumAppInterface
	public synchronized void start(FumAppServiceListener listener) throws FumAppException {
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}

		if (state == STARTING || state == CRASHED) {
			// Invoke user listener when binding thread calls
			// our service connected call back
			startListenerList.add(listener);
			return;
		}

		// Already connected: the listener runs at once on the caller's thread, while this proxy's
		// lock is still held.
		if (state == STARTED) {
			listener.onFumAppStarted(true);
			return;
		}

		try {
			// Locate fumApp
			Intent intent = new Intent();
			intent.setAction("nus.context.fumapp.FUM_APP_INTERFACE");
			// The explicit package limits the bind to that one application's service.
			intent.setPackage("nus.context.fumapp");
			this.connection = new FumAppConnection();

			if (!applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
				throw new FumAppException("Unable to bind to fumApp service");
			}
			// The listener is queued and state becomes STARTING only after bindService returns
			// true, so a failed bind leaves state STOPPED.
			startListenerList.add(listener);
			state = STARTING;
		} catch (SecurityException e) {
			throw new FumAppException("FumApp Service not available, have you installed it?", e);
		} catch (Exception e) {
			throw new FumAppException("Unknown problem while starting fumApp, check the log", e);
		}

	}

	public synchronized void stop() throws FumAppException {
		if (state == STOPPED) {
			return;
		}

		try {
			// Stop listening for contexts
			if (state == STARTED) {
				// Deregistering needs fumAppAidlInterface, which is non-null only in STARTED.
				deregisterAllContextListeners();
			}
			applicationContext.unbindService(connection);
		} catch (SecurityException e) {
			throw new FumAppException("FumApp Service unavailable or uninstalled", e);
		} catch (Exception e) {
			throw new FumAppException("Unknown problem while stopping fumApp, check the log", e);
		} finally {
			connection = null;
			fumAppAidlInterface = null;
			clearDataStructures();
			state = STOPPED;
		}
	}

	/**
	 * Sends a remote remove for every (provider, listener) pair in providerToListenerMap, using
	 * the stored wrapper. A failing pair is logged and skipped so the rest are still tried.
	 */
	private void deregisterAllContextListeners() {
		Set<String> providerSet = providerToListenerMap.keySet();
		for (String provider : providerSet) {
			List<FumAppContextListener> listenerList = providerToListenerMap.get(provider);
			for (FumAppContextListener listener : listenerList) {
				FumAppContextAidlListener aidlListener = contextListenerMap.get(listener);
				ErrorCode status = new ErrorCode();
				try {
					fumAppAidlInterface.removeContextListener(aidlListener, provider, status);
				} catch (Exception e) {
					Log.e("FumApp", "Unable to deregister a context listener", e);
					// Don't want to throw exception in this case
					continue;
				}

				if (status.errorCode() != 0) {
					// Found no way to signal the calling user
					// that something went wrong.
				}

			}
		}
	}

	/**
	 * Mirror of deregisterAllContextListeners, run from onServiceConnected under the lock to
	 * restore registrations on the new connection; failures are logged per pair.
	 */
	private void registerAllContextListeners() {
		Set<String> providerSet = providerToListenerMap.keySet();
		for (String provider : providerSet) {
			List<FumAppContextListener> listenerList = providerToListenerMap.get(provider);
			for (FumAppContextListener listener : listenerList) {
				FumAppContextAidlListener aidlListener = contextListenerMap.get(listener);
				ErrorCode status = new ErrorCode();
				try {
					fumAppAidlInterface.addContextListener(aidlListener, provider, status);
				} catch (Exception e) {
					Log.e("FumApp", "Unable to register a context listener", e);
					continue;
				}
				if (status.errorCode() != 0) {
				}
			}
		}
	}

	/**
	 * Validates, checks state, skips duplicates, registers remotely, and updates the local maps
	 * only after the service accepts, so they never list a rejected listener.
	 */
	public synchronized void addContextListener(FumAppContextListener listener, String provider)
			throws FumAppException {
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}

		if (provider == null) {
			throw new NullPointerException("Provider cannot be null");
		}

		if (state == STARTING || state == STOPPED) {
			throw new FumAppException("FumApp has not started yet, did you call start()?");
		}

		if (state == CRASHED) {
			throw new FumAppException("FumApp has crashed unexpectedly");
		}

		ErrorCode status = new ErrorCode();

		FumAppContextAidlListener aidlListener;
		try {
			List<FumAppContextListener> listenerList = providerToListenerMap.get(provider);
			if (listenerList != null) {
				// The same listener on the same provider is a silent no-op with no remote call.
				if (listenerList.contains(listener)) {
					return;
				}
			}

			// contextListenerMap keeps one wrapper per listener. Adding a listener for a second
			// provider registers the stored wrapper.
			aidlListener = contextListenerMap.get(listener);
			if (aidlListener == null) {
				aidlListener = new FumAppContextAidlListenerImpl(listener);
			}
			// Example: L was added for provider a with wrapper W. Adding L for b finds W and
			// registers it for b, giving providerToListenerMap {a:[L], b:[L]} and
			// contextListenerMap {L:W}.
			fumAppAidlInterface.addContextListener(aidlListener, provider, status);
		} catch (DeadObjectException e) {
			throw new FumAppException("FumApp has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new FumAppException("Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new FumAppException("Unknown problem while registering listener", e);
		}

		if (status.errorCode() != 0) {
			// The message is the code and string joined, e.g. code 3 with text x gives "3: x".
			throw new FumAppException(status.errorCode() + ": " + status.errorString());
		}

		List<FumAppContextListener> listenerList = providerToListenerMap.get(provider);
		if (listenerList == null) {
			listenerList = new LinkedList<FumAppContextListener>();
			providerToListenerMap.put(provider, listenerList);
		}
		listenerList.add(listener);
		contextListenerMap.put(listener, aidlListener);
	}

	/**
	 * A listener that was never added has no wrapper and returns quietly. Its wrapper stays in
	 * contextListenerMap after removal, so adding it again reuses the same wrapper.
	 */
	public synchronized void removeContextListener(FumAppContextListener listener, String provider)
			throws FumAppException {
		if (listener == null) {
			throw new NullPointerException("Listener cannot be null");
		}

		if (provider == null) {
			throw new NullPointerException("Provider cannot be null");
		}

		if (state == STARTING || state == STOPPED) {
			throw new FumAppException("FumApp has not started yet, did you call start()?");
		}

		if (state == CRASHED) {
			throw new FumAppException("FumApp has crashed unexpectedly");
		}

		ErrorCode status = new ErrorCode();

		FumAppContextAidlListener aidlListener;
		try {
			aidlListener = contextListenerMap.get(listener);
			if (aidlListener == null) {
				return;
			}
			fumAppAidlInterface.removeContextListener(aidlListener, provider, status);
		} catch (DeadObjectException e) {
			throw new FumAppException("FumApp has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new FumAppException("Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new FumAppException("Unknown problem while unregistering listener", e);
		}

		if (status.errorCode() != 0) {
			throw new FumAppException(status.errorCode() + ": " + status.errorString());
		}

		// The local list changes only after the service reports success.
		List<FumAppContextListener> listenerList = providerToListenerMap.get(provider);
		if (listenerList != null) {
			listenerList.remove(listener);
		}
	}

	/**
	 * Requires STARTED and returns the list exactly as the service gave it.
	 */
	public synchronized List<String> getProviders() throws FumAppException {
		if (state == STARTING || state == STOPPED) {
			throw new FumAppException("FumApp has not started yet, did you call start()?");
		}

		if (state == CRASHED) {
			throw new FumAppException("FumApp has crashed unexpectedly");
		}

		List<String> providerList;
		ErrorCode status = new ErrorCode();
		try {
			providerList = fumAppAidlInterface.getProviders(status);
		} catch (DeadObjectException e) {
			throw new FumAppException("FumApp has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new FumAppException("Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new FumAppException("Unknown problem while getting provider list, check log", e);
		}

		if (status.errorCode() != 0) {
			throw new FumAppException(status.errorCode() + ": " + status.errorString());
		}

		return providerList;
	}

	/**
	 * Requires STARTED and a non-null provider; returns the service's int once the status code is
	 * 0.
	 */
	public synchronized int getCurrentContext(String provider) throws FumAppException {
		if (provider == null) {
			throw new NullPointerException("Provider cannot be null");
		}

		if (state == STARTING || state == STOPPED) {
			throw new FumAppException("FumApp has not started yet, did you call start()?");
		}

		if (state == CRASHED) {
			throw new FumAppException("FumApp has crashed unexpectedly");
		}

		ErrorCode status = new ErrorCode();
		int currentContext;
		try {
			currentContext = fumAppAidlInterface.getCurrentContext(provider, status);
		} catch (DeadObjectException e) {
			throw new FumAppException("FumApp has crashed unexpectedly", e);
		} catch (RemoteException e) {
			throw new FumAppException("Perhaps size of args/return value > 1 MB max", e);
		} catch (Exception e) {
			throw new FumAppException("Unknown problem while getting current context, check log", e);
		}

		if (status.errorCode() != 0) {
			throw new FumAppException(status.errorCode() + ": " + status.errorString());
		}

		return currentContext;
	}

	// Try very hard to unregister listeners
	@Override
	protected void finalize() throws Throwable {
		try {
			// Only a STARTED proxy has an interface to deregister through.
			if (state != STARTED) {
				return;
			}
			deregisterAllContextListeners();
			applicationContext.unbindService(connection);
		} finally {
			// Runs whether or not deregistering or unbinding threw.
			super.finalize();
		}
	}
}
