/*
 * Public static fields with no methods, so every part of the app reads and writes one copy of each
 * value. MainService fills the employee fields on login, sends merchantId and machineId with each
 * server request, and sends smsMessage with its "sms" command.
 */
package agenda.util;

import android.app.ActionBar;
import android.app.Dialog;

/**
 * The app's shared state; every value is read and written as AppState.x.
 */
public class AppState {

    public static String accessToken = "";
    public static String apiBaseUrl;
    public static String merchantId;
    public static String merchantName = "MERCHANT";
    public static String merchantMid = "MID";
    public static String merchantPhone = "";
    public static String merchantSms;
    public static String ownerName = "OWNER";
    public static String ownerEmail = "owneremail";
    public static String ownerId = "ownerId";
    public static String address1, address2, address3, city, state, zip;
    public static String accountId;
    public static String machineId;
    public static String pinCode;
    public static String loginStatus;
    /**
     * MainService's login resets this and permissionLevel to "NONE". It sets them again only when
     * an employee's pin equals pinCode.
     */
    public static String currentEmployeeId = "NONE";
    public static String permissionLevel = "NONE";
    public static String country = "US";
    public static String plan;
    public static String smsMessage;
    public static String smsCustomer;
    public static String lastToastMessage;
    public static String suppressedToastText;

    public static boolean isCloverDevice;
    public static boolean adminDevice;
    public static boolean isManager;
    public static boolean smsEnabled;
    public static boolean registerPrompt;
    public static boolean extraOptionsVisible;
    public static boolean checkEmployeeRole = true;
    public static boolean reportEmptyItems;

    /**
     * Server stamps of the newest applied appointment and note entries. MainService sends them as
     * "stamp|stamp" with its "get" request and stores them as lastAppt and lastNote in the
     * preferences.
     */
    public static long lastAppointmentStamp;
    public static long lastNoteStamp;
    public static int employeeCount;

    public static ActionBar actionBar;
    public static Dialog menuDialog;
}
