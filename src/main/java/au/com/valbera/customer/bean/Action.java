/*
 * Serializable description of a screen to open: fragIndex selects the fragment, and the public
 * fields carry optional arguments. SplashActivity builds one from FRAG_LOGIN and a what flag that
 * hides the title bar.
 */
package au.com.valbera.customer.bean;

import java.io.Serializable;

public class Action implements Serializable {
    public int fragIndex;
    public Object obj;
    public int what;
    public String arg3;
    public String arg4;
    public String arg5;
    public String arg6;
    public int arg0;
    public int arg1;
    public boolean arg9;
    public boolean arg10;
    public String callbackId;
    public int cmd;
    public boolean newStack;
    public int cmdText;

    public Action(int fragIndex) {
        this.fragIndex = fragIndex;
    }

    public Action(int fragIndex, int what) {
        this.fragIndex = fragIndex;
        this.what = what;
    }
}
