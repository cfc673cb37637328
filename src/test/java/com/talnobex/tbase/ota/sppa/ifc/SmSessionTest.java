/*
 * Runs install and uninstall sessions between SpPa and SmServer. Each test checks what
 * ExampleActivity saved or deleted, which JSON requests SmServer received, and that the RootPA
 * lock is free afterwards. connected launches the app with a given binder, connects, waits for the
 * first progress state, and then clears the list, so each test sees only its session's states.
 * received(i) is the i-th request SpPa posted, and the first is always the device information
 * request.
 */
package com.talnobex.tbase.ota.sppa.ifc;

import static com.talnobex.tbase.ota.sppa.example.ExampleMain.await;
import static com.talnobex.tbase.ota.sppa.example.ExampleMain.command;
import static com.talnobex.tbase.ota.sppa.example.ExampleMain.personalization;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.util.Base64;

import com.gd.mobicore.pa.ifc.CmpCommand;
import com.gd.mobicore.pa.ifc.CmpResponse;
import com.gd.mobicore.pa.ifc.CommandResult;
import com.gd.mobicore.pa.ifc.RootPAServiceIfc;
import com.talnobex.tbase.ota.sppa.example.ExampleActivity;
import com.talnobex.tbase.ota.sppa.example.ExampleMain;
import com.talnobex.tbase.ota.sppa.ifc.SpPaService.ProgressState;
import com.talnobex.tbase.ota.sppa.standin.RootPaService;
import com.talnobex.tbase.ota.sppa.standin.SmServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmSessionTest {
    private static final int OTHER_UID = 4242;
    /**
     * 16 distinct bytes, so the files are named with the hex 0102030405060708090a0b0c0d0e0f10.
     */
    private static final byte[] UUID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    private final List<ProgressState> mStates = new ArrayList<ProgressState>();
    private SmServer mSm;
    private RootPaService mRootPa;
    private RootPAServiceIfc mIfc;
    private ExampleActivity mApp;

    @Before
    public void setUp() throws IOException {
        mSm = new SmServer(0);
        mRootPa = Robolectric.setupService(RootPaService.class);
        mIfc = RootPAServiceIfc.Stub.asInterface(mRootPa.onBind(null));
    }

    @After
    public void tearDown() {
        mSm.stop();
    }

    private SpPa connected(IBinder binder) throws Exception {
        // The SE URL uses the reserved .invalid domain, which never resolves.
        mApp = ExampleMain.launch(binder, "https://se.invalid/", mSm.url());
        assertTrue(mApp.spPa().connect(mStates::add));
        await(mStates, 1);
        mStates.clear();
        return mApp.spPa();
    }

    private JSONObject received(int index) {
        return mSm.received().get(index);
    }

    private boolean lockIsFree() throws Exception {
        // The lock counts as free only if another uid can take it; it is released at once so that
        // later checks still find it free.
        return mIfc.acquireLock(OTHER_UID).isOk() && mIfc.releaseLock(OTHER_UID).isOk();
    }

    @Test
    public void installTaSavesWhatTheSmSendsAndAnswersEachStep() throws Exception {
        SpPa spPa = connected(mRootPa.onBind(null));
        // Four answers give five requests: the device information request, then one reply for each
        // answer. PID 0x0102 is 258, so that data file ends in "-258.data".
        mSm.play(SmServer.cmp(command(7, new byte[] {1})),
                SmServer.cmp(personalization(UUID, 0x0102, "perso".getBytes())),
                SmServer.ta(UUID, "ta".getBytes()),
                SmServer.dataCont(UUID, 5, "cont".getBytes()).put("last", true));

        assertTrue(spPa.installTa(mStates::add, "pkg", mApp));
        assertEquals(Arrays.asList(ProgressState.CONNECTING_SM, ProgressState.EXECUTE_SM), mStates);
        assertArrayEquals("ta".getBytes(), Files.readAllBytes(mApp.taFile(UUID).toPath()));
        assertArrayEquals("perso".getBytes(), Files.readAllBytes(mApp.dataFile(UUID, 0x0102).toPath()));
        assertArrayEquals("cont".getBytes(), Files.readAllBytes(mApp.dataFile(UUID, 5).toPath()));

        assertEquals(5, mSm.received().size());
        assertTrue(received(0).getBoolean("install"));
        assertEquals("pkg", received(0).getString("pkgName"));
        assertEquals(Utils.byteArrayToDisplayableString(spPa.getSuid().suid(), false), received(0).getString("suid"));
        assertEquals("356938035643809", received(0).getString("imei"));
        CmpResponse rsp = new CmpResponse(Base64.decode(received(1).getString("cmp"), Base64.DEFAULT));
        // The response id is the command id with its top bit set, so 7 becomes 0x80000007.
        assertEquals(7 | 0x80000000, rsp.responseId());
        // The fifth request answers the data container marked last, with SUCCESS under the
        // session's job id.
        assertEquals("job-1", received(4).getString("jobid"));
        assertEquals("SUCCESS", received(4).getString("requestCode"));
        assertTrue(lockIsFree());
    }

    @Test
    public void uninstallTaDeletesWhatTheSmNames() throws Exception {
        SpPa spPa = connected(mRootPa.onBind(null));
        mApp.saveTrustedApplicationBinary(UUID, new byte[] {1});
        mApp.savePersonalizationData(UUID, 5, new byte[] {2});
        // The files are written first, so the test can see the null-payload TA and data container
        // answers remove them.
        mSm.play(SmServer.cmp(command(9, new byte[] {1})), SmServer.ta(UUID, null),
                SmServer.dataCont(UUID, 5, null).put("last", true));

        assertTrue(spPa.uninstallTa(mStates::add, "pkg", mApp));
        assertFalse(mApp.taFile(UUID).exists());
        assertFalse(mApp.dataFile(UUID, 5).exists());
        assertFalse(received(0).getBoolean("install"));
        // Three answers give four requests.
        assertEquals(4, mSm.received().size());
        assertTrue(lockIsFree());
    }

    @Test
    public void failureFromTheSmAbortsAndReleasesTheLock() throws Exception {
        SpPa spPa = connected(mRootPa.onBind(null));
        // After a FAILURE no more requests go out, so two are received and installTa returns
        // false.
        mSm.play(SmServer.cmp(command(7, new byte[] {1})), SmServer.failure("SM_ERROR"));

        assertFalse(spPa.installTa(mStates::add, "pkg", mApp));
        assertEquals(2, mSm.received().size());
        assertTrue(lockIsFree());
        // disconnect still succeeds after the aborted session.
        assertTrue(spPa.disconnect());
    }

    @Test
    public void anotherJobidIsReportedAndTheSessionGoesOn() throws Exception {
        SpPa spPa = connected(mRootPa.onBind(null));
        // The middle answer carries a different jobid. The device replies ROOT_ERROR under its own
        // job-1 and goes on to the answer marked last.
        mSm.play(SmServer.cmp(command(7, new byte[] {1})),
                SmServer.cmp(command(7, new byte[] {2})).put("jobid", "other"),
                SmServer.cmp(command(7, new byte[] {3})).put("last", true));

        assertTrue(spPa.installTa(mStates::add, "pkg", mApp));
        assertEquals("ROOT_ERROR", received(2).getString("errorCode"));
        assertEquals("job-1", received(2).getString("jobid"));
        assertEquals("SUCCESS", received(3).getString("requestCode"));
    }

    @Test
    public void lockHeldByAnotherUidIsReported() throws Exception {
        SpPa spPa = connected(mRootPa.onBind(null));
        // Another uid holds the lock, so the first CMP command cannot run: the reply is
        // ACQUIRE_LOCK_FAILED and progress stops at CONNECTING_SM.
        mIfc.acquireLock(OTHER_UID);
        mSm.play(SmServer.cmp(command(7, new byte[] {1})), SmServer.failure("SM_ERROR"));

        assertFalse(spPa.uninstallTa(mStates::add, "pkg", mApp));
        assertEquals("ACQUIRE_LOCK_FAILED", received(1).getString("errorCode"));
        assertEquals(Arrays.asList(ProgressState.CONNECTING_SM), mStates);
    }

    @Test
    public void cmpResponseThatDoesNotMapBackIsReported() throws Exception {
        // Read little-endian, these 4 bytes give 0x80000008, which is the response id for command
        // 8 rather than 7, so SpPa cannot match it to the command it sent.
        SpPa spPa = connected(mRootPa.new RootPaBinder() {
            @Override
            public CommandResult executeCmpCommands(int uid, List<CmpCommand> commands, List<CmpResponse> responses) {
                CommandResult ret = super.executeCmpCommands(uid, commands, responses);
                responses.set(0, new CmpResponse(new byte[] {8, 0, 0, (byte) 0x80}));
                return ret;
            }
        });
        mSm.play(SmServer.cmp(command(7, new byte[] {1})), SmServer.failure("SM_ERROR"));

        assertFalse(spPa.installTa(mStates::add, "pkg", mApp));
        assertEquals("ROOT_ERROR", received(1).getString("errorCode"));
        assertTrue(lockIsFree());
    }

    @Test
    public void noAnswerFromTheSmEndsTheSession() throws Exception {
        SpPa spPa = connected(mRootPa.onBind(null));

        // No answers are queued, so only the device information request is sent and installTa
        // returns false.
        assertFalse(spPa.installTa(mStates::add, "pkg", mApp));
        assertEquals(1, mSm.received().size());
        assertTrue(spPa.disconnect());
    }
}
