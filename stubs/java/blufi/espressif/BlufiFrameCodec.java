package blufi.espressif;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the stand-in for the BluFi client library (no registry serves it): one side's BluFi
 * framing, used by {@link BlufiClient} and by the simulated device alike. It numbers the frames
 * it sends and checks the order of those it receives, cuts and joins fragments, and adds and
 * checks the CRC-16 and the AES-128-CFB encryption that the security mode asks for.
 */
public class BlufiFrameCodec {

    public static final int KIND_CONTROL = 0;
    public static final int KIND_DATA = 1;

    public static final int ERROR_SEQUENCE = 0;
    public static final int ERROR_CHECKSUM = 1;

    private static final int FLAG_ENCRYPTED = 0x01;
    private static final int FLAG_CHECKSUM = 0x02;
    private static final int FLAG_TO_PHONE = 0x04;
    private static final int FLAG_FRAGMENT = 0x10;

    /** A received frame that breaks the protocol; {@link #code} is the BluFi error code. */
    public static class FrameException extends Exception {
        public final int code;

        FrameException(int code) {
            super("BluFi frame error " + code);
            this.code = code;
        }
    }

    private final boolean mToPhone;
    private int mSendSequence;
    private int mReceiveSequence;
    private int mSecurityMode;
    private byte[] mKey;
    private final ByteArrayOutputStream mFragments = new ByteArrayOutputStream();
    private int mReceivedType;

    /**
     * @param toPhone true on the device's side
     */
    public BlufiFrameCodec(boolean toPhone) {
        mToPhone = toPhone;
    }

    public static int type(int kind, int subtype) {
        return subtype << 2 | kind;
    }

    /** The AES key that the security negotiation agreed on. */
    public void setKey(byte[] key) {
        mKey = key;
    }

    /**
     * Applies to the frames sent from now on. High nibble for control frames, low nibble for data
     * frames: bit 0 checksum, bit 1 encryption (data frames only).
     */
    public void setSecurityMode(int mode) {
        mSecurityMode = mode;
    }

    /** Cuts one frame into packets of at most {@code packetLimit} bytes, numbering each. */
    public List<byte[]> encode(int type, byte[] data, int packetLimit) {
        boolean control = (type & 3) == KIND_CONTROL;
        int flags = control ? mSecurityMode >> 4 : mSecurityMode;
        boolean checksum = (flags & 1) != 0;
        boolean encrypt = !control && (flags & 2) != 0 && mKey != null;
        int room = Math.min(255, packetLimit - 4 - (checksum ? 2 : 0));
        List<byte[]> packets = new ArrayList<>();
        int offset = 0;
        do {
            int remaining = data.length - offset;
            boolean more = remaining > room;
            byte[] body;
            if (more) {
                body = new byte[room];
                body[0] = (byte) remaining;
                body[1] = (byte) (remaining >> 8);
                System.arraycopy(data, offset, body, 2, room - 2);
                offset += room - 2;
            } else {
                body = Arrays.copyOfRange(data, offset, data.length);
                offset = data.length;
            }
            packets.add(frame(type, body, checksum, encrypt, more));
        } while (offset < data.length);
        return packets;
    }

    private byte[] frame(int type, byte[] body, boolean checksum, boolean encrypt, boolean more) {
        int sequence = mSendSequence++ & 0xff;
        byte[] packet = new byte[4 + body.length + (checksum ? 2 : 0)];
        packet[0] = (byte) type;
        packet[1] = (byte) ((encrypt ? FLAG_ENCRYPTED : 0) | (checksum ? FLAG_CHECKSUM : 0)
                | (mToPhone ? FLAG_TO_PHONE : 0) | (more ? FLAG_FRAGMENT : 0));
        packet[2] = (byte) sequence;
        packet[3] = (byte) body.length;
        System.arraycopy(encrypt ? aes(Cipher.ENCRYPT_MODE, sequence, body) : body, 0, packet, 4, body.length);
        if (checksum) {
            int crc = crc(sequence, body);
            packet[4 + body.length] = (byte) crc;
            packet[5 + body.length] = (byte) (crc >> 8);
        }
        return packet;
    }

    /**
     * Takes one received packet.
     *
     * @return the frame's whole data once its last fragment is in (its type is then
     * {@link #getReceivedType()}), else null
     */
    public byte[] receive(byte[] packet) throws FrameException {
        int sequence = packet[2] & 0xff;
        boolean inOrder = sequence == (mReceiveSequence & 0xff);
        mReceiveSequence = sequence + 1;
        if (!inOrder) {
            mFragments.reset();
            throw new FrameException(ERROR_SEQUENCE);
        }
        int flags = packet[1];
        int length = packet[3] & 0xff;
        byte[] body = Arrays.copyOfRange(packet, 4, 4 + length);
        if ((flags & FLAG_ENCRYPTED) != 0) {
            body = aes(Cipher.DECRYPT_MODE, sequence, body);
        }
        if ((flags & FLAG_CHECKSUM) != 0
                && crc(sequence, body) != ((packet[4 + length] & 0xff) | (packet[5 + length] & 0xff) << 8)) {
            mFragments.reset();
            throw new FrameException(ERROR_CHECKSUM);
        }
        if ((flags & FLAG_FRAGMENT) != 0) {
            mFragments.write(body, 2, length - 2);
            return null;
        }
        mFragments.write(body, 0, length);
        byte[] data = mFragments.toByteArray();
        mFragments.reset();
        mReceivedType = packet[0] & 0xff;
        return data;
    }

    public int getReceivedType() {
        return mReceivedType;
    }

    private byte[] aes(int mode, int sequence, byte[] data) {
        byte[] iv = new byte[16];
        iv[0] = (byte) sequence;
        try {
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(mode, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC-16, CCITT polynomial 0x1021, initial value 0, over sequence, length and data. */
    static int crc(int sequence, byte[] data) {
        int crc = 0;
        for (int i = -2; i < data.length; i++) {
            int b = i == -2 ? sequence : i == -1 ? data.length : data[i] & 0xff;
            crc ^= b << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xffff;
        }
        return crc;
    }

    /** A positive number's big-endian bytes, without a sign byte. */
    public static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }
}
