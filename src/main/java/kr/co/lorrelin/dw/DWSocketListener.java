/*
 * Callbacks from DWSocket: packet batches and retry requests from its reader thread, disconnect
 * from stop().
 */
package kr.co.lorrelin.dw;

import java.nio.ByteBuffer;

public interface DWSocketListener {
    void disConnected();
    
    void readPacket(ByteBuffer[] packet);
    
    void retryConnect();
}
