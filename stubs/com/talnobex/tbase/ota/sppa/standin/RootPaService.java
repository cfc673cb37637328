/*
 * Stand-in for the device's RootPA service, which these machines lack. It does each call of
 * RootPAServiceIfc for real on its own in-memory state: one SUID, the product id and versions,
 * the SP containers' states, the TAs given to storeTA and the uid holding the lock. CMP commands
 * are answered with a response of the command's id with the top bit set, then the command's
 * status; the personalization command (22) gets back its data. doProvisioning broadcasts progress
 * 100, 300 and 500, then FINISHED, or ERROR with the code set by setProvisioningError.
 */
package com.talnobex.tbase.ota.sppa.standin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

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
import com.gd.mobicore.pa.ifc.TrustletContainer;
import com.gd.mobicore.pa.ifc.Version;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RootPaService extends Service {
    private static final int OK = 0;
    private static final int LOCK_ERROR = 2;
    private static final int COMMANDS_FAILED = 3;
    private static final int ILLEGAL_ARGUMENT = 4;
    private static final int ROOT_CONTAINER_MISSING = 11;

    private static final String PREFIX = "com.gd.mobicore.pa.service.PROVISIONING_";
    private static final int BEGIN_ROOT_AUTH = 1;
    private static final int PERSONALIZE = 22;

    private final byte[] mSuid = new byte[16];
    private final Map<Integer, SPContainerState> mSpConts = new HashMap<Integer, SPContainerState>();
    private final Map<Integer, Map<ByteBuffer, byte[]>> mTas = new HashMap<Integer, Map<ByteBuffer, byte[]>>();
    private boolean mRootContainer = true;
    private int mProvisioningError = 0;
    private Integer mLockOwner = null;
    private final RootPaBinder mBinder = new RootPaBinder();

    public RootPaService() {
        // Each instance draws a new random SUID, so the id changes whenever this service is
        // created, while a device's RootPA reports the same SUID for that device on every call.
        new SecureRandom().nextBytes(mSuid);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Whether the root container exists: without it BeginRootAuth fails with 11, as after a
     * factory reset.
     */
    public synchronized void setRootContainer(boolean present) {
        mRootContainer = present;
    }

    /**
     * A non-zero code makes doProvisioning broadcast ERROR with it instead of provisioning.
     */
    public synchronized void setProvisioningError(int error) {
        mProvisioningError = error;
    }

    private void broadcast(String what, String extra, int value) {
        sendBroadcast(new Intent(PREFIX + what).putExtra(extra, value));
    }

    public class RootPaBinder extends RootPAServiceIfc.Stub {
        @Override
        public CommandResult getVersion(Version version) {
            version.setProductId("RootPA stand-in");
            String[] names = {"MCI", "SO", "MCLF", "CONT", "MCCONF", "TLAPI", "DRAPI", "CMP"};
            // These product id and version numbers are fixed in this stub, while the device's
            // RootPA reports the versions of the components it actually runs.
            int[] values = {0x10000, 0x20003, 0x20004, 0x20001, 2, 0x10005, 0x10002, 0x30000};
            for(int i = 0; i < names.length; i++) {
                version.version().putInt(names[i], values[i]);
            }
            return new CommandResult(OK);
        }

        @Override
        public CommandResult getDeviceId(SUID suid) {
            suid.setSuid(mSuid);
            return new CommandResult(OK);
        }

        @Override
        public CommandResult getSPContainerStructure(SPID spid, SPContainerStructure cs) {
            synchronized(RootPaService.this) {
                cs.setState(state(spid));
                if(mTas.containsKey(spid.spid())) {
                    for(ByteBuffer uuid : mTas.get(spid.spid()).keySet()) {
                        cs.tcList().add(new TrustletContainer(uuid.array()));
                    }
                }
            }
            return new CommandResult(OK);
        }

        @Override
        public CommandResult getSPContainerState(SPID spid, SPContainerStateParcel cs) {
            synchronized(RootPaService.this) {
                cs.setEnumeratedValue(state(spid));
            }
            return new CommandResult(OK);
        }

        private SPContainerState state(SPID spid) {
            SPContainerState state = mSpConts.get(spid.spid());
            return state == null ? SPContainerState.DOES_NOT_EXIST : state;
        }

        @Override
        public CommandResult doProvisioning(int uid, SPID spid) {
            synchronized(RootPaService.this) {
                if(lockedByOther(uid)) {
                    return new CommandResult(LOCK_ERROR);
                }
                broadcast("PROGRESS_UPDATE", "com.gd.mobicore.pa.ifc.State", 100);
                if(mProvisioningError != 0) {
                    broadcast("ERROR", "com.gd.mobicore.pa.ifc.Error", mProvisioningError);
                    return new CommandResult(OK);
                }
                broadcast("PROGRESS_UPDATE", "com.gd.mobicore.pa.ifc.State", 300);
                mRootContainer = true;
                broadcast("PROGRESS_UPDATE", "com.gd.mobicore.pa.ifc.State", 500);
                mSpConts.put(spid.spid(), SPContainerState.ACTIVATED);
                sendBroadcast(new Intent(PREFIX + "FINISHED"));
            }
            return new CommandResult(OK);
        }

        @Override
        public CommandResult acquireLock(int uid) {
            synchronized(RootPaService.this) {
                if(lockedByOther(uid)) {
                    return new CommandResult(LOCK_ERROR);
                }
                mLockOwner = uid;
            }
            return new CommandResult(OK);
        }

        @Override
        public CommandResult releaseLock(int uid) {
            synchronized(RootPaService.this) {
                if(mLockOwner == null || mLockOwner != uid) {
                    return new CommandResult(LOCK_ERROR);
                }
                mLockOwner = null;
            }
            return new CommandResult(OK);
        }

        private boolean lockedByOther(int uid) {
            return mLockOwner != null && mLockOwner != uid;
        }

        /**
         * A failing command stops the run with its status unless it ignores errors; then its
         * response carries the status and the run ends with COMMANDS_FAILED.
         */
        @Override
        public CommandResult executeCmpCommands(int uid, List<CmpCommand> commands, List<CmpResponse> responses) {
            int result = OK;
            synchronized(RootPaService.this) {
                if(lockedByOther(uid)) {
                    return new CommandResult(LOCK_ERROR);
                }
                for(CmpCommand command : commands) {
                    int id = command.commandId();
                    int status = (id == BEGIN_ROOT_AUTH && !mRootContainer) ? ROOT_CONTAINER_MISSING : OK;
                    if(status != OK && !command.ignoreError()) {
                        return new CommandResult(status);
                    }
                    if(status != OK) {
                        result = COMMANDS_FAILED;
                    }
                    byte[] body = (id == PERSONALIZE && status == OK) ? command.getByteArray(36, command.size() - 36)
                            : ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(status).array();
                    responses.add(new CmpResponse(ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                            .putInt(id | CmpMsg.RSP_ID_MASK).put(body).array()));
                }
            }
            return new CommandResult(result);
        }

        @Override
        public CommandResult storeTA(SPID spid, byte[] uuid, byte[] taBinary) {
            if(uuid == null || taBinary == null) {
                return new CommandResult(ILLEGAL_ARGUMENT);
            }
            synchronized(RootPaService.this) {
                if(!mTas.containsKey(spid.spid())) {
                    mTas.put(spid.spid(), new LinkedHashMap<ByteBuffer, byte[]>());
                }
                mTas.get(spid.spid()).put(ByteBuffer.wrap(uuid.clone()), taBinary.clone());
            }
            return new CommandResult(OK);
        }
    }
}
