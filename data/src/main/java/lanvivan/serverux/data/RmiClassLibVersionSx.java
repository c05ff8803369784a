package lanvivan.serverux.data;

import java.io.Serializable;

/**
 * Fields are public and non-final, so a serialized instance carries whatever values callers
 * assigned, not necessarily these defaults.
 */
public class RmiClassLibVersionSx implements Serializable
{
    /**
     * RMIインターフェースのバージョン情報
     */
    public String strRmiIFVersion              = "09_04_00";    // RMIインターフェースバージョン
    /**
     * Class library version starts with the interface version string and adds two more dotted
     * parts.
     */
    public String strRmiClassVersion           = "09_04_00.01.00";    // RMIクラスライブラリバージョン
    public String strIRev                      = "20160903.00";    // 内部リビジョン文字列

    // 著作権情報
    public String strCopyright     = "All Rights Reserved. Copyright (C) 2015, 2016, Example Corp.";    //$NON-NLS-1$
    public String strCopyrightHP   = "(C) Copyright 2015, 2016 Sample Partner Co.";    //$NON-NLS-1$
}
