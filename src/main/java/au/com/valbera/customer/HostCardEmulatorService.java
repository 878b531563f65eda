/*
 * Answers NFC reader commands as an emulated card. Each command APDU is converted to hex and
 * checked in turn for the class byte, the SELECT instruction and the application id, and each
 * failed check returns its own status bytes from Const.APDU. When the id matches, the bytes after
 * it are decoded as text and opened as an NFC payment in GenericActivity, a beep plays, and
 * success is returned.
 */
package au.com.valbera.customer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.fragment.FragmentFactory;
import au.com.valbera.customer.util.Utils;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class HostCardEmulatorService extends HostApduService {
    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {

        System.out.println("HCE.processCommandApdu=" + commandApdu);

        if (commandApdu == null)
            return Utils.hex2Byte(Const.APDU.STATUS_FAILED);

        String hexCommandApdu = Utils.toHex(commandApdu);
        System.out.println("HCE.processCommandApdu.data=" + hexCommandApdu);

        // Lengths are counted in hex characters, two per byte, and this check comes before the
        // substrings that read the first four characters.
        if (hexCommandApdu.length() < Const.APDU.MIN_APDU_LENGTH)
            return Utils.hex2Byte(Const.APDU.STATUS_FAILED);

        // get the first byte (CLA) of the hex string
        String commandApduCLA = hexCommandApdu.substring(0, 2);

        if (!commandApduCLA.equalsIgnoreCase(Const.APDU.DEFAULT_CLA)) {
            return Utils.hex2Byte(Const.APDU.CLA_NOT_SUPPORTED);
        }

        // get the second byte (INS) of the hex string
        String commandApduINS = hexCommandApdu.substring(2, 4);

        // only the SELECT instruction "0xA4" is handled
        if (!commandApduINS.equalsIgnoreCase(Const.APDU.SELECT_INS)) {
            return Utils.hex2Byte(Const.APDU.INS_NOT_SUPPORTED);
        }

        // 24 hex characters are 12 bytes: CLA, INS, P1, P2, a length byte at characters 8 and 9,
        // then the 7-byte id at characters 10 to 23. The length byte itself is never read.
        if (hexCommandApdu.length() < 24)
            return Utils.hex2Byte(Const.APDU.STATUS_FAILED);

        // get the 6th to 12th bytes of the hex string, as a 7-byte string
        String commandApduData = hexCommandApdu.substring(10, 24);

        // if these bytes equal A0000002471001, do the following
        if (commandApduData.equalsIgnoreCase(Const.APDU.AID)) {
            // Everything after the id is the payload. It is decoded with the platform default
            // charset, and an empty payload gives an empty string.
            String commandApduQrCode = hexCommandApdu.substring(24);
            String qrCode = new String(Utils.hex2Byte(commandApduQrCode));
            System.out.println("HCE.QrCode2=" + qrCode);
            startOrderPayment(qrCode);

            playAudio();
            return Utils.hex2Byte(Const.APDU.STATUS_SUCCESS);
        }
        return Utils.hex2Byte(Const.APDU.STATUS_FAILED);

    }


    @Override
    public void onDeactivated(int reason) {
        System.out.println("HCE.onDeactivated=" + reason);
    }

    private void playAudio() {
        // Each beep creates its own player, and the completion listener releases it once playback
        // ends.
        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep2);
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }

    private void startOrderPayment(String qrCode) {
        Action action = new Action(FragmentFactory.FRAG_PAYMENT_NFC);
        action.arg3 = qrCode;
        Intent i = new Intent(this, GenericActivity.class);
        i.putExtra(GenericActivity.EXTRA_ACTION, action);
        // Needed because the activity is started from a service context, which has no task of its
        // own.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

}
