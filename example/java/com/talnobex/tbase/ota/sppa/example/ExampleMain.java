/*
 * Drives a whole SP app session and prints what each call returns. launch wires the RootPaService
 * binder and the phone identity into the Robolectric application and starts ExampleActivity. await
 * pumps the main looper until progress callbacks arrive, and command and personalization build the
 * CMP byte messages that SmServer hands back as SM answers. main runs Run through JUnitCore, and
 * Run.run calls SpPa in one fixed order: connect, queries, TA storage, provisioning, the install
 * and uninstall sessions, factory-reset detection, disconnect and exit.
 */
package com.talnobex.tbase.ota.sppa.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.gd.mobicore.pa.ifc.RootPAServiceIfc;
import com.gd.mobicore.pa.ifc.SPContainerStructure;
import com.gd.mobicore.pa.ifc.SPID;
import com.gd.mobicore.pa.ifc.Version;
import com.talnobex.tbase.ota.sppa.ifc.AppInfo;
import com.talnobex.tbase.ota.sppa.ifc.FactoryResetDetector;
import com.talnobex.tbase.ota.sppa.ifc.SpPa;
import com.talnobex.tbase.ota.sppa.ifc.SpPaService.ProgressState;
import com.talnobex.tbase.ota.sppa.ifc.Utils;
import com.talnobex.tbase.ota.sppa.standin.RootPaService;
import com.talnobex.tbase.ota.sppa.standin.SeServer;
import com.talnobex.tbase.ota.sppa.standin.SmServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs the example SP app under Robolectric, which plays the device: it binds the stand-in RootPA,
 * delivers its broadcasts and gives the phone an IMEI and an operator. The SM and the SE are the
 * stand-ins from stubs/ on loopback. Each job's result is printed.
 */
public class ExampleMain {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for(Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status follows wasSuccessful, so a failed assertion or a thrown exception gives
        // 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Lets the stand-in RootPA binder answer the RootPA service's intent, then starts the SP app
     * with the SE and SM URLs.
     */
    public static ExampleActivity launch(IBinder rootPa, String seUrl, String smUrl) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, RootPaService.class);
        // A bindService call whose intent equals this one, action and component both, is answered
        // with the binder passed in as rootPa.
        Intent service = new Intent("com.gd.mobicore.pa.service.PROVISIONING_SERVICE").setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, component, rootPa);
        // With false, unbindService does not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // These values are read back through TelephonyManager, and SmSessionTest expects this
        // device id as "imei" in the first SM request.
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setNetworkOperatorName("Loopback Mobile");

        Intent intent = new Intent(app, ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_SE_URL, seUrl).putExtra(ExampleActivity.EXTRA_SM_URL, smUrl);
        // setup() takes the activity through create, start and resume, so onCreate has built the
        // SpPa before get() returns.
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
    }

    /**
     * Runs the main looper, which delivers the binding and the broadcasts, until the callback has
     * reported count states or 10 s have passed.
     */
    public static void await(List<ProgressState> states, int count) throws InterruptedException {
        // Waiting is capped at 10 s, and on timeout the method returns quietly with fewer states
        // than count.
        long end = System.currentTimeMillis() + 10000;
        while(states.size() < count && System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper; without this step, callbacks posted there
            // are not delivered on this thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * A detector that reaches the stand-in SE: it trusts the stand-in's certificate.
     */
    public static FactoryResetDetector detector(final SeServer se, String suid, RootPAServiceIfc rootPa) throws URISyntaxException {
        // Only connect is overridden: the certificate argument is replaced by SeServer's own, so
        // the HTTPS connection is made against that server's certificate.
        return new FactoryResetDetector(se.url(), suid, rootPa) {
            @Override
            protected HttpsURLConnection connect(String cert, String method, URL url, byte[] content) throws IOException {
                return super.connect(se.certificate(), method, url, content);
            }
        };
    }

    /**
     * A CMP command: its id, then its length, then body, little-endian.
     */
    public static byte[] command(int id, byte[] body) {
        // With id 7 and body {1,2,3,4} this gives 12 bytes: 07 00 00 00, then 0c 00 00 00, then 01
        // 02 03 04. The length field counts the 8-byte header as well.
        return ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(id).putInt(8 + body.length).put(body).array();
    }

    /**
     * The personalization command (22): UUID at bytes 16..31, PID at 32..35, then the data.
     */
    public static byte[] personalization(byte[] uuid, int pid, byte[] data) {
        // The body is 28 + data.length bytes, and writing starts at offset 8, so 8 zero bytes come
        // before the 16-byte UUID and the 4-byte PID. Once command adds its 8-byte header, these
        // land at bytes 16..31 and 32..35. A uuid longer than 16 bytes overflows the buffer.
        return command(22, ByteBuffer.allocate(28 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .position(8).put(uuid).putInt(pid).put(data).array());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private static void print(String job, Object result) {
            System.out.println(job + ": " + result);
        }

        @Test
        public void run() throws Exception {
            SmServer sm = new SmServer(0);
            SeServer se = new SeServer();
            // setupService creates and starts RootPaService. Its onBind binder goes to launch, and
            // it is later wrapped as RootPAServiceIfc for the detector.
            RootPaService rootPa = Robolectric.setupService(RootPaService.class);
            List<ProgressState> states = new ArrayList<ProgressState>();

            ExampleActivity app = launch(rootPa.onBind(null), se.url(), sm.url());
            SpPa spPa = app.spPa();
            print("new SpPa", "SE " + se.url() + ", SM " + sm.url());

            // connect returns its own result at once, while the progress state it reports arrives
            // later through states::add, so await(states, 1) runs before isReady is read.
            print("connect", spPa.connect(states::add));
            await(states, 1);
            print("  reported", states);
            print("isReady", spPa.isReady());

            AppInfo info = spPa.queryAppInfo();
            // The SUID as plain hex, the same form that SeServer.addDevice and the detector are
            // given further down.
            String suid = Utils.byteArrayToDisplayableString(info.suid(), false);
            print("queryAppInfo", "SP id " + info.spid() + ", app name " + info.spAppName() + ", SUID " + suid);
            Version version = spPa.getVersion();
            print("getVersion", version.productId() + " " + version.version());
            print("getSuid", SpPa.byteArrayToHex(spPa.getSuid().suid()));
            SPContainerStructure spCont = spPa.getSpCont();
            print("getSpCont", spCont.state() + ", " + spCont.tcList().size() + " trustlet containers");

            // 16 bytes of 0x7a, so the TA file name is "7a" sixteen times followed by ".ta".
            byte[] taUuid = new byte[16];
            Arrays.fill(taUuid, (byte) 0x7a);
            print("storeTA", spPa.storeTA(new SPID(info.spid()), taUuid, "example TA binary".getBytes()));
            print("  getSpCont", spPa.getSpCont().tcList().size() + " trustlet containers");

            // Cleared before each operation, so "reported" shows only that operation's states.
            states.clear();
            print("provisionContainers", spPa.provisionContainers(states::add));
            await(states, 1);
            print("  reported", states + ", SP container " + spPa.getSpCont().state());

            states.clear();
            // The queued answers go out in order, one for each request SpPa posts: a CMP command,
            // a personalization command for the same UUID with PID 2, the TA binary, and a data
            // container with PID 5 marked last.
            sm.play(SmServer.cmp(command(7, new byte[] {1, 2, 3, 4})),
                    SmServer.cmp(personalization(taUuid, 2, "personalized secret".getBytes())),
                    SmServer.ta(taUuid, "TA from the SM".getBytes()),
                    SmServer.dataCont(taUuid, 5, "data container".getBytes()).put("last", true));
            // app is passed as the SpAppCbService, so the TA and the data land in its files
            // directory, which is listed next.
            print("installTa", spPa.installTa(states::add, app.getPackageName(), app));
            print("  reported", states);
            print("  SP app keeps", Arrays.toString(app.getFilesDir().list()));
            for(Object request : sm.received()) {
                print("  SM received", request);
            }

            // SmServer keeps requests across sessions, so this count is used to print only the
            // ones uninstallTa sends.
            int before = sm.received().size();
            states.clear();
            // The TA and the data container carry null payloads; in this uninstall session they
            // name what the app deletes.
            sm.play(SmServer.cmp(command(9, new byte[] {1, 2, 3, 4})),
                    SmServer.ta(taUuid, null),
                    SmServer.dataCont(taUuid, 5, null).put("last", true));
            print("uninstallTa", spPa.uninstallTa(states::add, app.getPackageName(), app));
            print("  reported", states);
            print("  SP app keeps", Arrays.toString(app.getFilesDir().list()));
            for(Object request : sm.received().subList(before, sm.received().size())) {
                print("  SM received", request);
            }

            // With the root container marked absent and the device registered with a link,
            // detectFactoryReset sends a DELETE and then a POST, as FactoryResetDetectorTest
            // checks.
            rootPa.setRootContainer(false);
            se.addDevice(suid, true);
            detector(se, suid, RootPAServiceIfc.Stub.asInterface(rootPa.onBind(null))).detectFactoryReset();
            print("detectFactoryReset", "root container missing");
            for(String request : se.received()) {
                print("  SE received", request);
            }

            states.clear();
            print("disconnect", spPa.disconnect(states::add));
            print("  reported", states + ", isReady " + spPa.isReady());
            states.clear();
            // After exit, connect is called again to print what it returns and what it reports.
            spPa.exit();
            print("exit", "connect after exit gives " + spPa.connect(states::add) + ", reported " + states);

            sm.stop();
            se.stop();
        }
    }
}
