package com.pelrorio.example;

import com.pelrorio.adman.IAdman;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the README's library example against the stand-ins and prints what happened:
 * mvn test -Dtest=ExampleRun [-Dexample.vast=inline.xml] [-Dadserver.dir=DIR]. Not part of the
 * test suite (its name is not a test name).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        try (Host host = new Host()) {
            ExampleActivity activity = host.launch(System.getProperty("example.vast", "inline.xml"));
            Host.runUntil(Host::ended, 30000);
            IAdman adman = activity.adman;
            System.out.println("== events");
            for (String event : Host.events()) System.out.println(event);
            System.out.println("== ad: " + adman.getMetadata() + ", VAST history: "
                    + (adman.getVASTHistory() == null ? 0 : adman.getVASTHistory().size()));
        }
    }
}
