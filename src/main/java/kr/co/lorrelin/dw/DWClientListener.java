/*
 * Client-role callbacks; DWHandler passes each the JSON body of its packet.
 */
package kr.co.lorrelin.dw;

import org.json.JSONObject;

public interface DWClientListener extends DWHandlerListener {
    public void roomEnter(JSONObject data);
    public void receiveQuestion(JSONObject data);
    public void cancelActivity(JSONObject data);
}
