/*
 * Runs one whole client session against a FumAppService inside Robolectric. The service answers
 * the bind intent, the proxy is started, and the main looper is idled so the connection arrives.
 * One listener is then added to every listed provider. Each reading from the readings property
 * goes to the service, which calls the listener at once, and then the provider's current context
 * is printed.
 */
package nus.context.fumapp.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import nus.context.fumapp.FumAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: an app reads the user's context from the FumApp service's stand-in, with
 * Robolectric as the Android host. Run it with
 * mvn -q test -Dtest=FumAppExample -Dproviders=gps,accel -Dreadings=gps:WALKING,accel:IDLE
 */
@RunWith(RobolectricTestRunner.class)
public class FumAppExample {

	/**
	 * A context int is its position in this list: get turns an event's int into a name, and
	 * indexOf turns a reading's name back into the int.
	 */
	static final List<String> CONTEXT_NAMES = Arrays.asList("UNKNOWN", "IDLE", "WALKING", "VEHICLE");

	@Test
	public void run() throws Exception {
		// The host's part: the FumApp service answers the proxy's bind intent.
		FumAppService service = new FumAppService(System.getProperty("providers", "").split(","));
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("nus.context.fumapp.FUM_APP_INTERFACE").setPackage("nus.context.fumapp");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("nus.context.fumapp", "FumAppService"), service);

		// The app's part.
		FumAppProxy proxy = new FumAppProxy(application.getApplicationContext());
		proxy.start(status -> System.out.println("started: " + status));
		// Runs the posted connection callback; until then the proxy is still binding, and
		// getProviders would throw the not-started FumAppException.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> providers = proxy.getProviders();
		System.out.println("providers: " + providers);

		FumAppContextListener listener = (provider, event) -> System.out.println("event: " + provider + " "
				+ CONTEXT_NAMES.get(event.getContext()) + " at " + event.getTimestamp());
		for (String provider : providers) {
			proxy.addContextListener(listener, provider);
		}
		for (String reading : System.getProperty("readings", "").split(",")) {
			// A reading such as gps:WALKING splits into the provider gps and the name WALKING,
			// which becomes reading("gps", 2).
			String[] parts = reading.split(":");
			service.reading(parts[0], CONTEXT_NAMES.indexOf(parts[1]));
			try {
				System.out.println("current context of " + parts[0] + ": "
						+ CONTEXT_NAMES.get(proxy.getCurrentContext(parts[0])));
			} catch (FumAppException e) {
				// A provider the service doesn't hold, say wifi, ends here with the message 1:
				// Unknown provider wifi.
				System.out.println(e.getMessage());
			}
		}
		for (String provider : providers) {
			proxy.removeContextListener(listener, provider);
		}
		proxy.stop();
	}
}
