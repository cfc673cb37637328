/*
 * Connects a service provider app to the RootPA service and runs trusted-application sessions with
 * a remote SM. The constructor reads the app's SP name and SP id from manifest metadata and
 * registers the RootPA broadcast receivers. connect() binds the provisioning service
 * asynchronously, and it must report CONNECTED_ROOTPA before any method that needs mIfc will work.
 * provisionContainers() creates the root and SP containers. installTa() and uninstallTa() loop
 * over SM responses: they execute CMP commands under a RootPA lock, hand TA and data-container
 * payloads to an SpAppCbService, and send each result back. mCb holds at most one caller's
 * progress callback, and while it is non-null connect, disconnect, provisionContainers, installTa
 * and uninstallTa return false.
 */
package com.talnobex.tbase.ota.sppa.ifc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.gd.mobicore.pa.ifc.CmpCommand;
import com.gd.mobicore.pa.ifc.CmpMsg;
import com.gd.mobicore.pa.ifc.CmpResponse;
import com.gd.mobicore.pa.ifc.CommandResult;
import com.gd.mobicore.pa.ifc.RootPAServiceIfc;
import com.gd.mobicore.pa.ifc.SPContainerState;
import com.gd.mobicore.pa.ifc.SPContainerStateParcel;
import com.gd.mobicore.pa.ifc.SPContainerStructure;
import com.gd.mobicore.pa.ifc.SPID;
import com.gd.mobicore.pa.ifc.SUID;
import com.gd.mobicore.pa.ifc.Version;
import com.talnobex.tbase.ota.sppa.ifc.SmRequest.ErrorCode;
import com.talnobex.tbase.ota.sppa.ifc.SmRequest.RequestCode;
import com.talnobex.tbase.ota.sppa.ifc.SmResponse.ResponseCode;
import com.talnobex.tbase.ota.sppa.ifc.SmResponse.ResponseType;
import com.talnobex.tbase.ota.sppa.ifc.SpPaService.ProgressCb;
import com.talnobex.tbase.ota.sppa.ifc.SpPaService.ProgressState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SpPa {
    /**
     * Set only after readInfo and registerIntents both succeed. Used to unregister receivers, bind
     * and unbind the service, and build DeviceInformation.
     */
    private Activity mActivity = null;
    /**
     * Application uid from ApplicationInfo. RootPA receives it as the caller id for
     * doProvisioning, acquireLock, releaseLock and executeCmpCommands. It is 0 before readInfo and
     * after exit().
     */
    private int mId = 0;
    /**
     * SP name and SP id from metadata, plus the SUID once connected. Its spid() selects the SP
     * container in every container query and is stamped on every SM request.
     */
    private AppInfo mAppInfo = null;
    /**
     * Its bytes go into the bind intent's SE extra, and it seeds the factory-reset check.
     */
    private String mSeUrl = null;
    /**
     * Each install or uninstall session creates its Client from this URL.
     */
    private String mSmUrl = null;

    /**
     * Non-null while registered. exit() unregisters each non-null receiver and nulls it, so a
     * second exit() skips them.
     */
    private BroadcastReceiver mReceiverProgress = null;
    private BroadcastReceiver mReceiverFinished = null;
    private BroadcastReceiver mReceiverError = null;

    /**
     * Non-null only after a binder was obtained and a SUID was read. isReady() and every public
     * RootPA call check it first.
     */
    private RootPAServiceIfc mIfc = null;
    /**
     * Raw binder from onServiceConnected, cleared together with mIfc.
     */
    private IBinder mService = null;
    /**
     * Set when a bind is attempted and cleared by a successful disconnect(). connect() refuses
     * while this or mIfc is set.
     */
    private ServiceConnection mConnection = null;
    /**
     * Device SUID read at connect time and stamped on every request sent to the SM.
     */
    private SUID mSuid = null;

    /**
     * Callback of the one operation in progress. Each operation reports its final ProgressState
     * here and then nulls the field, which frees the object for the next call.
     */
    private SpPaService.ProgressCb mCb = null;

    /**
     * smError starts at 1 and grows on each CONTINUE from receiveResponse. The first two failed
     * receives are reported to the SM and retried. A failed receive once smError has reached 3
     * aborts the session.
     */
    private static final int MAX_SM_ERROR = 3;
    /**
     * Outcome of one session step. SUCCESS goes on. CONTINUE means an error was reported to the SM
     * and the loop waits for its next message. ABORT ends the session.
     */
    private enum ExecuteCmpResult {SUCCESS, CONTINUE, ABORT};

    /**
     * On a setup failure, mActivity and both URLs stay null. A later connect() then fails when the
     * task reads mSeUrl, and cb gets ERROR_ROOTPA.
     */
    public SpPa(Activity activity, String seUrl, String smUrl) {
        Log.i("TbSpPa", "Build by builder@buildhost.example, svn@r45510.");

        if (!readInfo(activity)) {
            exit();
            return;
        }

        if (!registerIntents(activity)) {
            exit();
            return;
        }

        // The fields are stored last, so a failed setup leaves them null.
        mActivity = activity;
        mSeUrl = seUrl;
        mSmUrl = smUrl;
    }

    /**
     * Fills mId and mAppInfo from the package's manifest metadata. Returns false if the package
     * info, the metadata block, or a referenced resource cannot be read.
     */
    private boolean readInfo(Activity activity) {
        ApplicationInfo applicationInfo;
        int spNameResId;
        int spidResId;

        mAppInfo = new AppInfo();

        try {
            // GET_META_DATA is required here; without it metaData is null and the method fails
            // below.
            applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: failed to get application info, " + e);

            return false;
        }

        if (applicationInfo != null && applicationInfo.metaData != null) {
            mId = applicationInfo.uid;

            Log.d("TbSpPa", "SPApp package name: " + activity.getPackageName() + ", uid: " + mId + ".");

            // The metadata value is a resource id, read with -1 as the absent marker. A missing
            // key leaves the AppInfo default in place and is not an error.
            spNameResId = applicationInfo.metaData.getInt("SpAppName", -1);

            if(spNameResId != -1) {
                try {
                    mAppInfo.setSpAppName(activity.getResources().getString(spNameResId));
                } catch (Exception e) {
                    Log.e("TbSpPa", "Error: SpAppName getResources() failed, " + e);

                    return false;
                }
            }

            spidResId = applicationInfo.metaData.getInt("SpId", -1);

            if(spidResId != -1) {
                try {
                    // The string resource must hold a decimal integer: "12" gives spid 12. A
                    // non-numeric value throws NumberFormatException, which is caught and makes
                    // readInfo fail.
                    mAppInfo.setSpid(Integer.parseInt(activity.getResources().getString(spidResId)));
                } catch (Exception e) {
                    Log.e("TbSpPa", "Error: SpId getResources() failed, " + e);

                    return false;
                }
            }
        } else {
            Log.e("TbSpPa", "Error: failed to get application info.");

            return false;
        }

        return true;
    }

    /**
     * Creates three receivers that map RootPA's provisioning broadcasts onto mCb and registers
     * them on the activity. The only return is true.
     */
    private boolean registerIntents(Activity activity) {
        // Listen to RootPA intents
        mReceiverProgress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state;

                Log.d("TbSpPa", "Received progress update intent from RootPA.");

                // A missing State extra gives 0, which matches no case. This receiver only logs
                // and never touches mCb.
                state = intent.getIntExtra("com.gd.mobicore.pa.ifc.State", 0);

                switch(state) {
                case 100:
                    Log.d("TbSpPa", "Connecting to service enabler.");

                    break;

                case 300:
                    Log.d("TbSpPa", "Creating Root container.");

                    break;

                case 500:
                    Log.d("TbSpPa", "Creating SP container.");

                    break;

                default:
                    break;
                }
            }
        };

        mReceiverFinished = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("TbSpPa", "Received finished provisioning intent from RootPA.");

                // This broadcast is what clears the mCb that provisionContainers leaves set after
                // a successful doProvisioning call.
                if(mCb != null) {
                    mCb.progress(ProgressState.FINISHED_PROVISIONING);

                    mCb = null;
                }
            }
        };

        mReceiverError = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int error;

                Log.d("TbSpPa", "Received error intent from RootPA.");

                // The error value is only logged; the caller only learns ERROR_ROOTPA.
                error = intent.getIntExtra("com.gd.mobicore.pa.ifc.Error", 0);

                Log.e("TbSpPa", "Error: RootPA returned error " + error + ".");

                if(mCb != null) {
                    mCb.progress(ProgressState.ERROR_ROOTPA);

                    mCb = null;
                }
            }
        };

        // The receivers stay registered until exit() unregisters them.
        activity.registerReceiver(mReceiverProgress, new IntentFilter("com.gd.mobicore.pa.service.PROVISIONING_PROGRESS_UPDATE"));
        activity.registerReceiver(mReceiverFinished, new IntentFilter("com.gd.mobicore.pa.service.PROVISIONING_FINISHED"));
        activity.registerReceiver(mReceiverError, new IntentFilter("com.gd.mobicore.pa.service.PROVISIONING_ERROR"));

        return true;
    }

    /**
     * Resets the SP identity and URLs and unregisters the receivers. Unbinding the service is left
     * to disconnect().
     */
    public void exit() {
        mId = 0;

        if(mAppInfo != null) {
            mAppInfo.setSpAppName("");
            mAppInfo.setSpid(0);
        }

        if(mReceiverProgress != null) {
            // mActivity is non-null here, because receivers are registered only on the constructor
            // path that also sets mActivity.
            mActivity.unregisterReceiver(mReceiverProgress);

            mReceiverProgress = null;
        }

        if(mReceiverFinished != null) {
            mActivity.unregisterReceiver(mReceiverFinished);

            mReceiverFinished = null;
        }

        if(mReceiverError != null) {
            mActivity.unregisterReceiver(mReceiverError);

            mReceiverError = null;
        }

        mSeUrl = null;
        mSmUrl = null;
    }

    /**
     * Refuses a second connect while a binding exists or while another operation holds mCb. cb is
     * stored in mCb before the task starts, so every failure path below can report to it.
     */
    public boolean connect(final ProgressCb cb) {
        Log.d("TbSpPa", "connect.");

        if(mIfc != null || mConnection != null) {
            Log.e("TbSpPa", "Error: SPPA is already connected.");

            return false;
        }

        if(mCb != null) {
            Log.e("TbSpPa", "Error: SPPA is busy.");

            return false;
        }

        mCb = cb;

        try {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                // Initialized while the task object is built on the calling thread. A null mSeUrl
                // therefore throws here, inside the try, and becomes a connect failure.
                protected byte[] seAddress = mSeUrl.getBytes();

                protected void onPreExecute() {
                }

                protected Boolean doInBackground(final Void... unused) {
                    Log.d("TbSpPa", "Connecting to RootPA provisioning service.");

                    // mIfc must be set before getSuid(), which returns null while mIfc is null. A
                    // failure at any step clears the service fields set so far and reports
                    // ERROR_ROOTPA, so isReady() stays false and the object can be disconnected.
                    mConnection = new ServiceConnection () {
                        @Override
                        public void onServiceConnected(ComponentName className, IBinder service) {
                            mService = service;
                            // A null binder is reported as ERROR_ROOTPA and mIfc stays null.
                            if (mService == null) {
                                if(mCb != null) {
                                    mCb.progress(ProgressState.ERROR_ROOTPA);

                                    mCb = null;
                                }
                                return;
                            }

                            mIfc = RootPAServiceIfc.Stub.asInterface(mService);
                            if (mIfc == null) {
                                mService = null;
                                if(mCb != null) {
                                    mCb.progress(ProgressState.ERROR_ROOTPA);

                                    mCb = null;
                                }
                                return;
                            }

                            mSuid = getSuid();
                            if (mSuid == null) {
                                mService = null;
                                mIfc  = null;
                                if(mCb != null) {
                                    mCb.progress(ProgressState.ERROR_ROOTPA);

                                    mCb = null;
                                }
                                return;
                            }
                            // The SUID is copied into mAppInfo so that queryAppInfo() returns it.
                            mAppInfo.setSuid(mSuid.suid());

                            Log.d("TbSpPa", "Connected to RootPA provisioning service.");
                            Log.d("TbSpPa", "SUID " + Utils.bytesToString(mSuid.suid(), Utils.StringType.SUID) + ".");

                            if(mCb != null) {
                                mCb.progress(ProgressState.CONNECTED_ROOTPA);

                                mCb = null;
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName className) {
                            // Android calls this when the bound service's process goes away.
                            // mConnection stays set, so disconnect() can still unbind.
                            mService = null;
                            mIfc  = null;

                            Log.d("TbSpPa", "Disconnected to RootPA provisioning service.");

                            if(mCb != null) {
                                mCb.progress(ProgressState.DISCONNECTED_ROOTPA);

                                mCb = null;
                            }
                        }
                    };

                    // The SE URL bytes and the debug log level reach RootPA as intent extras.
                    Intent intent = new Intent("com.gd.mobicore.pa.service.PROVISIONING_SERVICE");
                    intent.putExtra("SE", seAddress);
                    intent.putExtra("LOG", Log.DEBUG);
                    // Success is reported only through onServiceConnected. connect() returning
                    // true means only that the task was started. With no RootPA service to bind,
                    // or a bind that is refused, ERROR_ROOTPA is reported.
                    Intent explicitIntent = Utils.createExplicitFromImplicitIntent(mActivity, intent);
                    // Clearing mConnection lets a later connect() pass its guard. onPostExecute
                    // then reports the false result.
                    if(explicitIntent == null) {
                        mConnection = null;

                        return false;
                    }

                    return mActivity.bindService(explicitIntent, mConnection, Context.BIND_AUTO_CREATE);
                }

                // Runs on the main thread. A true result leaves mCb set for the ServiceConnection
                // callbacks to report and clear.
                protected void onPostExecute(Boolean ret) {
                    if((ret == false) && (mCb != null)) {
                        mCb.progress(ProgressState.ERROR_ROOTPA);

                        mCb = null;
                    }
                }
            };
            task.execute();
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: connect " + e);

            if(mCb != null) {
                mCb.progress(ProgressState.ERROR_ROOTPA);

                mCb = null;
            }

            return false;
        }

        return true;
    }

    /**
     * Disconnects without reporting progress to anyone.
     */
    public boolean disconnect() {
        return disconnect(null);
    }

    /**
     * Refuses while any operation holds mCb, including a provisionContainers call still waiting
     * for its broadcast. DISCONNECTED_ROOTPA is reported here directly, because unbinding does not
     * trigger onServiceDisconnected.
     */
    public boolean disconnect(ProgressCb cb) {
        Log.d("TbSpPa", "disconnect.");

        if(mCb != null) {
            Log.e("TbSpPa", "Error: SPPA is busy.");

            return false;
        }

        if(mConnection == null) {
            Log.e("TbSpPa", "Error: SPPA is already disconnected.");

            return false;
        }

        try {
            Log.d("TbSpPa", "Disconnecting to RootPA provisioning service.");

            mActivity.unbindService(mConnection);

            // Cleared only when unbinding succeeds. On an exception, mConnection and mIfc are kept
            // and the object still counts as connected.
            mConnection = null;
        } catch(Exception e) {
            Log.e("TbSpPa", "disconnect failed," + e);

            return false;
        }

        mService = null;
        mIfc  = null;

        Log.d("TbSpPa", "Disconnected to RootPA provisioning service.");

        // cb is put in mCb only so it can be reported to and cleared straight away.
        mCb = cb;

        if(mCb != null) {
            mCb.progress(ProgressState.DISCONNECTED_ROOTPA);

            mCb = null;
        }

        return true;
    }

    /**
     * True once onServiceConnected has set mIfc and read a SUID. False again after a failed
     * connect, a lost service or a disconnect.
     */
    public boolean isReady() {
        return mIfc != null;
    }

    /**
     * Returns the shared AppInfo instance itself, and only while connected.
     */
    public AppInfo queryAppInfo() {
        if(mIfc == null) {
            Log.e("TbSpPa", "Error: queryAppInfo, SPPA is not connected.");

            return null;
        }

        return mAppInfo;
    }

    /**
     * getVersion, getSuid and getSpCont share one pattern. An empty object is passed to RootPA,
     * which fills it in. The object is returned only when the CommandResult is ok; a remote
     * exception or a failed result gives null.
     */
    public Version getVersion() {
        CommandResult ret;
        Version version;

        if(mIfc == null) {
            Log.e("TbSpPa", "Error: getVersion, SPPA is not connected.");

            return null;
        }

        version = new Version();

        try {
            ret = mIfc.getVersion(version);
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: getVersion failed, " + e);

            return null;
        }

        if(ret.isOk() == false) {
            Log.e("TbSpPa", "Error: getVersion failed " + ret + ".");

            return null;
        }

        return version;
    }

    /**
     * Passes the TA binary to RootPA for the given SPID. Returns false when not connected, on a
     * remote exception, or on a failed result.
     */
    public boolean storeTA(SPID id, byte[] uuid, byte[] tabin) {
        CommandResult ret = null;

        if(mIfc == null) {
            Log.e("TbSpPa", "Error: storeTA, SPPA is not connected.");

            return false;
        }

        try {
            ret = mIfc.storeTA(id, uuid, tabin);
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: storeTA failed, " + e);

            return false;
        }

        if(ret.isOk() == false) {
            Log.e("TbSpPa", "Error: storeTA failed " + ret + ".");

            return false;
        }

        return true;
    }

    /**
     * onServiceConnected calls this before mSuid is set, and provisionContainers calls it again.
     * Each call queries RootPA anew instead of returning mSuid.
     */
    public SUID getSuid() {
        CommandResult ret;
        SUID suid;

        if(mIfc == null) {
            Log.e("TbSpPa", "Error: getSuid, SPPA is not connected.");

            return null;
        }

        suid = new SUID();

        try {
            ret = mIfc.getDeviceId(suid);
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: getDeviceId failed, " + e);

            return null;
        }

        if(ret.isOk() == false) {
            Log.e("TbSpPa", "Error: getDeviceId failed " + ret + ".");

            return null;
        }

        return suid;
    }

    /**
     * Queries the container structure for the SP id from metadata. sendDeviceInformation passes a
     * null result on unchanged.
     */
    public SPContainerStructure getSpCont() {
        CommandResult ret;
        SPContainerStructure spCont;

        if(mIfc == null) {
            Log.e("TbSpPa", "Error: getSpCont, SPPA is not connected.");

            return null;
        }

        spCont = new SPContainerStructure();

        try {
            ret = mIfc.getSPContainerStructure(new SPID(mAppInfo.spid()), spCont);
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: getSPContainerStructure failed, " + e);

            return null;
        }

        if(ret.isOk() == false) {
            Log.e("TbSpPa", "Error: getSPContainerStructure failed " + ret + ".");

            return null;
        }

        return spCont;
    }

    /**
     * Reads mIfc without a null check, so it depends on provisionContainers having checked it.
     * REGISTERED, ACTIVATED and SP_LOCKED count as provisioned. Any other state, or any failed
     * query, returns false, and provisioning then goes ahead.
     */
    private boolean isSpProvisioned() {
        CommandResult result;
        SPContainerStateParcel state = new SPContainerStateParcel();
        SPContainerState value;

        try {
            result = mIfc.getSPContainerState(new SPID(mAppInfo.spid()), state);
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: getSPContainerState failed, " + e);

            return false;
        }

        if(result.isOk() == false) {
            Log.e("TbSpPa", "Error: getSPContainerState failed " + result + ".");

            return false;
        }

        value = state.getEnumeratedValue();

        if(value == SPContainerState.REGISTERED ||
           value == SPContainerState.ACTIVATED  ||
           value == SPContainerState.SP_LOCKED) {
                return true;
        }

        return false;
    }

    /**
     * Runs the factory-reset check, then either skips provisioning or starts it on RootPA. After a
     * true return from doProvisioning, mCb stays set and the object stays busy until a
     * PROVISIONING_FINISHED or PROVISIONING_ERROR broadcast reports to cb and clears it. The
     * failure paths after cb is stored clear mCb without reporting to it.
     */
    public boolean provisionContainers(SpPaService.ProgressCb cb){

        Log.d("TbSpPa", "Provision Root container and SP container " + mAppInfo.spid());

        if(mIfc == null) {
            Log.e("TbSpPa", "Error: provisionContainers, SPPA is not connected.");

            return false;
        }

        if(mCb != null) {
            Log.e("TbSpPa", "Error: SPPA is busy.");

            return false;
        }

        mCb = cb;

        try {
            // The SUID is fetched again here. A null SUID, or any error raised in the detector, is
            // caught as a Throwable and aborts before provisioning.
            new FactoryResetDetector(mSeUrl, Utils.byteArrayToDisplayableString(getSuid().suid(), false), mIfc).detectFactoryReset();
        } catch(Throwable e) {
            Log.e("TbSpPa", "Error: Factory Reset detection failed, " + e);

            Log.d("TbSpPa", Log.getStackTraceString(e));

            mCb = null;

            return false;
        }

        // An already provisioned SP completes synchronously: cb receives FINISHED_PROVISIONING
        // before this method returns true.
        if (isSpProvisioned()) {
            Log.d("TbSpPa", "SP is already provisioned, skipping.");

            if(mCb != null) {
                mCb.progress(ProgressState.FINISHED_PROVISIONING);

                mCb = null;
            }

            return true;
        }

        CommandResult ret;

        try {
            // Provisions for this app's uid and SP id. Further progress arrives only as broadcasts
            // handled by the receivers.
            ret = mIfc.doProvisioning(mId, new SPID(mAppInfo.spid()));
        } catch(Throwable e) {
            Log.e("TbSpPa", "Error: doProvisioning failed, " + e);

            mCb = null;

            return false;
        }

        if(ret.isOk() == false) {
            Log.e("TbSpPa", "Error: doProvisioning failed " + ret + ".");

            mCb = null;

            return false;
        }

        return true;
    }

    /**
     * Accepts a response only if it exists, has a non-zero size, and its response id maps back to
     * the command id that was sent. For example, a response for a different command fails the
     * third check.
     */
    private boolean verifyCmpResponse(CmpResponse rsp, int id) {
        if(rsp == null) {
            Log.e("TbSpPa", "Error: CMP response " + id + " is null.");
            return false;
        }

        if(rsp.size() == 0) {
            Log.e("TbSpPa", "Error: Size of CMP response " + id + " is invalid.");

            return false;
        }

        if(CmpMsg.responseIdToCommandId(rsp.responseId()) != id) {
            Log.e("TbSpPa", "Error: CMP response " + id + " has not a valid response id " + rsp.responseId() + ".");

            return false;
        }

        return true;
    }

    /**
     * Takes RootPA's lock for this uid before the first CMP command of a session. A failure is
     * reported to the SM. CONTINUE means the report was sent and the caller waits for the next SM
     * message with the lock still not held.
     */
    private ExecuteCmpResult lock(Parser parser, Client client, String activityDescription, String jobid) {
        CommandResult ret;

        try {
            ret = mIfc.acquireLock(mId);
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: " + activityDescription + ", acquireLock failed, " + e);

            if(handleError(client, parser, jobid, ErrorCode.ACQUIRE_LOCK_FAILED, "Failed to aqcuire lock in jobid " + jobid + " response, " + e) == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }

        if(ret.isOk() == false) {
            Log.e("TbSpPa", "Error: " + activityDescription + ", acquireLock failed " + ret + ".");

            if(handleError(client, parser, jobid, ErrorCode.ACQUIRE_LOCK_FAILED, "Failed to aqcuire lock in jobid " + jobid + " response, " + ret + ".") == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }

        return ExecuteCmpResult.SUCCESS;
    }

    /**
     * Returns false on an exception or a failed result. The abort paths ignore this value, but the
     * last-message path in a session treats false as a failed session.
     */
    private boolean unlock(String activityDescription) {
        CommandResult ret;

        try {
            ret = mIfc.releaseLock(mId);
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: " + activityDescription + " releaseLock failed, " + e);
            return false;
        }

        if(ret.isOk() == false) {
            Log.e("TbSpPa", "Error: " + activityDescription + " releaseLock failed " + ret + ".");
            return false;
        }

        return true;
    }

    /**
     * saveTa, deleteTa, saveDataCont and deleteDataCont share one shape. A null cbService is
     * reported as ROOT_ERROR and a callback exception as CMP_FAILED. On success, smReq is marked
     * SUCCESS for the caller to send. smReq is the request built for the latest CMP_COMMAND
     * response, because TA responses do not build their own.
     */
    private ExecuteCmpResult saveTa(Parser parser, Client client, String activityDescription, SmResponse smRsp, SmRequestCmp smReq, SpAppCbService cbService) {
        String jobid = smRsp.jobid();

        if(cbService == null) {
            Log.e("TbSpPa", "Error: " + activityDescription + ", save TA command failed, SPapp callback is invalid.");

            if(handleError(client, parser, jobid, ErrorCode.ROOT_ERROR, "Failed to save TA in jobid " + jobid + " response, SPApp callback is invalid.") == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }

        try {
            // Hands the TA UUID and binary to the SP app's callback service.
            cbService.saveTrustedApplicationBinary(smRsp.taUuid(), smRsp.ta());
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: " + activityDescription + " failed, " + e);

            if(handleError(client, parser, jobid, ErrorCode.CMP_FAILED, "Failed to save TA in jobid " + jobid + "response, " + e) == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }

        smReq.setRequestCode(RequestCode.SUCCESS);

        return ExecuteCmpResult.SUCCESS;
    }

    /**
     * Asks the callback service to delete the TA named by the response's UUID. Errors are reported
     * the same way as in saveTa.
     */
    private ExecuteCmpResult deleteTa(Parser parser, Client client, String activityDescription, SmResponse smRsp, SmRequestCmp smReq, SpAppCbService cbService) {
        String jobid = smRsp.jobid();

        if(cbService == null) {
            Log.e("TbSpPa", "Error: " + activityDescription + ", delete TA command failed, SPapp callback is invalid.");

            if(handleError(client, parser, jobid, ErrorCode.ROOT_ERROR, "Failed to delete TA in jobid " + jobid + " response, SPApp callback is invalid.") == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }

        try {
            cbService.deleteTrustedApplicationBinary(smRsp.taUuid());
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: " + activityDescription + " failed, " + e);

            if(handleError(client, parser, jobid, ErrorCode.CMP_FAILED, "Failed to delete TA in jobid " + jobid + "response, " + e) == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }

        smReq.setRequestCode(RequestCode.SUCCESS);

        return ExecuteCmpResult.SUCCESS;
    }

    /**
     * Passes the data container's UUID, PID and content to the callback service. Errors are
     * reported the same way as in saveTa.
     */
    private ExecuteCmpResult saveDataCont(Parser parser, Client client, String activityDescription, SmResponse smRsp, SmRequestCmp smReq, SpAppCbService cbService) {
        String jobid = smRsp.jobid();

        if(cbService == null) {
            Log.e("TbSpPa", "Error: " + activityDescription + ", save Data container command failed, SPapp callback is invalid.");

            if(handleError(client, parser, jobid, ErrorCode.ROOT_ERROR, "Failed to save Data container in jobid " + jobid + " response, SPApp callback is invalid.") == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }

        try {
            cbService.savePersonalizationData(smRsp.dataContUuid(), smRsp.dataContPid(), smRsp.dataCont());
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: " + activityDescription + " failed, " + e);

            if(handleError(client, parser, jobid, ErrorCode.CMP_FAILED, "Failed to save Data container in jobid " + jobid + "response, " + e) == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }

        smReq.setRequestCode(RequestCode.SUCCESS);

        return ExecuteCmpResult.SUCCESS;
    }

    /**
     * Deletes the data container identified by its UUID and PID through the callback service.
     */
    private ExecuteCmpResult deleteDataCont(Parser parser, Client client, String activityDescription, SmResponse smRsp, SmRequestCmp smReq, SpAppCbService cbService) {
        String jobid = smRsp.jobid();

        if(cbService == null) {
            Log.e("TbSpPa", "Error: " + activityDescription + ", delete Data container command failed, SPapp callback is invalid.");

            if(handleError(client, parser, jobid, ErrorCode.ROOT_ERROR, "Failed to delete Data container TA in jobid " + jobid + " response, SPApp callback is invalid.") == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }

        try {
            cbService.deletePersonalizationData(smRsp.dataContUuid(), smRsp.dataContPid());
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: " + activityDescription + " failed, " + e);

            if(handleError(client, parser, jobid, ErrorCode.CMP_FAILED, "Failed to delete Data container in jobid " + jobid + "response, " + e) == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }

        smReq.setRequestCode(RequestCode.SUCCESS);

        return ExecuteCmpResult.SUCCESS;
    }

    /**
     * Executes the single CMP command carried by smRsp on RootPA and places RootPA's response in
     * smReq. The command is sent with setIgnoreError(true). A failed CommandResult is let through
     * when result() is 3, and the response is then judged by verifyCmpResponse. Any exception, for
     * example an empty response list, is reported as CMP_FAILED.
     */
    private ExecuteCmpResult executeCmpCommand(Parser parser, Client client, String activityDescription, SmResponse smRsp, SmRequestCmp smReq, SpAppCbService cbService) {
        String jobid = smRsp.jobid();

        try {
            List<CmpCommand> cmpCmd = new ArrayList<CmpCommand>();
            cmpCmd.add(smRsp.cmp());
            // The command id is read before execution so that the response can be matched against
            // it.
            int cmpCmdId = cmpCmd.get(0).commandId();
            cmpCmd.get(0).setIgnoreError( true );
            List<CmpResponse> cmpRsp = new ArrayList<CmpResponse>();
            CommandResult ret;

            ret = mIfc.executeCmpCommands(mId, cmpCmd, cmpRsp);
            if(ret.isOk() == false && ret.result() != 3) {
                Log.e("TbSpPa", "Error: " + activityDescription + ", CMP execute command failed, " + ret + ".");

                if(handleError(client, parser, jobid, ErrorCode.CMP_FAILED, "Failed to execute Cmp command in jobid " + jobid + " response, " + ret + ".") == false) {
                    return ExecuteCmpResult.ABORT;
                } else {
                    return ExecuteCmpResult.CONTINUE;
                }
            }

            if(verifyCmpResponse(cmpRsp.get(0), cmpCmdId) == false) {
                Log.e("TbSpPa", "Error: " + activityDescription + ", CMP execute command failed.");

                if(handleError(client, parser, jobid, ErrorCode.ROOT_ERROR, "Failed to process Cmp command response in jobid " + jobid + "response.") == false) {
                    return ExecuteCmpResult.ABORT;
                } else {
                    return ExecuteCmpResult.CONTINUE;
                }
            }

            // personalization command
            if(cmpCmdId == 22) {
                // Fields come from fixed offsets of the command: 16 bytes from offset 16 form the
                // UUID, and 4 bytes from offset 32, passed through Utils.reverse, form the PID.
                try {
                    byte lUUID[];
                    byte lPID[];
                    long lPID_long;

                    byte lSecureObject[];
                    // reconstruct data
                    Log.d("TbSpPa", "** Got personalization data **");
                    lUUID = cmpCmd.get(0).getByteArray(16, 16);
                    lPID = Utils.reverse(cmpCmd.get(0).getByteArray(32, 4));
                    // The PID is widened to a long with Utils.unsignedIntToLong and narrowed back
                    // to int for the callback.
                    lPID_long = Utils.unsignedIntToLong(lPID);
                    Log.d("TbSpPa", "Perso UUID : " + byteArrayToHex(lUUID));
                    Log.d("TbSpPa", "Perso PID byte[] : " + byteArrayToHex(lPID));
                    Log.d("TbSpPa", "Perso PID int : " + lPID_long);
                    Log.d("TbSpPa", "Perso Cont length : " + (cmpRsp.get(0).size() - 4));

                    // The payload skips the first 4 bytes of the response, so a 100-byte response
                    // yields 96 bytes starting at offset 4. Any exception in this block, including
                    // one from a null cbService, is reported as CMP_FAILED.
                    lSecureObject = cmpRsp.get(0).getByteArray(4, cmpRsp.get(0).size() - 4);
                    Log.d("TbSpPa", "Perso byte[] : " + byteArrayToHex(lSecureObject));

                    // call callback service
                    cbService.savePersonalizationData(lUUID, Utils.safeLongToInt(lPID_long), lSecureObject);

                } catch(Exception e) {
                    Log.e("TbSpPa", "Error: " + activityDescription + " failed, " + e);

                    if (handleError(client, parser, jobid, ErrorCode.CMP_FAILED, "Failed to save Cmp Personalize in jobid " + jobid + "response, " + e) == false) {
                        return ExecuteCmpResult.ABORT;
                    } else {
                        return ExecuteCmpResult.CONTINUE;
                    }
                }
            }

            // Only a fully handled command reaches this point. The response is attached so that
            // sendCmpResponse returns it to the SM.
            smReq.setCmp(cmpRsp.get(0));
            smReq.setRequestCode(RequestCode.SUCCESS);
        } catch(Exception e) {
            Log.e("TbSpPa", "Error: " + activityDescription + " failed, " + e);

            if(handleError(client, parser, jobid, ErrorCode.CMP_FAILED, "Failed to execute Cmp command in jobid " + jobid + "response, " + e) == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }
        return ExecuteCmpResult.SUCCESS;
    }

    /**
     * Renders each byte as two lowercase hex digits followed by a space, so {0x0a, (byte)0xff}
     * gives "0a ff " with a trailing space. The 0xff mask keeps every value between 0 and 255.
     */
    static public String byteArrayToHex(byte[] a)
    {
        StringBuilder sb = new StringBuilder();
        for(byte b: a)
        {
            sb.append(String.format("%02x", b&0xff));
            sb.append(" ");
        }

        return sb.toString();
    }


    /**
     * Opens a session. It builds DeviceInformation from the version, SUID, SP id, SP name and
     * container structure, has the parser serialize it with the install flag and pkgName, and
     * sends it on a new client connection. That connection stays open to receive the first SM
     * response.
     */
    private boolean sendDeviceInformation(Parser parser, Client client, boolean install, String pkgName) {
        Version version;
        byte[] req;
        SPContainerStructure spCont;

        version = getVersion();
        spCont = getSpCont();

        DeviceInformation info = new DeviceInformation(mActivity, version, mSuid, mAppInfo.spid(), mAppInfo.spAppName(), spCont);

        req = parser.send(info, install, pkgName);
        if(req == null) {

            return false;
        }

        if(client.connect() == false) {
            return false;
        }

        if(client.send(req) == false) {
            client.disconnect();
            return false;
        }
        return true;
    }

    /**
     * Stamps the jobid and SP identity on smReq and sends it on a fresh connection, closing the
     * previous one first. If serialization fails, an error report is sent instead. A true result
     * then means only that the report went out, and the caller goes on to its isLast check.
     */
    private boolean sendCmpResponse(Parser parser, Client client, SmRequestCmp smReq, String jobid) {
        byte[] req;
        smReq.setJobid(jobid);
        smReq.setSuid(mSuid);
        smReq.setSpid(mAppInfo.spid());
        smReq.setSpAppName(mAppInfo.spAppName());

        req = parser.send(smReq);
        if(req == null) {
            return handleError(client, parser, jobid, ErrorCode.ROOT_ERROR, "Failed to serialize " + jobid + "request.");
        }

        client.disconnect();
        if(client.connect() == false) {
            return false;
        }

        if(client.send(req) == false) {
            client.disconnect();
            return false;
        }
        return true;
    }

    /**
     * Reports an error for jobid to the SM on a fresh connection. Without a jobid nothing can be
     * reported, so it disconnects and returns false, and every caller then ends the session. True
     * means the report was sent and the session may go on.
     */
    private boolean handleError(Client client, Parser parser, String jobid, ErrorCode errorCode, String errorDetail) {
        if(jobid == null) {
            client.disconnect();
            return false;
        }

        SmRequestCmp smReq = new SmRequestCmp();
        smReq.setJobid(jobid);
        smReq.setSuid(mSuid);
        smReq.setSpid(mAppInfo.spid());
        smReq.setSpAppName(mAppInfo.spAppName());
        smReq.setErrorCode(errorCode);
        smReq.setErrorDetail(errorDetail);

        byte[] req = parser.send(smReq);
        if(req == null) {
            client.disconnect();
            return false;
        }

        // The previous connection is closed before reconnecting, as in sendCmpResponse.
        client.disconnect();
        if(client.connect() == false) {
            return false;
        }

        if(client.send(req) == false) {
            client.disconnect();
            return false;
        }

        return true;
    }

    /**
     * Reads one SM message, parses it into smRsp, and checks its jobid. The jobid parameter is a
     * local copy: setting it below only affects this check, and the caller reads smRsp.jobid()
     * itself after SUCCESS.
     */
    private ExecuteCmpResult receiveResponse(Client client, Parser parser, int smError, SmResponse smRsp, String jobid, String activityDescription) {
        InputStream rsp = client.receive();
        if(rsp == null) {
            // With smError at 1 or 2, a missing response is reported and retried. Once smError
            // reaches 3, it aborts without a report. Before any jobid is known, handleError
            // returns false, so the first missing response aborts.
            if(smError >= MAX_SM_ERROR || handleError(client, parser, jobid, ErrorCode.ROOT_ERROR, "Failed to receive SM response to previous request") == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }

        if(parser.receive(rsp, smRsp) == false) {
            if(handleError(client, parser, jobid, ErrorCode.ROOT_ERROR, "Failed to parse SM response to previous request") == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }

        // The response code string is compared with the string form of FAILURE. An SM failure ends
        // the session at once with no report back; the caller releases any lock it holds.
        if(smRsp.responseCode().equals(String.valueOf(ResponseCode.FAILURE))) {
            Log.e("TbSpPa", "Error: " + activityDescription + ", SM responded error " + smRsp.errorCode() + ".");

            client.disconnect();

            return ExecuteCmpResult.ABORT;
        }

        // No jobid yet on the first response, take the one from the SM
        if(jobid == null) {
            jobid = smRsp.jobid();
        }

        // Once a jobid is known, a response carrying a different one is rejected. A null jobid
        // from the SM on the first response also lands here, and with nothing to report against,
        // the session aborts.
        if(jobid == null || !jobid.equals(smRsp.jobid())) {
            Log.e("TbSpPa", "Error: " + activityDescription + ", jobid " + jobid + " failed.");

            if(handleError(client, parser, jobid, ErrorCode.ROOT_ERROR, "Failed to use expected jobid " + jobid + " in " + smRsp.type() + " response, received jobid " + smRsp.jobid() + ".") == false) {
                return ExecuteCmpResult.ABORT;
            } else {
                return ExecuteCmpResult.CONTINUE;
            }
        }

        return ExecuteCmpResult.SUCCESS;
    }

    /**
     * Runs an install session with the SM on the calling thread. Each pass receives one SM
     * message, handles it by type, and sends a request back. The session ends after a message
     * marked last has been answered. The RootPA lock is taken at the first CMP command and
     * released on abort or on the last message. Every return after cbProgress is stored clears
     * mCb.
     */
    public boolean installTa(SpPaService.ProgressCb cbProgress, String pkgName, SpAppCbService cbService) {
        ExecuteCmpResult ret;
        Parser parser;
        Client client;
        boolean isLast = false, isLocked = false;
        // Grows only with CONTINUE results from receiveResponse; see MAX_SM_ERROR.
        int smError = 1;
        SmResponse smRsp;
        // Built for each CMP_COMMAND response and reused by later TA and DATA_CONT responses until
        // the next CMP_COMMAND.
        SmRequestCmp smReq = null;
        String jobid = null;

        if(pkgName != null && !pkgName.isEmpty()) {
            Log.d("TbSpPa", "Install TA and container of package " + pkgName + " for SP container " + mAppInfo.spid());
        } else {
            Log.d("TbSpPa", "Install TA and container of application " + mAppInfo.spAppName() + " for SP container " + mAppInfo.spid());
        }

        if(mIfc == null) {
            Log.e("TbSpPa", "Error: installTa, SPPA is not connected.");

            return false;
        }

        if(mCb != null) {
            Log.e("TbSpPa", "Error: SPPA is busy.");

            return false;
        }

        mCb = cbProgress;

        if(mCb != null) {
            mCb.progress(ProgressState.CONNECTING_SM);
        }

        parser = new Parser();
        client = new Client(mSmUrl);

        // The install flag true and pkgName reach the SM with the device information.
        if(sendDeviceInformation(parser, client, true, pkgName) == false) {
            mCb = null;

            return false;
        }

        while(!isLast) {
            Log.d("TbSpPa", "Waiting SM response.");

            smRsp = new SmResponse();
            ret = receiveResponse(client, parser, smError, smRsp, jobid, "installTa");
            if(ret == ExecuteCmpResult.ABORT) {
                if(isLocked) {
                    unlock("installTa");
                }

                mCb = null;

                return false;
            } else if(ret == ExecuteCmpResult.CONTINUE) {
                // CONTINUE from the other steps goes back to receiving without raising this
                // counter.
                ++smError;

                continue;
            }

            // Kept for handleError and sendCmpResponse. receiveResponse compares the next
            // message's jobid against it.
            jobid = smRsp.jobid();

            if(smRsp.type() == ResponseType.CMP_COMMAND) {
                smReq = new SmRequestCmp();

                // The lock is taken at most once per session. A CONTINUE here leaves isLocked
                // false, so the next CMP command tries again.
                if(!isLocked) {
                    ret = lock(parser, client, "installTa", jobid);
                    if(ret == ExecuteCmpResult.ABORT) {
                        mCb = null;

                        return false;
                    } else if(ret == ExecuteCmpResult.CONTINUE) {
                        continue;
                    }

                    if(mCb != null) {
                        mCb.progress(ProgressState.EXECUTE_SM);
                    }
                }

                isLocked = true;

                // isLocked was just set, so the ABORT branch below unlocks without checking it.
                ret = executeCmpCommand(parser, client, "installTa", smRsp, smReq, cbService);
                if(ret == ExecuteCmpResult.ABORT) {
                    unlock("installTa");
                    mCb = null;
                    return false;
                } else if(ret == ExecuteCmpResult.CONTINUE) {
                    continue;
                }
            } else if(smRsp.type() == ResponseType.TA) {
                ret = saveTa(parser, client, "installTa", smRsp, smReq, cbService);
                if(ret == ExecuteCmpResult.ABORT) {
                    if(isLocked) {
                        unlock("installTa");
                    }

                    mCb = null;

                    return false;
                } else if(ret == ExecuteCmpResult.CONTINUE) {
                    continue;
                }
            } else if(smRsp.type() == ResponseType.DATA_CONT) {
                ret = saveDataCont(parser, client, "installTa", smRsp, smReq, cbService);
                if(ret == ExecuteCmpResult.ABORT) {
                    if(isLocked) {
                        unlock("installTa");
                    }

                    mCb = null;

                    return false;
                } else if(ret == ExecuteCmpResult.CONTINUE) {
                    continue;
                }
            } else {
                Log.e("TbSpPa", "Error: installTa, SM response is not supported.");

                if(handleError(client, parser, jobid, ErrorCode.ROOT_ERROR, "Failed to handle response, not supported.") == false) {
                    if(isLocked) {
                        unlock("installTa");
                    }

                    mCb = null;

                    return false;
                } else {
                    continue;
                }
            }

            // Every handled message gets a request back before isLast is read.
            if(sendCmpResponse(parser, client, smReq, jobid) == false) {
                if(isLocked) {
                    unlock("installTa");
                }

                mCb = null;

                return false;
            }

            isLast = smRsp.isLast();

            if(isLast) {
                // A failed lock release on the last message turns a completed session into false.
                if(isLocked && unlock("installTa") == false) {
                    client.disconnect();

                    mCb = null;

                    return false;
                }

                Log.d("TbSpPa", "Last message, closing connection.");
            }
        }

        Log.d("TbSpPa", "Intall TA ended.");

        client.disconnect();

        mCb = null;

        return true;
    }

    /**
     * Follows the same steps as installTa, with three differences: device information is sent with
     * install false and no package name, TA responses go to deleteTa, and DATA_CONT responses go
     * to deleteDataCont. pkgName is used only for logging. Locking, error counting, replies and
     * the clearing of mCb work the same way.
     */
    public boolean uninstallTa(SpPaService.ProgressCb cbProgress, String pkgName, SpAppCbService cbService) {
        ExecuteCmpResult ret;
        Parser parser;
        Client client;
        boolean isLast = false, isLocked = false;
        int smError = 1;
        SmResponse smRsp;
        SmRequestCmp smReq = null;
        String jobid = null;

        if(pkgName != null && !pkgName.isEmpty()) {
            Log.d("TbSpPa", "Uninstall TA and container of package " + pkgName + " for SP container " + mAppInfo.spid());
        } else {
            Log.d("TbSpPa", "Uninstall TA and container of application " + mAppInfo.spAppName() + " for SP container " + mAppInfo.spid());
        }

        if(mIfc == null) {
            Log.e("TbSpPa", "Error: uninstallTa, SPPA is not connected.");

            return false;
        }

        if(mCb != null) {
            Log.e("TbSpPa", "Error: SPPA is busy.");

            return false;
        }

        mCb = cbProgress;

        if(mCb != null) {
            mCb.progress(ProgressState.CONNECTING_SM);
        }

        parser = new Parser();
        client = new Client(mSmUrl);

        // The SM receives install false and a null package name with the device information.
        if(sendDeviceInformation(parser, client, false, null) == false) {
            mCb = null;

            return false;
        }

        while(!isLast) {
            Log.d("TbSpPa", "Waiting SM response.");

            smRsp = new SmResponse();
            ret = receiveResponse(client, parser, smError, smRsp, jobid, "uninstallTa");
            if(ret == ExecuteCmpResult.ABORT) {
                if(isLocked) {
                    unlock("uninstallTa");
                }

                mCb = null;

                return false;
            } else if(ret == ExecuteCmpResult.CONTINUE) {
                // Only receive-stage CONTINUE results count toward MAX_SM_ERROR.
                ++smError;

                continue;
            }

            jobid = smRsp.jobid();

            if(smRsp.type() == ResponseType.CMP_COMMAND) {
                smReq = new SmRequestCmp();

                // As in installTa, a CONTINUE from lock() leaves the session unlocked until the
                // next CMP command.
                if(!isLocked) {
                    ret = lock(parser, client, "uninstallTa", jobid);
                    if(ret == ExecuteCmpResult.ABORT) {
                        mCb = null;
                        return false;
                    } else if(ret == ExecuteCmpResult.CONTINUE) {
                        continue;
                    }

                    if(mCb != null) {
                        mCb.progress(ProgressState.EXECUTE_SM);
                    }
                }

                isLocked = true;

                ret = executeCmpCommand(parser, client, "uninstallTa", smRsp, smReq, cbService);
                if(ret == ExecuteCmpResult.ABORT) {
                    unlock("uninstallTa");
                    mCb = null;
                    return false;
                } else if(ret == ExecuteCmpResult.CONTINUE) {
                    continue;
                }
            } else if(smRsp.type() == ResponseType.TA) {
                // Uses the request built for the latest CMP_COMMAND response, as in installTa.
                ret = deleteTa(parser, client, "uninstallTa", smRsp, smReq, cbService);
                if(ret == ExecuteCmpResult.ABORT) {
                    if(isLocked) {
                        unlock("uninstallTa");
                    }

                    mCb = null;

                    return false;
                } else if(ret == ExecuteCmpResult.CONTINUE) {
                    continue;
                }
            } else if(smRsp.type() == ResponseType.DATA_CONT) {
                ret = deleteDataCont(parser, client, "uninstallTa", smRsp, smReq, cbService);
                if(ret == ExecuteCmpResult.ABORT) {
                    if(isLocked) {
                        unlock("uninstallTa");
                    }

                    mCb = null;

                    return false;
                } else if(ret == ExecuteCmpResult.CONTINUE) {
                    continue;
                }
            } else {
                Log.e("TbSpPa", "Error: uninstallTa, SM response is not supported.");

                if(handleError(client, parser, jobid, ErrorCode.ROOT_ERROR, "Failed to handle response, not supported.") == false) {
                    if(isLocked) {
                        unlock("uninstallTa");
                    }

                    mCb = null;

                    return false;
                } else {
                    continue;
                }
            }

            // Sends the result of the handled message on a fresh connection before the isLast
            // check.
            if(sendCmpResponse(parser, client, smReq, jobid) == false) {
                if(isLocked) {
                    unlock("uninstallTa");
                }

                mCb = null;

                return false;
            }

            isLast = smRsp.isLast();

            if(isLast) {
                // A failed lock release on the last message makes the whole uninstall return
                // false.
                if(isLocked && unlock("uninstallTa") == false) {
                    client.disconnect();

                    mCb = null;

                    return false;
                }

                Log.d("TbSpPa", "Last message, closing connection.");
            }
        }

        Log.d("TbSpPa", "Uninstall TA ended.");

        client.disconnect();

        mCb = null;

        return true;
    }
}
