/*
 * Holds the stored login state sent with each sync request: credentials, app version and the
 * last-sync and last-check marks. Both marks are kept as strings in the pattern yyyy-MM-dd
 * HH:mm:ss. The Date setters format into that pattern and the ToDate getters parse back from it.
 */
package com.valvoza.jetcontacts.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Check {

    /**
     * These constants are the JSON keys of the sync request body.
     */
    public final static String USERNAME = "username";
    public final static String PASSWORD = "password";
    public final static String UDID = "udid";
    public final static String VERSION = "version";
    public final static String LAST_SYNC = "lastSync";
    public final static String LAST_CHECK = "lastCheck";

    private long _id;
    private String username, password, version, last_sync, last_check;

    public Check(){

    }

    /**
     * Formats the date into the stored pattern, whereas the String constructor below stores
     * last_sync unchanged.
     */
    public Check(String username, String password, String version, Date last_sync, String last_check){
        this.username = username;
        this.password = password;
        this.version = version;
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.last_sync = outputFormat.format(last_sync);
        this.last_check = last_check;
    }

    public Check(String username, String password, String version, String last_sync, String last_check){
        this.username = username;
        this.password = password;
        this.version = version;
        this.last_sync = last_sync;
        this.last_check = last_check;
    }

    public void setId(long id){this._id = id;}

    public long getId(){return _id;}

    public String getUsername(){ return username; }

    public void setUsername(String username){this.username = username;}

    public String getPassword(){ return password; }

    public void setPassword(String password){this.password = password;}

    public String getVersion(){ return version; }

    public void setVersion(String version){this.version = version;}

    public String getLastSync(){ return last_sync; }

    /**
     * Stores the text as given, without checking its pattern; Sync passes the server's last-sync
     * value through here.
     */
    public void setLastSyncString(String last_sync){this.last_sync = last_sync;}

    public void setLastSync(Date last_sync){
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.last_sync = outputFormat.format(last_sync);
    }

    /**
     * Returns null when no mark is stored or when the stored text does not match the pattern, as
     * with text stored in another format through setLastSyncString.
     */
    public Date getLastSyncToDate(){
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (getLastSync() != null){
                try {
                    return outputFormat.parse(getLastSync());
                } catch (ParseException ignored) {}
        }
        return null;
    }

    public void setLastCheckString(String last_check){this.last_check = last_check;}

    public void setLastCheck(Date last_check){
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.last_check = outputFormat.format(last_check);
    }

    public String getLastCheck(){ return last_check; }

    /**
     * Same rule as getLastSyncToDate, applied to the last-check mark.
     */
    public Date getLastCheckToDate(){
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (getLastCheck() != null){
            try {
                return outputFormat.parse(getLastCheck());
            } catch (ParseException ignored) {}
        }
        return null;
    }
}
