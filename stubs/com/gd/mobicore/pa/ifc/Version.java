/*
 * Stand-in for the RootPA's interface library: the product id and the component versions
 * (MCI, SO, MCLF, CONT, MCCONF, TLAPI, DRAPI, CMP), filled by getVersion.
 */
package com.gd.mobicore.pa.ifc;

import android.os.Bundle;

public class Version {
    private String mProductId;
    private final Bundle mVersion = new Bundle();

    public String productId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public Bundle version() {
        return mVersion;
    }
}
