/*
 * Checks FactoryResetDetector against SeServer and RootPaService. Each test builds a detector
 * through ExampleMain.detector and then reads back the requests SeServer logged. setUp marks the
 * root container absent, so a reset is seen unless a test marks it present again. The cases are a
 * full reset, a present container, an unknown device or one without a link, an unaccepted status,
 * and a lock held by another uid.
 */
package com.talnobex.tbase.ota.sppa.ifc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gd.mobicore.pa.ifc.RootPAServiceIfc;
import com.talnobex.tbase.ota.sppa.example.ExampleMain;
import com.talnobex.tbase.ota.sppa.standin.RootPaService;
import com.talnobex.tbase.ota.sppa.standin.SeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FactoryResetDetectorTest {
    private static final String SUID = "00112233445566778899aabbccddeeff";

    private SeServer mSe;
    private RootPaService mRootPa;
    private RootPAServiceIfc mIfc;

    @Before
    public void setUp() throws Exception {
        mSe = new SeServer();
        mRootPa = Robolectric.setupService(RootPaService.class);
        mIfc = RootPAServiceIfc.Stub.asInterface(mRootPa.onBind(null));
        mRootPa.setRootContainer(false);
    }

    @After
    public void tearDown() {
        mSe.stop();
    }

    private void detect(String suid) throws Exception {
        ExampleMain.detector(mSe, suid, mIfc).detectFactoryReset();
    }

    @Test
    public void resetDeletesTheDeviceThenPostsToTheLinkedUrl() throws Exception {
        mSe.addDevice(SUID, true);

        detect(SUID);
        assertEquals(2, mSe.received().size());
        // The DELETE path carries the SUID as given, and the POST goes to that device's containers
        // path, with the body starting on the next line.
        assertEquals("DELETE /se/" + SUID, mSe.received().get(0));
        assertTrue(mSe.received().get(1).startsWith("POST /se/" + SUID + "/containers\n<ContentManagementResponse"));
    }

    @Test
    public void presentRootContainerSendsNothing() throws Exception {
        mRootPa.setRootContainer(true);
        mSe.addDevice(SUID, true);

        detect(SUID);
        assertTrue(mSe.received().isEmpty());
    }

    @Test
    public void unknownDeviceOrNoLinkEndsQuietly() throws Exception {
        mSe.addDevice(SUID, false);

        // "ffff" is not registered: the detector still sends the DELETE for it but nothing after
        // it, and the same holds for the registered device without a link.
        detect("ffff");
        detect(SUID);
        assertEquals(Arrays.asList("DELETE /se/ffff", "DELETE /se/" + SUID), mSe.received());
    }

    @Test(expected = IOException.class)
    public void anotherStatusIsAnError() throws Exception {
        // An empty SUID gets SeServer to answer with a status that the detector turns into
        // IOException.
        detect("");
    }

    @Test
    public void unexpectedCmpResultThrowsAndSendsNothing() throws Exception {
        mSe.addDevice(SUID, true);
        // With uid 4242 holding the lock, the detector's CMP step gives an unexpected result and
        // throws IllegalStateException before sending anything to the SE.
        mIfc.acquireLock(4242);

        try {
            detect(SUID);
            throw new AssertionError("no IllegalStateException");
        } catch(IllegalStateException e) {
            assertTrue(mSe.received().isEmpty());
        }
    }
}
