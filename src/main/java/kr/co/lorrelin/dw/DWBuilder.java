package kr.co.lorrelin.dw;

import java.util.Map;

public class DWBuilder {
    
    // header(12byte) + data(json value) + checksum(1byte) + delemiter(\r\n 2byte)
    public byte[] buildPacket(int cmd, long seq, int flg, long len, Map<String, Object> hash) {
        byte[] bCmd = ByteConvertHelper.uint2bytes(cmd);
        byte[] bSeq = ByteConvertHelper.ulong2bytes(seq);
        byte[] bFlg = ByteConvertHelper.uint2bytes(flg);
        byte[] bLen = ByteConvertHelper.ulong2bytes(len);
        byte[] bData = ByteConvertHelper.hash2jsonBytes(hash);

        byte[] bDelimiter = DWProtocol.DELIMITER.getBytes();
        
        // new byte array of all data
        byte[] bAll = new byte[DWProtocol.CMD_LENGTH + DWProtocol.SEQ_LENGTH + DWProtocol.FLG_LENGTH + DWProtocol.LEN_LENGTH + bData.length + DWProtocol.CHK_LENGTH + DWProtocol.DLM_LENGTH];
        
        // set data command (2byte)
        int idx = 0;
        for(byte b : bCmd) {
            bAll[idx] = b;
            idx++;
        }
        
        // set data sequence (4byte)
        for(byte b : bSeq) {
            bAll[idx] = b;
            idx++;
        }
        
        // set data flag (2byte)
        for(byte b : bFlg) {
            bAll[idx] = b;
            idx++;
        }
        
        // set data length (4byte)
        for(byte b : bLen) {
            bAll[idx] = b;
            idx++;
        }
        
        // set data json value (x byte)
        for(byte b : bData) {
            bAll[idx] = b;
            idx++;
        }
        
        // set checksum (1byte)
        bAll[idx] = ByteConvertHelper.checkSum(bAll);
        idx++;
        
        // set delimiter (2byte)
        for(byte b : bDelimiter) {
            bAll[idx] = b;
            idx++;
        }

        return bAll;
    }

}
