/*
 * Keeps process-wide session values (user id, password, name, language and device id) on the
 * Application object as public fields with accessors, so any screen can reach them through
 * getApplication or getInstance.
 */
package com.zenviria.phonekey;

import android.app.Application;

public class GlobalVariable extends Application {

    public String USERID = "";
    public String PWD = "";
    public String Name = "";
    public Boolean AutoLoginIM=false;
    public String IMUSERID="";
    public String IMPWD="";
    public  String Language="";
    public  String IMEI="";

    public String getUSERID() {
        return USERID;
    }

    public void setUSERID(String USERID) {
        this.USERID = USERID;
    }

    public String getPWD() {
        return PWD;
    }

    public void setPWD(String PWD) {
        this.PWD = PWD;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getLanguage() {
        return Language;
    }

    public void setLanguage(String Language) {
        this.Language = Language;
    }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static instance is set only here, so getInstance returns null until the application
        // has been created.
        instance = this;
    }

    private static GlobalVariable instance;
    public static GlobalVariable getInstance(){
        return instance;
    }
}
