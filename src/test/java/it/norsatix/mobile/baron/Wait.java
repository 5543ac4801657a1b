package it.norsatix.mobile.baron;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, while the app's worker threads talk to the service stand-in. */
final class Wait {
	static void until(BooleanSupplier condition) {
		// counted, not clocked: the sandbox's clock stands still while the looper idles
		for (int i = 0; i < 750; i++) {
			// The looper idles before each check so results posted by worker threads get
			// delivered.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting");
	}
}
