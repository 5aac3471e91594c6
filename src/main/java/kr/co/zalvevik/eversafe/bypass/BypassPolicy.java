/*
 * Holds one policy entry as read from the downloaded file: the Android and library version
 * strings, the allowed architectures, a percentage and an rList array. Arrays are stored by
 * reference.
 */
package kr.co.zalvevik.eversafe.bypass;

public class BypassPolicy {
    private String andVer;
    private String libVer;
    private String[] arch;
    /**
     * Set separately through setrList after construction, and null until then.
     */
    private String[] rList;
    private int percentage;

    public BypassPolicy(String andVer, String libVer, String[] arch, int percentage){
        this.andVer = andVer;
        this.libVer = libVer;
        this.arch = arch;
        this.percentage = percentage;
    }

    public String getAndVer(){
        return this.andVer;
    }

    public String[] getArch(){
        return this.arch;
    }

    public String getLibVer(){ return this.libVer; }

    public int getPercentage(){
        return this.percentage;
    }

    public String[] getrList(){
        return rList;
    }

    public void setrList(String[] rList) {this.rList = rList; }


}
