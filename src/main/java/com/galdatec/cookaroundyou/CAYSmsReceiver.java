package com.galdatec.cookaroundyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS that the retriever started by OTPScreen hands over, and passes the code in it
 * to OTPScreen as the local "CAY_OTP" broadcast with the "OTP" extra.
 */
public class CAYSmsReceiver extends BroadcastReceiver {

    // The first 4-digit number in the SMS; the code view on OTPScreen holds 4 digits.
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        // A timeout or any other status leaves the code to be typed by hand.
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
            return;
        }
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
        if (message == null) {
            return;
        }
        Matcher matcher = CODE.matcher(message);
        if (matcher.find()) {
            Intent otpIntent = new Intent("CAY_OTP");
            otpIntent.putExtra("OTP", matcher.group());
            LocalBroadcastManager.getInstance(context).sendBroadcast(otpIntent);
        }
    }
}
