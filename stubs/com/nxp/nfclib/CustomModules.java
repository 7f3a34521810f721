/* Stand-in for TapLinx's CustomModules: hands the current tag on to ICodeFactory. */
package com.nxp.nfclib;

import com.nxp.nfclib.icode.INTAG5;

public class CustomModules {
    public final INTAG5 tag;

    CustomModules(INTAG5 tag) {
        this.tag = tag;
    }
}
