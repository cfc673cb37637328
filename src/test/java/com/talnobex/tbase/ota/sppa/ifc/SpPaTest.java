/*
 * Robolectric tests for SpPa, run against an in-process RootPaService that setUp creates and binds
 * once per test, and in one test against an HTTPS SeServer on loopback. Each test launches
 * ExampleActivity through ExampleMain.launch with a binder, an SE URL and an SM URL, and takes its
 * SpPa. connected() also connects that SpPa and checks for the CONNECTED_ROOTPA state. SpPa's
 * callbacks add every reported ProgressState to mStates, and tests call await with the list and an
 * expected count before checking the states in order. The test also reaches the same RootPaService
 * directly through mIfc, to read the device id or to hold the lock as another uid.
 */
package com.talnobex.tbase.ota.sppa.ifc;

import static com.talnobex.tbase.ota.sppa.example.ExampleMain.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Binder;

import com.gd.mobicore.pa.ifc.RootPAServiceIfc;
import com.gd.mobicore.pa.ifc.SPContainerState;
import com.gd.mobicore.pa.ifc.SPID;
import com.gd.mobicore.pa.ifc.SUID;
import com.talnobex.tbase.ota.sppa.example.ExampleActivity;
import com.talnobex.tbase.ota.sppa.example.ExampleMain;
import com.talnobex.tbase.ota.sppa.ifc.SpPaService.ProgressState;
import com.talnobex.tbase.ota.sppa.standin.RootPaService;
import com.talnobex.tbase.ota.sppa.standin.SeServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpPaTest {
    /**
     * Uid passed to acquireLock so that RootPaService's lock is held by someone else while SpPa
     * tries to provision.
     */
    private static final int OTHER_UID = 4242;

    /**
     * Tests clear this list between phases, so each assertion sees only the states of the latest
     * call.
     */
    private final List<ProgressState> mStates = new ArrayList<ProgressState>();
    private RootPaService mRootPa;
    private RootPAServiceIfc mIfc;
    private SpPa mSpPa;

    @Before
    public void setUp() {
        // onBind ignores its Intent and always returns the same RootPaBinder, so mIfc and every
        // SpPa launched in a test share one RootPA state.
        mRootPa = Robolectric.setupService(RootPaService.class);
        // asInterface returns the binder's own implementation, so calls on mIfc run directly on
        // mRootPa.
        mIfc = RootPAServiceIfc.Stub.asInterface(mRootPa.onBind(null));
    }

    /**
     * Exactly one state must arrive and it must be CONNECTED_ROOTPA; the list is then cleared, so
     * callers start with no states.
     */
    private SpPa connected(String seUrl) throws Exception {
        ExampleActivity app = ExampleMain.launch(mRootPa.onBind(null), seUrl, "http://sm.invalid/");
        mSpPa = app.spPa();
        assertTrue(mSpPa.connect(mStates::add));
        await(mStates, 1);
        assertEquals(Arrays.asList(ProgressState.CONNECTED_ROOTPA), mStates);
        mStates.clear();
        return mSpPa;
    }

    @Test
    public void constructAndConnectReadTheIdentity() throws Exception {
        connected("https://se.invalid/");
        // The SUID is read straight from the RootPA so it can be compared with the one SpPa's
        // AppInfo holds.
        SUID suid = new SUID();
        mIfc.getDeviceId(suid);

        AppInfo info = mSpPa.queryAppInfo();
        assertEquals(8, info.spid());
        assertEquals("Example SP App", info.spAppName());
        assertArrayEquals(suid.suid(), info.suid());
        assertTrue(mSpPa.isReady());
    }

    @Test
    public void queriesAnswerFromTheRootPa() throws Exception {
        connected("https://se.invalid/");

        assertEquals("RootPA stand-in", mSpPa.getVersion().productId());
        // 0x30000 is the CMP value that RootPaService.getVersion puts into the version bundle.
        assertEquals(0x30000, mSpPa.getVersion().version().getInt("CMP"));
        assertArrayEquals(mSpPa.queryAppInfo().suid(), mSpPa.getSuid().suid());
        // Nothing has provisioned yet, and RootPaService reports DOES_NOT_EXIST for any SPID it
        // holds no state for.
        assertEquals(SPContainerState.DOES_NOT_EXIST, mSpPa.getSpCont().state());
    }

    @Test
    public void storeTaAddsATrustletContainer() throws Exception {
        connected("https://se.invalid/");
        byte[] uuid = new byte[16];
        // A UUID of fifteen zero bytes and a final 9, which must come back as the first trustlet
        // container.
        uuid[15] = 9;

        assertTrue(mSpPa.storeTA(new SPID(8), uuid, new byte[] {1, 2}));
        assertArrayEquals(uuid, mSpPa.getSpCont().tcList().get(0).uuid());
        // With a null binary, RootPaService.storeTA answers ILLEGAL_ARGUMENT and SpPa returns
        // false.
        assertFalse(mSpPa.storeTA(new SPID(8), uuid, null));
    }

    @Test
    public void provisionContainersEndsOnFinishedOrAtOnceWhenProvisioned() throws Exception {
        connected("https://se.invalid/");

        assertTrue(mSpPa.provisionContainers(mStates::add));
        // provisionContainers returns before any state is reported, so the first run finishes
        // asynchronously.
        assertTrue(mStates.isEmpty());
        await(mStates, 1);
        assertEquals(Arrays.asList(ProgressState.FINISHED_PROVISIONING), mStates);
        assertEquals(SPContainerState.ACTIVATED, mSpPa.getSpCont().state());

        mStates.clear();
        // The container is now ACTIVATED, so FINISHED_PROVISIONING is already in the list when the
        // call returns, with no await.
        assertTrue(mSpPa.provisionContainers(mStates::add));
        assertEquals(Arrays.asList(ProgressState.FINISHED_PROVISIONING), mStates);
    }

    @Test
    public void disconnectReportsAndUnbinds() throws Exception {
        connected("https://se.invalid/");

        // The DISCONNECTED_ROOTPA state is reported before disconnect returns.
        assertTrue(mSpPa.disconnect(mStates::add));
        assertEquals(Arrays.asList(ProgressState.DISCONNECTED_ROOTPA), mStates);
        assertFalse(mSpPa.isReady());
        // Once SpPa is disconnected, a second disconnect is refused.
        assertFalse(mSpPa.disconnect());
    }

    @Test
    public void exitClearsIdentityAndUnregistersReceivers() throws Exception {
        connected("https://se.invalid/");
        AppInfo info = mSpPa.queryAppInfo();
        // Connecting leaves three receivers registered on the application, and exit must remove
        // them all.
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

        mSpPa.exit();
        // exit resets the AppInfo obtained earlier, so a holder of that object sees an empty name
        // and spid 0.
        assertEquals("", info.spAppName());
        assertEquals(0, info.spid());
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void callsWhileNotConnectedAreRefused() throws Exception {
        // Launched but never connected.
        mSpPa = ExampleMain.launch(mRootPa.onBind(null), "https://se.invalid/", "http://sm.invalid/").spPa();

        assertNull(mSpPa.queryAppInfo());
        assertNull(mSpPa.getVersion());
        assertNull(mSpPa.getSuid());
        assertNull(mSpPa.getSpCont());
        assertFalse(mSpPa.storeTA(new SPID(8), new byte[16], new byte[1]));
        assertFalse(mSpPa.provisionContainers(mStates::add));
        assertFalse(mSpPa.installTa(mStates::add, null, null));
        assertFalse(mSpPa.uninstallTa(mStates::add, null, null));
        assertFalse(mSpPa.disconnect());
        // Refused calls report no state to their callbacks.
        assertTrue(mStates.isEmpty());
    }

    @Test
    public void callsWhileBusyAreRefused() throws Exception {
        connected("https://se.invalid/");
        // Provisioning is still running while the following calls are made, so each of them is
        // refused.
        assertTrue(mSpPa.provisionContainers(mStates::add));

        assertFalse(mSpPa.connect(mStates::add));
        assertFalse(mSpPa.disconnect());
        assertFalse(mSpPa.provisionContainers(mStates::add));
        assertFalse(mSpPa.installTa(mStates::add, null, null));
        assertFalse(mSpPa.uninstallTa(mStates::add, null, null));

        await(mStates, 1);
        assertEquals(Arrays.asList(ProgressState.FINISHED_PROVISIONING), mStates);
        // After FINISHED_PROVISIONING, SpPa accepts calls again.
        assertTrue(mSpPa.disconnect());
    }

    @Test
    public void rootPaErrorIsReportedAndEndsTheOperation() throws Exception {
        connected("https://se.invalid/");
        // A non-zero code makes RootPaService broadcast ERROR after its first progress update
        // instead of provisioning.
        mRootPa.setProvisioningError(7);

        assertTrue(mSpPa.provisionContainers(mStates::add));
        await(mStates, 1);
        assertEquals(Arrays.asList(ProgressState.ERROR_ROOTPA), mStates);
        assertTrue(mSpPa.disconnect());
    }

    @Test
    public void appWithoutMetaDataCannotConnect() throws Exception {
        // With the app's meta-data cleared, connect fails at once: it returns false and reports
        // ERROR_ROOTPA before returning.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = null;
        mSpPa = ExampleMain.launch(mRootPa.onBind(null), "https://se.invalid/", "http://sm.invalid/").spPa();

        assertFalse(mSpPa.connect(mStates::add));
        assertEquals(Arrays.asList(ProgressState.ERROR_ROOTPA), mStates);
    }

    @Test
    public void failedConnectIsReportedAndLeavesSpPaUsable() throws Exception {
        // A plain Binder does not implement the RootPA interface, so the accepted connect later
        // reports ERROR_ROOTPA.
        mSpPa = ExampleMain.launch(new Binder(), "https://se.invalid/", "http://sm.invalid/").spPa();

        assertTrue(mSpPa.connect(mStates::add));
        await(mStates, 1);
        assertEquals(Arrays.asList(ProgressState.ERROR_ROOTPA), mStates);
        assertFalse(mSpPa.isReady());
        // disconnect still succeeds after a failed connect, so connect is accepted again
        // afterwards.
        assertTrue(mSpPa.disconnect());

        mStates.clear();
        // Without RootPaService in the package manager, the next connect fails as well.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeService(new ComponentName(RuntimeEnvironment.getApplication(), RootPaService.class));
        assertTrue(mSpPa.connect(mStates::add));
        await(mStates, 1);
        assertEquals(Arrays.asList(ProgressState.ERROR_ROOTPA), mStates);
        // A further connect is accepted after that failure, and its state makes two entries in the
        // list.
        assertTrue(mSpPa.connect(mStates::add));
        await(mStates, 2);
    }

    @Test
    public void failedProvisioningLeavesSpPaUsable() throws Exception {
        // SeServer listens on a loopback port with a certificate it generates itself, and it
        // records every request it receives.
        SeServer se = new SeServer();
        connected(se.url());

        // While OTHER_UID holds the lock, RootPaService answers LOCK_ERROR and provisionContainers
        // returns false; the lock is released so that later runs can proceed.
        mIfc.acquireLock(OTHER_UID);
        assertFalse(mSpPa.provisionContainers(mStates::add));
        mIfc.releaseLock(OTHER_UID);

        // After a reset the built-in SE certificate doesn't trust the stand-in SE: detection fails.
        mRootPa.setRootContainer(false);
        // The device is registered, with containers, under its SUID in displayable form, so any
        // request that reached the server would match it; the empty received() list shows that
        // detection failed before any request was sent.
        se.addDevice(Utils.byteArrayToDisplayableString(mSpPa.getSuid().suid(), false), true);
        assertFalse(mSpPa.provisionContainers(mStates::add));
        assertTrue(se.received().isEmpty());
        se.stop();

        // With the root container restored, BeginRootAuth succeeds again and provisioning finishes
        // even though the server has been stopped.
        mRootPa.setRootContainer(true);
        assertTrue(mSpPa.provisionContainers(mStates::add));
        await(mStates, 1);
        assertEquals(Arrays.asList(ProgressState.FINISHED_PROVISIONING), mStates);
    }

    @Test
    public void byteArrayToHexWritesEachByteAndASpace() {
        // Each byte becomes two lowercase hex digits followed by a space, the last byte included,
        // and 0xff is not sign-extended.
        assertEquals("0a ff 00 ", SpPa.byteArrayToHex(new byte[] {0x0a, (byte) 0xff, 0}));
    }
}
