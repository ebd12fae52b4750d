/*
 * Turns phone-state and outgoing-call broadcasts into start and stop requests for the recording
 * service. An outgoing-call broadcast only stores the dialled number. A phone-state broadcast is
 * mapped to a call state and passed to handleCallState, which compares it with the last state held
 * in static fields. Going off-hook starts the service tagged "Out", or "In" when the phone was
 * ringing just before. Returning to idle stops the service unless the last state was ringing.
 */
package polis.app.callrecorder.pro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import polis.app.callrecorder.pro.data.AppSettings;

public class PhoneCallReceiver extends BroadcastReceiver {

    private static Intent serviceIntent = null;
    /**
     * Static, so the last seen state persists across broadcasts within the process. It starts as
     * idle.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean inCall;
    /**
     * Set from an outgoing-call broadcast or on ringing, and sent to the service when the call
     * goes off-hook.
     */
    private static String phoneNumber;

    AppSettings settings;


    private void handleIntent(Context context, Intent intent) {

        // An unrecognised EXTRA_STATE is handled as idle.
        int state = TelephonyManager.CALL_STATE_IDLE;
        // The outgoing-call broadcast only stores the number for the off-hook that follows; no
        // state change is handled for it.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // Reads from the extras bundle first and falls back to getStringExtra when that gives
            // null.
            phoneNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
            if (phoneNumber == null) {
                phoneNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
            }
        } else {

            String extraState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String incomingNumber = intent.getExtras().getString("incoming_number");
            if (extraState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state = TelephonyManager.CALL_STATE_IDLE;
            } else if (extraState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (extraState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }
            handleCallState(context, state, incomingNumber);
        }
    }


    public void handleCallState(Context context, int state, String incomingNumber) {

        // A repeat of the same state is dropped; for example, two OFFHOOK broadcasts in a row
        // start the service only once.
        if (lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                inCall = true;
                phoneNumber = incomingNumber;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:

                //Device call state: OFF-HOOK

                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    inCall = false;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        // On API 16 and later, audio-type recordings start 1.5 seconds later, and
                        // the sleep blocks the thread handling the broadcast for that time.
                        if (settings.getRecordingType().contains("audio")) {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    serviceIntent = new Intent(context, CallRecorderService.class);

                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    serviceIntent.putExtra("PhoneNumber", phoneNumber);
                    serviceIntent.putExtra("CallState", "Out");

                    context.startService(serviceIntent);
                    break;
                } else {
                    inCall = true;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (settings.getRecordingType().contains("audio")) {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    serviceIntent = new Intent(context, CallRecorderService.class);

                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    serviceIntent.putExtra("PhoneNumber", phoneNumber);
                    serviceIntent.putExtra("CallState", "In");

                    context.startService(serviceIntent);
                    break;
                }
            // Idle right after ringing is a missed call, so no service was started and none is
            // stopped. Otherwise stopping the service triggers its onDestroy, which saves the
            // recording.
            case TelephonyManager.CALL_STATE_IDLE:
                //Device call state: No activity.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                } else if (inCall) {
                    serviceIntent = new Intent(context, CallRecorderService.class);
                    context.stopService(serviceIntent);
                } else {
                    serviceIntent = new Intent(context, CallRecorderService.class);
                    context.stopService(serviceIntent);
                }
                break;
        }
        // Updated only after a real change, so the next broadcast is compared against this state.
        lastState = state;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialize preferences
        settings = AppSettings.getInstance();
        // Settings are bound before handleCallState reads the recording type.
        settings.init(context);

        handleIntent(context, intent);
    }
}
