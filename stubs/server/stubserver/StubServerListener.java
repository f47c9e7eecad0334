/*
 * Starts the stub server (StubServer: the backend, web and Google Reader stand-ins) once per test
 * JVM; surefire registers it as a JUnit RunListener.
 */
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		StubServer.start();
	}

	@Override
	public void testRunFinished(Result result) {
		StubServer.stop();
	}
}
