/*
 * Process-wide singleton that owns one DWSocket, parser and builder, and routes traffic between
 * the socket and whichever role listener was set last. Outgoing maps go sendMessage → DWBuilder →
 * socket. Incoming batches arrive in readPacket on the socket's reader thread, where they are
 * joined, parsed packet by packet and dispatched by command to the moderator or client listener.
 * When the reader thread ends while the socket's connected flag is still set, retryConnect
 * reconnects up to three times, one second apart, on the Activity's UI thread, then notifies the
 * listeners and tears down.
 */
package kr.co.lorrelin.dw;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class DWHandler implements DWSocketListener {
    /**
     * Number of delayed reconnects tried after an unexpected drop before the listeners are told of
     * the disconnect.
     */
    private static final int RETRY_COUNT = 3;
    
    /**
     * Kept from the first getInstance call; retryConnect casts it to Activity, so any other
     * Context fails with ClassCastException once a retry fires.
     */
    private static Context _context = null;
    private static DWHandler _handler = null;
    
    /**
     * The setters leave at most one of the two listeners non-null; every dispatch checks both for
     * null, so packets that arrive with neither set are dropped.
     */
    private static DWModeratorListener moderatorListener;
    private static DWClientListener clientListener;
    private static DWSocket socket = null;
    private static DWParser parser = null;
    private static DWBuilder builder = null;
    /**
     * sendMessage always sends sequence 0; this counter is only changed and read through the four
     * methods below.
     */
    private int questionSeq = 0;
    
    /**
     * Consecutive reconnect attempts; reset to 0 by a welcome packet, by disconnectSocket and when
     * the limit is reached.
     */
    private static int retry;
    /**
     * Last endpoint, reused by the delayed reconnect in retryConnect.
     */
    private static String _host;
    private static int _port;
    
    /**
     * Protected so callers go through getInstance; it replaces the static socket, parser and
     * builder that every instance shares.
     */
    protected DWHandler(Context context) {
        _context = context;
        
        socket = new DWSocket();
        parser = new DWParser();
        builder = new DWBuilder();
        
        retry = 0;
    }
    
    /**
     * Synchronized lazy creation; later calls get the same instance and their context is ignored.
     */
    public synchronized static DWHandler getInstance(Context context) {
        if(_handler == null) {
            _handler = new DWHandler(context);
        }
        
        return _handler;
    }
    
    /**
     * Does nothing while the flag is set; DWSocket sets that flag in start, before the channel has
     * connected, so a connect still in progress also blocks this. The parameters shadow the static
     * fields, hence this._host and this._port.
     */
    public void connectSocket(String _host,int _port) {
        if(!socket.isConnected()) {
            this._host = _host;
            this._port = _port;
            
            socket.start(_host, _port, this);
        }
    }
    
    /**
     * Skips the isConnected check; DWSocket.start itself ignores the call while the old reader
     * thread is alive.
     */
    public void connectRetry(String host,int port) {
        _host = host;
        _port = port;
        
        socket.start(host, port, this);
    }
    
    /**
     * stop() clears the connected flag before the reader thread exits, so no retry follows; both
     * listeners are dropped and must be set again before the next connect.
     */
    public void disconnectSocket() {
        if(socket.isConnected()) {
            socket.stop();
            
            retry = 0;
            moderatorListener = null;
            clientListener = null;
        }
    }
    
    public void resetQuestionSeq() {
        questionSeq = 0;
    }
    
    public void addQuestionSeq() {
        questionSeq++;
    }
    
    public void setQuestionSeq(int cnt) {
        questionSeq = cnt;
    }
    
    public int getQuestionSeq() {
        return questionSeq;
    }
    
    /**
     * Setting one role clears the other, so each incoming packet reaches one listener at most.
     */
    public void setModeratorListener(DWModeratorListener mListener) {
        moderatorListener = mListener;
        clientListener = null;
    }
    
    public void setClientListener(DWClientListener cListener) {
        clientListener = cListener;
        moderatorListener = null;
    }
    
    /**
     * The map is serialized here only to measure the body length, and again inside buildPacket;
     * both byte counts must agree for the header to match the body.
     */
    public void sendMessage(int cmd, int flg, Map<String, Object> hash) {
        long len = ByteConvertHelper.hash2jsonBytes(hash).length;
        
        byte[] packet = builder.buildPacket(cmd, 0, flg, len, hash);
        
        writeToServer(packet);
    }
    
    /**
     * Dropped silently when the flag is clear; the socket writes on a separate thread, so a set
     * flag does not mean the bytes were sent.
     */
    private void writeToServer(byte[] packet) {
        if(socket.isConnected()) {
            try {
                socket.writeToServer(packet);
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs on DWSocket's reader thread; the array is filled from index 0 and the first null marks
     * the end of the batch.
     */
    @Override
    public void readPacket(ByteBuffer[] buffers) {
        int total = 0;
        for(ByteBuffer buffer : buffers) {
            if(buffer == null) {
                break;
            }
            
            // limit, not remaining: DWSocket hands over buffers with position 0, and get(i) below
            // reads by absolute index.
            total += buffer.limit();
        }
        
        byte[] rawData = new byte[total];
        int rawDataIdx = 0;
        for(ByteBuffer buffer : buffers) {
            if(buffer == null) {
                break;
            }
            
            for(int i=0;i<buffer.limit();i++) {
                rawData[rawDataIdx] = buffer.get(i);
                rawDataIdx++;
            }
        }
        
        // Each parseData returns the offset just past the packet. Example: bodies of 5 and 10
        // bytes give 12+5+1+2 = 20 and 12+10+3 = 25, so check goes 0 → 20 → 45 and the loop ends
        // at length 45.
        int check = 0;
        while(check < rawData.length) {
            check = parser.parseData(check, rawData);
            
            // Dispatch comes before the -1 test. A short header or an overrunning length leaves
            // the parser reset with cmd 0, which matches no case; a delimiter mismatch leaves the
            // fields filled, and they are still dispatched.
            switch(parser.getCmd()) {
                case DWProtocol.CMD_HANDSHAKE:
                    if(moderatorListener != null) {
                        moderatorListener.handShaked(parser.getData());
                    }
                    
                    if(clientListener != null) {
                        clientListener.handShaked(parser.getData());
                    }
                    break;
                case DWProtocol.CMD_WELCOME:
                    // Each present listener gets connected(), and the body's values, stringified,
                    // become the event properties logged to Flurry.
                    if (moderatorListener != null) {
                        moderatorListener.connected();
                        
                        HashMap<String, String> properties = new HashMap<String, String>();
                        Iterator<String> keys = parser.getData().keys();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            try {
                                properties.put(key, String.valueOf(parser.getData().get(key)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        FlurryAgent.logEvent("moderator_connected", properties);
                    }
                    
                    if(clientListener != null) {
                        clientListener.connected();
                        
                        HashMap<String, String> properties = new HashMap<String, String>();
                        Iterator<String> keys = parser.getData().keys();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            try {
                                properties.put(key, String.valueOf(parser.getData().get(key)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        FlurryAgent.logEvent("client_connected", properties);
                    }
                    
                    // A welcome proves the link works, so the retry budget starts over.
                    retry = 0;
                    break;
                case DWProtocol.CMD_ERROR:
                    Log.d("wb", "error : " + parser.getData());
                    
                    // getString throws JSONException when message or error_type is missing; then
                    // the remaining listener calls are skipped, but the Flurry event below is
                    // still logged.
                    try {
                        if(moderatorListener != null) {
                            moderatorListener.errorMessage(parser.getData().getString("message"), parser.getData().getString("error_type"));
                        }
                        
                        if(clientListener != null) {
                            clientListener.errorMessage(parser.getData().getString("message"), parser.getData().getString("error_type"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    HashMap<String, String> properties = new HashMap<String, String>();
                    Iterator<String> keys = parser.getData().keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        try {
                            properties.put(key, String.valueOf(parser.getData().get(key)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    FlurryAgent.logEvent("general_error_received", properties);
                    
                    break;
                // Room entry and cancel go to clients only; client entry/leave, answers and counts
                // go to moderators only; a submitted question goes to both.
                case DWProtocol.CMD_ROOM_ENTER:
                    if(clientListener != null) {
                        clientListener.roomEnter(parser.getData());
                    }
                    break;
                case DWProtocol.CMD_CLIENT_ENTER_OR_LEAVE:
                    if(moderatorListener != null) {
                        moderatorListener.clientEnterOrLeave(parser.getData());
                    }
                    break;
                case DWProtocol.CMD_MODERATOR_SUBMIT_QUESTION:
                    if(moderatorListener != null) {
                        moderatorListener.receivedModeratorQuestion(parser.getData());
                    }
                    
                    if(clientListener != null) {
                        clientListener.receiveQuestion(parser.getData());
                    }
                    break;
                case DWProtocol.CMD_CLIENT_SUBMIT_ANSWER:
                    if(moderatorListener != null) {
                        moderatorListener.receiveAnswer(parser.getData());
                    }
                    break;
                case DWProtocol.CMD_MODERATOR_QUERY_NUM_CLIENTS:
                    if(moderatorListener != null) {
                        moderatorListener.receiveClientCount(parser.getData());
                    }
                    break;
                case DWProtocol.CMD_MODERATOR_CANCEL_ACTIVITY:
                    if(clientListener != null) {
                        clientListener.cancelActivity(parser.getData());
                    }
                    break;
            }
            
            // -1 ends the walk, and any bytes after a bad packet in this batch are discarded.
            if(check < 0) {
                break;
            }
        }
    }
    
    /**
     * Called by DWSocket.stop on the caller's thread and only logs; the listeners' disConnected is
     * called only from retryConnect's final branch.
     */
    @Override
    public void disConnected() {
        Log.d("wb", "disConnected");
    }
    
    /**
     * Called from the reader thread's finally block when it ends with the connected flag still
     * set.
     */
    @Override
    public void retryConnect() {
        // retry goes 1, 2, 3 on successive drops; the fourth drop without an intervening welcome
        // reaches the else branch.
        if(retry < RETRY_COUNT) {
            retry++;
            
            Log.d("wb", "retry : " + retry);
            // One-shot Timer: after 1 s its task hops to the UI thread, where the reconnect runs.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // One task a timer: ends the timer's thread.
                    timer.cancel();
                    ((Activity)_context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reconnects only if disconnectSocket hasn't cleared the flag during
                            // the delay; DWSocket.start makes a new reader thread only when the
                            // old one is gone.
                            if(socket.isConnected()) {
                                Log.d("wb", "connected");
                                
                                connectRetry(_host, _port);
                            } else {
                                Log.d("wb", "dis connected");
                            }
                        }
                    });
                }
            }, 1000); // 1s

        } else {
            // Budget spent: the listeners are notified first, because disconnectSocket then sets
            // both to null.
            retry = 0;

            ((Activity)_context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(moderatorListener != null) {
                        moderatorListener.disConnected();
                    }
                        
                    if(clientListener != null) {
                        clientListener.disConnected();
                    }
                        
                    // The reader thread has already set socketThread to null, so stop() here
                    // mostly clears the connected flag.
                    disconnectSocket();
                }
            });
        }
    }

}
