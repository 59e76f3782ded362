package com.fennerix.discovery.probe.smb;

public class ScanCache
{
    private String OS;
    private String LanMan;

    /*
     * To ensure a non-null instance, place string initializers in the constructor:
     */
    public ScanCache()
    {
        // Both fields start as "", so the getters return null only if a setter was given null.
        setRunningOS("");
        setLanMan("");
    }

    public void setRunningOS(String OS)
    {
        this.OS = OS;
    }
    
    public String getRunningOS()
    {
        return OS;
    }
    
    public void setLanMan(String LanMan)
    {
        this.LanMan = LanMan;
    }
    
    public String getLanMan()
    {
        return LanMan;
    }
}
