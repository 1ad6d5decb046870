package com.telsarix.com;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ScratchATest {
	@Test public void t() {
		try { AppHost.start(); } catch (Throwable e) { e.printStackTrace(); }
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) System.out.println("LEFT " + i);
	}
}
