/* Stand-in for TapLinx's ICodeFactory: gives the NTAG 5 of the library's current tag. */
package com.nxp.nfclib.icode;

import com.nxp.nfclib.CustomModules;
import com.nxp.nfclib.exceptions.NxpNfcLibException;

public class ICodeFactory {
    private static final ICodeFactory INSTANCE = new ICodeFactory();

    public static ICodeFactory getInstance() {
        return INSTANCE;
    }

    public INTAG5 getNTAG5(CustomModules customModules) {
        if (customModules == null) {
            throw new NxpNfcLibException("No tag has been discovered");
        }
        return customModules.tag;
    }
}
