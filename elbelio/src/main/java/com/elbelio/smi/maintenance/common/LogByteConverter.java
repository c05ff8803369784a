/*
 * Converts a raw byte array to CIM unsigned 8-bit values once, at construction, and keeps the
 * result for getEntryData.
 */
package com.elbelio.smi.maintenance.common;

import javax.cim.UnsignedInteger8;

public class LogByteConverter
{

    private UnsignedInteger8[] entryData;
    
    
    public UnsignedInteger8[] getEntryData() {
        return entryData;
    }
    
    public LogByteConverter(byte[] blob)
    {
        this.entryData = convertBytesToUINT8(blob);
    }
    
    public short getUnsignedValueOfByte(byte b)
    {
        short ret = 0;
        
        // Masking drops the sign, so byte -1 becomes 255.
        ret = (short) (b & 0x00ff);
                
        return ret;
    }
    
    public UnsignedInteger8[] convertBytesToUINT8(byte[] blob)
    {
        // A null blob fails here with a NullPointerException.
        UnsignedInteger8[] ret = new UnsignedInteger8[blob.length];
        
        for(int x =0; x < blob.length;x++)
        {
            short tmp = getUnsignedValueOfByte(blob[x]);            
            ret[x] = new UnsignedInteger8(tmp);
        }
                
        return ret;
    }
}
