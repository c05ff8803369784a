/*
 * Bit flags for access rights, combined with bitwise OR.
 */
package com.elbelio.jserver.soma;

public class SMISRights 
{
    // access right bits
    public static final int NONE   = 0;
    public static final int READ   = 1;
    public static final int WRITE  = 2;
}
