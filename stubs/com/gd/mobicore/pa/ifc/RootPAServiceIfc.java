/*
 * Stand-in for the RootPA's interface library (the device's RootPA service is not on these
 * machines). Written from the calls SpPa and FactoryResetDetector make.
 */
package com.gd.mobicore.pa.ifc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface RootPAServiceIfc extends IInterface {
    CommandResult getVersion(Version version) throws RemoteException;
    CommandResult getDeviceId(SUID suid) throws RemoteException;
    CommandResult getSPContainerStructure(SPID spid, SPContainerStructure cs) throws RemoteException;
    CommandResult getSPContainerState(SPID spid, SPContainerStateParcel cs) throws RemoteException;
    CommandResult doProvisioning(int uid, SPID spid) throws RemoteException;
    CommandResult acquireLock(int uid) throws RemoteException;
    CommandResult releaseLock(int uid) throws RemoteException;
    CommandResult executeCmpCommands(int uid, List<CmpCommand> commands, List<CmpResponse> responses) throws RemoteException;
    CommandResult storeTA(SPID spid, byte[] uuid, byte[] taBinary) throws RemoteException;

    /**
     * The service's side of the binder. The service runs in-process here, so asInterface hands
     * back the binder's own implementation.
     */
    abstract class Stub extends Binder implements RootPAServiceIfc {
        private static final String DESCRIPTOR = "com.gd.mobicore.pa.ifc.RootPAServiceIfc";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RootPAServiceIfc asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(iin instanceof RootPAServiceIfc) {
                return (RootPAServiceIfc) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
