package com.oblelia.seeker;

import com.oblelia.seeker.host.HostLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts the real MainActivity through the host, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedApp {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected final HostLauncher host = new HostLauncher();

    @Before
    public void start() {
        host.start(folder.getRoot());
    }

    @After
    public void stop() {
        host.stop();
    }
}
