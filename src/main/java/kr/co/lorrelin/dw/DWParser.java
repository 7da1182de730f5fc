/*
 * Decodes one packet at a given offset into fields kept on the instance, which DWHandler reads
 * through the getters right after each parseData call; the next call resets them. parseData
 * returns the offset just past the packet, so a caller can walk packets lying back to back. It
 * returns -1 when the header is short, the declared length overruns the array, or the delimiter
 * doesn't match.
 */
package kr.co.lorrelin.dw;

import org.json.JSONObject;

public class DWParser {
    private int cmd;
    private long seq;
    private int flg;
    private long len;
    private JSONObject data;
    private int chk;
    
    private void initData() {
        cmd = 0;
        seq = 0;
        flg = 0;
        len = 0;
        data = null;
        chk = 0;
    }

    // header(12byte) + data(json value) + checksum(1byte) + delemiter(\r\n 2byte)
    public int parseData(int start, byte[] rawData) {
        // init product vars.
        initData();
        
        // s and e bracket the field being read: e advances by each field width and s follows it.
        int s = start;
        int e = start;
        
        // At least 12 header bytes must remain; for example, start 10 in a 20-byte array leaves
        // 10, giving -1.
        if(start < 0 || rawData.length - start < DWProtocol.CMD_LENGTH + DWProtocol.SEQ_LENGTH + DWProtocol.FLG_LENGTH + DWProtocol.LEN_LENGTH) {
            return -1;
        }
        
        // get command (1st~2byte)
        e += DWProtocol.CMD_LENGTH;
        cmd = ByteConvertHelper.bytes2uint(rawData, s, e);
        s = e;
        
        // get sequence (3rd~6byte)
        e += DWProtocol.SEQ_LENGTH;
        seq = ByteConvertHelper.bytes2ulong(rawData, s, e);
        s = e;
        
        // get flag (7th~8byte)
        e += DWProtocol.FLG_LENGTH;
        flg = ByteConvertHelper.bytes2uint(rawData, s, e);
        s = e;
        
        // get length (9th~12byte)
        e += DWProtocol.LEN_LENGTH;
        len = ByteConvertHelper.bytes2ulong(rawData, s, e);
        s = e;
        
        // The body, checksum and delimiter must fit: in a 30-byte array with s at 12, len may be
        // at most 30-12-1-2 = 15.
        if(len < 0 || len > rawData.length - s - DWProtocol.CHK_LENGTH - DWProtocol.DLM_LENGTH) {
            initData();
            return -1;
        }
        
        // get json value (13th~xbyte)
        e += len;
        data = ByteConvertHelper.bytes2Json(rawData, len, s, e);
        s = e;
        
        // get checksum
        e += DWProtocol.CHK_LENGTH;
        // The loop covers the single checksum byte, so chk holds that byte sign-extended (0xFF
        // gives -1).
        for(int i=s;i<e;i++) {
            chk += rawData[i];
        }
        s = e;
        
        // compare delimiter
        e += DWProtocol.DLM_LENGTH;
        // Each byte is cast to char, so only the bytes 0x0D 0x0A rebuild "\r\n".
        String delimiter = "";
        for(int i=s;i<e;i++) {
            delimiter += Character.toString((char) rawData[i]);
        }
        
        if(!delimiter.equals(DWProtocol.DELIMITER)) {
            e = -1;
        }
        
        return e;
    }
    
    
    public int getCmd() {
        return cmd;
    }
    
    public long getSeq() {
        return seq;
    }
    
    public int getFlg() {
        return flg;
    }
    
    public long getLen() {
        return len;
    }
    
    public JSONObject getData() {
        return data;
    }
    
    public int getChk() {
        return chk;
    }
    
}
