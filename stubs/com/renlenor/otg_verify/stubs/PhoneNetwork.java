/*
 * Stand-in, not the real thing: the phone network's part in an SMS reaching the phone. deliver() hands
 * the phone an incoming SMS as the network does, an android.provider.Telephony.SMS_RECEIVED broadcast
 * whose "pdus" are 3GPP SMS-DELIVER PDUs (UCS-2 text, concatenated parts for a long one).
 */
package com.renlenor.otg_verify.stubs;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class PhoneNetwork {
    private static final int PART_LENGTH = 67;

    public static void deliver(Context context, String from, String text) {
        int parts = (text.length() + PART_LENGTH - 1) / PART_LENGTH;
        Object[] pdus = new Object[parts];
        for (int i = 0; i < parts; i++) {
            String part = text.substring(i * PART_LENGTH, Math.min(text.length(), (i + 1) * PART_LENGTH));
            pdus[i] = pdu(from, part, parts > 1 ? new byte[]{5, 0, 3, 1, (byte) parts, (byte) (i + 1)} : new byte[0]);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        context.sendBroadcast(intent);
    }

    private static byte[] pdu(String from, String text, byte[] header) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        out.write(0x00);                              // no SMSC address
        out.write(header.length > 0 ? 0x44 : 0x04);   // SMS-DELIVER, user data header when in parts
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {  // swapped BCD, F fills an odd length
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
        out.write(0x00);                              // protocol identifier
        out.write(0x08);                              // UCS-2
        out.writeBytes(new byte[]{0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(header.length + body.length);
        out.writeBytes(header);
        out.writeBytes(body);
        return out.toByteArray();
    }
}
