/*
 * Value holder for one apartment member row: a name and an apartment number, both changeable
 * strings.
 */
package com.galdatec.cookaroundyou;

public class AppUserlistModel {
    private String memName = "";
    private String appNo = "";


    /**
     * Fields take the arguments as given, so nulls pass through.
     */
    public AppUserlistModel(String memName, String appNo) {
        this.memName = memName;
        this.appNo = appNo;
    }

    public String getMemName() {
        return memName;
    }

    public void setMemName(String memName) {
        this.memName = memName;
    }

    public String getAppNo() {
        return appNo;
    }

    public void setAppNo(String appNo) {
        this.appNo = appNo;
    }
}
