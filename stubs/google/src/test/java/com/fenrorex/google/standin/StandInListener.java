// Starts the Google stand-in (StandIn) once for the whole test run and points the JVM's proxy ports at it.
package com.fenrorex.google.standin;

import java.nio.file.Paths;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StandInListener extends RunListener {
    private static StandIn standIn;

    @Override public synchronized void testRunStarted(Description description) throws Exception {
        if (standIn != null) return;
        String keystore = System.getProperty("standin.keystore");
        if (keystore == null) throw new IllegalStateException("system property standin.keystore is not set");
        standIn = StandIn.start(0, Paths.get(keystore), "changeit".toCharArray());
        System.setProperty("https.proxyPort", String.valueOf(standIn.proxyPort()));
        System.setProperty("http.proxyPort", String.valueOf(standIn.proxyPort()));
    }

    @Override public synchronized void testRunFinished(Result result) throws Exception {
        if (standIn != null) standIn.close();
        standIn = null;
    }
}
