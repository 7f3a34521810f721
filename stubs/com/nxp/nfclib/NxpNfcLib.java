/*
 * Stand-in for TapLinx's NxpNfcLib (NXP's NFC library, served by no reachable registry).
 * It keeps the registered activity, runs its NFC foreground dispatch and finds the tag of an NFC
 * intent among the tags in the field (the NTAG 5 stand-in, standin.Ntag5Tag).
 */
package com.nxp.nfclib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.nxp.nfclib.exceptions.NfcServiceUnavailableException;

import java.util.Arrays;

import standin.Ntag5Tag;

public class NxpNfcLib {
    private static final NxpNfcLib INSTANCE = new NxpNfcLib();

    private Activity activity;
    private CustomModules customModules;

    public static NxpNfcLib getInstance() {
        return INSTANCE;
    }

    /** The package key is passed on as given; the stand-in has no licence server to ask. */
    public void registerActivity(Activity activity, String packageKey) {
        if (NfcAdapter.getDefaultAdapter(activity) == null) {
            throw new NfcServiceUnavailableException("NFC is not available on this device");
        }
        this.activity = activity;
        customModules = null;
    }

    /** The tag in the field whose UID the intent carries becomes the current tag. */
    public CardType getCardType(Intent intent) {
        Ntag5Tag tag = Ntag5Tag.inField();
        if (tag == null || !Arrays.equals(tag.getUID(), intent.getByteArrayExtra(NfcAdapter.EXTRA_ID))) {
            customModules = null;
            return CardType.UnknownCard;
        }
        customModules = new CustomModules(tag);
        return CardType.NTAG5;
    }

    public CustomModules getCustomModules() {
        return customModules;
    }

    public void startForeGroundDispatch() {
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NfcAdapter.getDefaultAdapter(activity).enableForegroundDispatch(activity,
                PendingIntent.getActivity(activity, 0, intent, 0), null, null);
    }

    public void stopForeGroundDispatch() {
        NfcAdapter.getDefaultAdapter(activity).disableForegroundDispatch(activity);
    }
}
