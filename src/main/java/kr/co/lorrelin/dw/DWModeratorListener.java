/*
 * Moderator-role callbacks; DWHandler passes each the JSON body of client entry, question, answer
 * or count packets.
 */
package kr.co.lorrelin.dw;

import org.json.JSONObject;

public interface DWModeratorListener extends DWHandlerListener {
    public void clientEnterOrLeave(JSONObject data);
    public void receivedModeratorQuestion(JSONObject data);
    public void receiveClientCount(JSONObject data);
    public void receiveAnswer(JSONObject data);
}
