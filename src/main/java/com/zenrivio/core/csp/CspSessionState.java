/*
 * Mutable holder for one session's UDTTransferInfo and an enabled flag. The data stays null until
 * it is set, and the flag starts false.
 */
package com.zenrivio.core.csp;

import com.zenrivio.resources.jni.data.UDTTransferInfo;

public class CspSessionState  {
    private UDTTransferInfo data;
    private boolean enabled = false;

    public CspSessionState() {
    }

    public UDTTransferInfo getData() {
        return data;
    }

    public void setData(UDTTransferInfo data) {
        this.data = data;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return this.enabled;
    }
    
}
