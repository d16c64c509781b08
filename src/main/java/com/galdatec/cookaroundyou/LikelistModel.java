/*
 * Holds one user who liked a feed post: the feed id, user id, name and image, all strings that
 * default to empty. They are set by the constructor and read through getters.
 */
package com.galdatec.cookaroundyou;

public class LikelistModel {

    String feedid = "";
    String userid = "";
    String username = "";
    String userimage = "";

    public LikelistModel(String feedid, String userid, String username, String userimage){
        this.feedid = feedid;
        this.userid = userid;
        this.username = username;
        this.userimage = userimage;
    }

    public String getFeedid() {
        return feedid;
    }

    public String getUserid() {
        return userid;
    }

    public String getUsername() {
        return username;
    }

    public String getUserimage() {
        return userimage;
    }
}
