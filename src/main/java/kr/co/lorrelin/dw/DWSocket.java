/*
 * Runs one TCP connection on a background thread, using a non-blocking SocketChannel and a
 * Selector, and hands the listener complete protocol packets. The reader thread reads each
 * readable burst into 1 KB buffers, joins them with any leftover from the previous burst, and cuts
 * after the last complete packet, found from each header's length field; the remainder waits for
 * the next burst. Writes go out on short-lived threads. The volatile connected flag ties start,
 * stop and thread exit together: if the thread ends with the flag set it asks for a retry, and
 * stop clears the flag first to prevent one.
 */
package kr.co.lorrelin.dw;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;

public class DWSocket {
    /**
     * Starting slot count of the batch array; it doubles whenever a burst needs more slots.
     */
    public static final int BUFFER_ARRAY_SIZE = 30;
    
    private SocketThread socketThread;
    /**
     * Written by start and stop on the caller's thread and read by the reader thread, hence
     * volatile.
     */
    private volatile DWSocketListener listener;
    /**
     * Means a connection is wanted, not that it is established: start sets it before connecting,
     * stop clears it, and the reader thread checks it to choose between ending quietly and
     * requesting a retry.
     */
    private volatile boolean connected;

    /**
     * Ignored while a previous reader thread is alive, so overlapping calls cannot open a second
     * connection.
     */
    public void start(String host,int port, DWSocketListener listener) {
        if (socketThread == null || !socketThread.isAlive()) {
            connected = true;
            // Set before the thread starts: it reads the listener as soon as the welcome arrives.
            this.listener = listener;
            
            socketThread = new SocketThread(host, port);
            socketThread.start();
        }
    }

    /**
     * Clearing the flag first makes the reader's finally skip the retry. interrupt wakes a blocked
     * select or sleep. If the thread has already ended, the listener is neither notified nor
     * cleared.
     */
    public void stop() {
        connected = false;
        
        if (socketThread != null && socketThread.isAlive()) {
            socketThread.interrupt();
            
            listener.disConnected();
            listener = null;
        }
        
    }

    /**
     * Dropped silently when no reader thread is alive.
     */
    public void writeToServer(byte[] packet) throws IOException {
        if(socketThread != null) {
            if(socketThread.isAlive()) {
                socketThread.writeToServer(packet);
            }
        }
    }
    
    public boolean isConnected() {
        return connected;
    }
    
    /**
     * Changing the flag from outside also decides whether the reader's exit requests a retry.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }
    
    /**
     * One connection attempt and its read loop; start creates a new instance each time.
     */
    public class SocketThread extends Thread {

        private String host;
        private int port;

        /**
         * Opened in run and set to null in its finally block; writeToServer snapshots it from
         * other threads.
         */
        private SocketChannel client;
        
        public SocketThread(String host,int port) {
            this.host = host;
            this.port = port;
        }
        
        
        /**
         * Returns at once. Each packet is written from a new thread, so two calls are not ordered
         * by call time. Exceptions are printed and never reach the caller. Dropped while the
         * channel is not open.
         */
        public void writeToServer(final byte[] packet) throws IOException {
            // Snapshot, so the reader thread setting client to null cannot affect this send
            // midway.
            final SocketChannel channel = client;
            if(channel == null) {
                return;
            }
            
            final Thread sendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ByteBuffer buffer = ByteBuffer.wrap(packet);
                    
                    try {
                        // A non-blocking write may take only part of the packet.
                        synchronized (channel) {
                            while(buffer.hasRemaining()) {
                                channel.write(buffer);
                            }
                        }
                    } catch (AsynchronousCloseException e) {
                        e.printStackTrace();
                    } catch (ClosedChannelException e) {
                        e.printStackTrace();
                    } catch (NotYetConnectedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            sendThread.start();
            
        }

        @Override
        public void run() {
            super.run();
            
            Selector selector = null;
            try {
                // The connect starts non-blocking and is completed by the finishConnect polling
                // below; registering for reads before that is allowed.
                client = SocketChannel.open();
                client.configureBlocking(false);
                client.connect(new InetSocketAddress(host, port));

                // Selector : multiplexor of SelectableChannel objects
                selector = Selector.open();

                // register the SocketChannel for reading
                client.register(selector, SelectionKey.OP_READ);

                boolean done = false;

                // Tail bytes of an incomplete packet from the previous burst, placed ahead of the
                // next burst's data.
                ByteBuffer bufferTemp = null;
                // Batch handed to the listener: filled from index 0, with null after the last
                // entry.
                ByteBuffer[] arrayBuffer = new ByteBuffer[BUFFER_ARRAY_SIZE];
                
                // wait for connected
                while (!Thread.interrupted() && !client.finishConnect() && connected) {
                    Thread.sleep(10);
                }

                Log.d("wb", "Client :: connected");
                
                while (!Thread.interrupted() && !done && connected) {
                    // The 3 s timeout rechecks the flags at least that often even when no data
                    // arrives.
                    selector.select(3000);
                    
                    // read response from Server
                    Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
                    
                    while (!Thread.interrupted() && !done && iter.hasNext()) {
                        SelectionKey key = iter.next();
                        synchronized (this) {

                            if (key.isReadable()) {
                                
                                int readBytes = -1;
                                boolean bread = false;
                                int arrayBufferCount = 0;
                                
                                // Drains everything readable now in 1 KB chunks; for example, 2500
                                // waiting bytes give reads of 1024, 1024 and 452, then 0 ends the
                                // loop.
                                while(true) {
                                    readBytes = -1;
                                    try {
                                        ByteBuffer b = ByteBuffer.allocate(1024);
                                        readBytes = client.read(b);
                                        
                                        if(readBytes > 0) {    // Connected and data received.
                                            // add temp buffer
                                            if(bufferTemp != null) {
                                                Log.d("wb", "add buffer");
                                                // Doubling on overflow: 30 slots grow to 60.
                                                if(arrayBufferCount >= arrayBuffer.length) {
                                                    arrayBuffer = Arrays.copyOf(arrayBuffer, arrayBuffer.length * 2);
                                                }
                                                bufferTemp.position(0);
                                                arrayBuffer[arrayBufferCount] = bufferTemp.slice();
                                                arrayBufferCount++;
                                                bufferTemp = null;
                                            }
                                            
                                            bread = true;
                                            
                                            // add buffer
                                            b.limit(readBytes);
                                            b.position(0);
                                            if(arrayBufferCount >= arrayBuffer.length) {
                                                arrayBuffer = Arrays.copyOf(arrayBuffer, arrayBuffer.length * 2);
                                            }
                                            arrayBuffer[arrayBufferCount] = b.slice();
                                            arrayBufferCount++;
                                        } else if(readBytes < 0) { // connection closed
                                            Log.d("wb", "Connection close");
                                            done = true;
                                            
                                            break;
                                        }
                                    } catch (AsynchronousCloseException e) {
                                        e.printStackTrace();
                                        done = true;
                                    } catch (ClosedChannelException e) {
                                        e.printStackTrace();
                                        done = true;
                                    } catch (NotYetConnectedException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {   // e.g. reset by peer: ends the connection
                                        e.printStackTrace();
                                        done = true;
                                    }
                                    
                                    // 0 (nothing more for now) and -1 (closed or failed) both end
                                    // the drain.
                                    if(readBytes <= 0) {
                                        break;
                                    }
                                }
                                
                                if (bread) {
                                    // split packet: each header's length gives where its packet
                                    // ends; the bytes after the last whole packet wait for the
                                    // next read.
                                    int total = 0;
                                    // Total bytes across the gathered slices, including any
                                    // carried tail.
                                    for(int i=0;i<arrayBufferCount;i++) {
                                        total += arrayBuffer[i].limit();
                                    }
                                    ByteBuffer bufAll = ByteBuffer.allocate(total);
                                    for(int i=0;i<arrayBufferCount;i++) {
                                        // put consumes each slice, and the slot is cleared as it
                                        // is copied.
                                        bufAll.put(arrayBuffer[i]);
                                        arrayBuffer[i] = null;
                                    }
                                    
                                    int headerLength = DWProtocol.CMD_LENGTH + DWProtocol.SEQ_LENGTH + DWProtocol.FLG_LENGTH + DWProtocol.LEN_LENGTH;
                                    int index = 0;
                                    while(total - index >= headerLength) {
                                        // len sits in the last 4 header bytes, offsets 8–11 of the
                                        // packet.
                                        long len = ByteConvertHelper.bytes2ulong(bufAll.array(), index + headerLength - DWProtocol.LEN_LENGTH, index + headerLength);
                                        // Example: total 50 with a first len of 20 needs 12+20+3 =
                                        // 35, so index becomes 35; the next header in the 15
                                        // remaining bytes has len 10 and needs 25, so the loop
                                        // stops and bytes 35–49 become the tail.
                                        if(len > total - index - headerLength - DWProtocol.CHK_LENGTH - DWProtocol.DLM_LENGTH) {
                                            break;
                                        }
                                        index += headerLength + (int) len + DWProtocol.CHK_LENGTH + DWProtocol.DLM_LENGTH;
                                    }
                                    
                                    bufAll.limit(index);
                                    bufAll.position(0);
                                    // When no complete packet is present, index is 0 and entry 0
                                    // is an empty slice; DWHandler then finds 0 bytes and
                                    // dispatches nothing.
                                    arrayBuffer[0] = bufAll.slice();
                                    
                                    if(index < total) {
                                        bufAll.limit(total);
                                        bufAll.position(index);
                                        bufferTemp = bufAll.slice();
                                    }
                                    
                                    ByteBuffer temp;
                                    int limit;

                                    // Only entry 0 is non-null here, since the copy loop cleared
                                    // the rest. Trace for it: flip makes the limit 0, compact
                                    // moves nothing and resets the limit to capacity, and the
                                    // saved limit is restored, leaving position 0 and limit index.
                                    int length = arrayBuffer.length;
                                    for(int i=0;i<length;i++) {
                                        temp = arrayBuffer[i];
                                        if(temp != null) {
                                            limit = temp.limit();
                                            temp.flip();
                                            temp.compact();
                                            temp.limit(limit);
                                        } else {
                                            break;
                                        }
                                    }
                                    
                                    // Synchronous: the handler parses and dispatches on this
                                    // thread before the next read.
                                    listener.readPacket(arrayBuffer);
                                    
                                    // Clearing every slot lets the next batch start at index 0
                                    // with a null after its last entry.
                                    for(int i=0;i<arrayBuffer.length;i++) {
                                        arrayBuffer[i] = null;
                                    }
                                }
                            }// END of if key.isReadable()
                        }// END of synchronized (this)
                    }// END of while loop iter
                }// END of while receive data..
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (client != null) {
                    try {
                        client.socket().close();
                        client.close();
                        client = null;
                        
                        Log.d("wb", "Client :: close");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (selector != null) {
                    try {
                        selector.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                
                // Cleared before the retry request, so start() can launch a new reader while this
                // one is still finishing; from here on, stop() skips the interrupt and the
                // listener call.
                socketThread = null;
                
                // Only an unexpected end triggers a retry; stop() clears the flag before the
                // listener, so a listener read before the flag is still set.
                DWSocketListener l = listener;
                if(connected) {
                    l.retryConnect();
                }
                
                Log.d("wb", "Client :: done");
            }
        }
    }
}
