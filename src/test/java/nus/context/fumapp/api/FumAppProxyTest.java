/*
 * Checks FumAppProxy against a FumAppService that lives in the same process and is bound through
 * Robolectric's shadow application. JUnit gives each test fresh fields, and the @Before method
 * gives it a fresh binding. Most tests call start(), which idles the main looper so the connection
 * callback runs. They then drive the service's reading() and look at what the proxy's listeners
 * hear or which FumAppException it throws.
 */
package nus.context.fumapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nus.context.fumapp.FumAppService;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FumAppProxyTest {

	private static final ComponentName COMPONENT = new ComponentName("nus.context.fumapp", "FumAppService");

	private Application application = RuntimeEnvironment.getApplication();
	private FumAppService service = new FumAppService("gps", "accel");
	private FumAppProxy proxy = new FumAppProxy(application);
	private List<Boolean> started = new ArrayList<Boolean>();
	private List<String> heard = new ArrayList<String>();
	/**
	 * Records each event as the provider, a space and the context int, so VEHICLE from accel shows
	 * as accel 3.
	 */
	private FumAppContextListener listener = (provider, event) -> heard.add(provider + " " + event.getContext());

	@Before
	public void bindToTheService() {
		bindTo(service);
	}

	/**
	 * Makes Robolectric answer a bindService for this action and package with the given binder
	 * under COMPONENT.
	 */
	private void bindTo(IBinder binder) {
		Intent intent = new Intent("nus.context.fumapp.FUM_APP_INTERFACE").setPackage("nus.context.fumapp");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, COMPONENT, binder);
	}

	/**
	 * The connection callback runs only when the main looper is idled, so once this returns the
	 * proxy is connected and started has heard the result.
	 */
	private void start() throws FumAppException {
		proxy.start(started::add);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertThrows(String message, ThrowingRunnable call) {
		assertEquals(message, Assert.assertThrows(FumAppException.class, call).getMessage());
	}

	@Test
	public void startTellsTheListenerTrue() throws Exception {
		start();
		assertEquals(Arrays.asList(true), started);
	}

	@Test
	public void getProvidersListsTheServicesProviders() throws Exception {
		start();
		assertEquals(Arrays.asList("gps", "accel"), proxy.getProviders());
	}

	@Test
	public void addedListenerHearsEachReading() throws Exception {
		start();
		List<FumAppContextEvent> events = new ArrayList<FumAppContextEvent>();
		proxy.addContextListener((provider, event) -> {
			assertEquals("gps", provider);
			events.add(event);
		}, "gps");
		// No idle is needed here: the service calls the listener inside reading() and stamps the
		// event with System.currentTimeMillis, so the timestamp lies between before and the check.
		long before = System.currentTimeMillis();
		service.reading("gps", FumAppContextEvent.WALKING);
		assertEquals(1, events.size());
		assertEquals(FumAppContextEvent.WALKING, events.get(0).getContext());
		assertTrue(events.get(0).getTimestamp() >= before && events.get(0).getTimestamp() <= System.currentTimeMillis());
	}

	@Test
	public void removedListenerHearsNoMoreOfThatProvider() throws Exception {
		start();
		proxy.addContextListener(listener, "gps");
		proxy.addContextListener(listener, "accel");
		// Removal is per provider: the listener stays on accel, so only the VEHICLE reading there
		// is heard.
		proxy.removeContextListener(listener, "gps");
		service.reading("gps", FumAppContextEvent.IDLE);
		service.reading("accel", FumAppContextEvent.VEHICLE);
		assertEquals(Arrays.asList("accel 3"), heard);
	}

	@Test
	public void getCurrentContextGivesTheLastReading() throws Exception {
		start();
		assertEquals(FumAppContextEvent.UNKNOWN, proxy.getCurrentContext("gps"));
		service.reading("gps", FumAppContextEvent.VEHICLE);
		assertEquals(FumAppContextEvent.VEHICLE, proxy.getCurrentContext("gps"));
	}

	@Test
	public void stopWithdrawsEveryRegistrationOfAListenerAndEndsTheCalls() throws Exception {
		start();
		proxy.addContextListener(listener, "gps");
		proxy.addContextListener(listener, "accel");
		// One stop drops both registrations of the listener, and afterwards the proxy acts as if
		// it had never been started.
		proxy.stop();
		service.reading("gps", FumAppContextEvent.IDLE);
		service.reading("accel", FumAppContextEvent.IDLE);
		assertEquals(Arrays.asList(), heard);
		assertThrows("FumApp has not started yet, did you call start()?", () -> proxy.getProviders());
	}

	@Test
	public void callsWaitForStartAndStartsWhileBindingAreToldTogether() throws Exception {
		assertThrows("FumApp has not started yet, did you call start()?", () -> proxy.getCurrentContext("gps"));
		// Both starts arrive while binding is pending, so neither is told yet, and calls made in
		// between throw the not-started exception.
		proxy.start(started::add);
		proxy.start(started::add);
		assertThrows("FumApp has not started yet, did you call start()?", () -> proxy.addContextListener(listener, "gps"));
		assertEquals(Arrays.asList(), started);
		// Idling tells both waiting starts true in one go; a start made once connected is told at
		// once, with no idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(true, true), started);
		proxy.start(started::add);
		assertEquals(Arrays.asList(true, true, true), started);
	}

	@Test
	public void nullBinderTellsEveryWaitingStartFalse() throws Exception {
		// With a null binder, both the start queued here and the one inside start() are told
		// false.
		bindTo(null);
		proxy.start(started::add);
		start();
		assertEquals(Arrays.asList(false, false), started);
	}

	@Test
	public void nonZeroStatusBecomesFumAppException() throws Exception {
		start();
		// The service sets code 1 and the text Unknown provider wifi; the proxy throws this as the
		// code, a colon, a space and the text.
		assertThrows("1: Unknown provider wifi", () -> proxy.getCurrentContext("wifi"));
		assertThrows("1: Unknown provider wifi", () -> proxy.addContextListener(listener, "wifi"));
	}

	@Test
	public void reconnectSendsRegistrationsAgainAndTellsWaitingStart() throws Exception {
		start();
		proxy.addContextListener(listener, "gps");
		// Calls the proxy's own ServiceConnection by hand to act out the service going away and
		// coming back.
		ServiceConnection connection = shadowOf(application).getBoundServiceConnections().get(0);
		connection.onServiceDisconnected(COMPONENT);
		assertThrows("FumApp has crashed unexpectedly", () -> proxy.getProviders());
		proxy.start(started::add);
		FumAppService restarted = new FumAppService("gps");
		connection.onServiceConnected(COMPONENT, restarted);
		assertEquals(Arrays.asList(true, true), started);
		// The new binder reaches the listener, so the proxy sent the gps registration again on
		// reconnect.
		restarted.reading("gps", FumAppContextEvent.WALKING);
		assertEquals(Arrays.asList("gps 2"), heard);
	}

	@Test
	public void parcelablesComeBackWhole() {
		Parcel parcel = Parcel.obtain();
		new ErrorCode(7, "broken").writeToParcel(parcel, 0);
		new FumAppContextEvent(FumAppContextEvent.IDLE, 1234L).writeToParcel(parcel, 0);
		// A Parcel reads back in the order it was written, so the position is rewound and the
		// ErrorCode is read before the event.
		parcel.setDataPosition(0);
		ErrorCode status = ErrorCode.CREATOR.createFromParcel(parcel);
		FumAppContextEvent event = FumAppContextEvent.CREATOR.createFromParcel(parcel);
		assertEquals(7, status.errorCode());
		assertEquals("broken", status.errorString());
		assertEquals(FumAppContextEvent.IDLE, event.getContext());
		assertEquals(1234L, event.getTimestamp());
		parcel.recycle();
	}
}
