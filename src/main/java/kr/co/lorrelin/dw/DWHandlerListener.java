/*
 * Callbacks shared by the moderator and client roles, driven by DWHandler on handshake, welcome,
 * error and final disconnect.
 */
package kr.co.lorrelin.dw;

import org.json.JSONObject;

public interface DWHandlerListener {
    public void handShaked(JSONObject data);
    
    public void handshakeFailed();
    
    public void connected();
    
    public void errorMessage(String msg,String errType);
    
    public void disConnected();
}
