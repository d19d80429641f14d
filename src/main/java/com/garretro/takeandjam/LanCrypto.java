/*
 * Sets up a paired LAN session and frames its traffic. Each side makes a P-256 key pair and sends
 * its public point as a 65-byte uncompressed encoding. derive then runs ECDH against the peer's
 * point and expands the secret with HKDF, salted by a digest of both hellos and the commitment,
 * into a 32-byte session key and a four-digit check code. A Channel built from that key seals and
 * opens AES-GCM messages with per-direction counter nonces. encodeFrame and Decoder carry typed,
 * length-prefixed frames over the byte stream.
 */
package com.garretro.takeandjam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class LanCrypto {
    /**
     * Decoder accepts only type bytes from HELLO through CANCEL, so new types must stay inside
     * that range or widen the check.
     */
    static final int HELLO = 1, HELLO2 = 2, REVEAL = 3, DECISION = 4, MANIFEST = 5;
    static final int WANT = 6, FILE = 7, CHUNK = 8, END = 9, DONE = 10, CANCEL = 11;
    /**
     * Upper bound on a frame's payload; Decoder rejects any declared length above 1 + MAX_PAYLOAD.
     */
    static final int MAX_PAYLOAD = 1048576;
    static final byte[] INFO = "taj-lan-v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Built once on first use and shared; the synchronized accessor keeps two threads from
     * initialising it at the same time.
     */
    private static ECParameterSpec curve;

    private LanCrypto() {}

    static synchronized ECParameterSpec curve() throws GeneralSecurityException {
        if (curve == null) {
            AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
            p.init(new ECGenParameterSpec("secp256r1"));
            curve = p.getParameterSpec(ECParameterSpec.class);
        }
        return curve;
    }

    static KeyPair generate() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    /**
     * toByteArray is signed, so a coordinate with its top bit set comes back as 33 bytes with a
     * leading zero; the last 32 bytes are kept. Shorter values are right-aligned, so a 31-byte
     * value gets one leading zero byte.
     */
    static byte[] fixed32(BigInteger n) {
        byte[] raw = n.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(32, raw.length);
        System.arraycopy(raw, raw.length - length, out, 32 - length, length);
        return out;
    }

    /**
     * Layout is 0x04, then X, then Y, each 32 bytes big-endian, 65 bytes in all.
     */
    static byte[] encodePublic(PublicKey key) {
        ECPublicKey ec = (ECPublicKey) key;
        byte[] out = new byte[65];
        out[0] = 4;
        System.arraycopy(fixed32(ec.getW().getAffineX()), 0, out, 1, 32);
        System.arraycopy(fixed32(ec.getW().getAffineY()), 0, out, 33, 32);
        return out;
    }

    static PublicKey decodePublic(byte[] raw) throws GeneralSecurityException, LanException {
        // Any wrong length or prefix is reported as badHandshake before any curve math runs.
        if (raw == null || raw.length != 65 || raw[0] != 4) throw new LanException("badHandshake");
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(raw, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, curve()));
    }

    /**
     * The raw bytes are read as an unsigned big-endian scalar on the cached curve.
     */
    static PrivateKey privateFromScalar(byte[] raw) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePrivate(
                new ECPrivateKeySpec(new BigInteger(1, raw), curve()));
    }

    static byte[] sha256(byte[]... chunks) {
        MessageDigest d = PackModel.Hash.digest();
        for (byte[] chunk : chunks) d.update(chunk);
        return d.digest();
    }

    static byte[] commitment(byte[] publicKey, byte[] nonce) {
        return sha256(publicKey, nonce);
    }

    static byte[] hmac(byte[] key, byte[]... chunks) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // SecretKeySpec throws on an empty key, so an empty salt is replaced by 32 zero bytes.
        byte[] k = key.length == 0 ? new byte[32] : key;
        mac.init(new SecretKeySpec(k, "HmacSHA256"));
        for (byte[] chunk : chunks) mac.update(chunk);
        return mac.doFinal();
    }

    /**
     * Extract step: prk = HMAC(salt, secret). Expand step: each block is HMAC(prk, previous block,
     * info, counter byte). For 64 bytes, two 32-byte blocks are made and the result is cut to
     * length.
     */
    static byte[] hkdf(byte[] secret, byte[] salt, byte[] info, int length) throws GeneralSecurityException {
        byte[] prk = hmac(salt, secret);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = new byte[0];
        int counter = 1;
        while (out.size() < length) {
            t = hmac(prk, t, info, new byte[]{(byte) counter++});
            out.write(t, 0, t.length);
        }
        return Arrays.copyOf(out.toByteArray(), length);
    }

    static Keys derive(PrivateKey mine, byte[] peerHello, byte[] hello, byte[] hello2, byte[] commitment)
            throws GeneralSecurityException, LanException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(mine);
        agreement.doPhase(decodePublic(peerHello), true);
        // Both peers must pass hello, hello2 and commitment in the same order, or the salts and
        // therefore the keys differ.
        byte[] material = hkdf(agreement.generateSecret(), sha256(hello, hello2, commitment), INFO, 64);
        // The last four bytes are read as unsigned. For example, 0xFFFFFFFF is 4294967295, which
        // gives "7295", and a value of 42 gives "0042".
        long code = ByteBuffer.wrap(material, 60, 4).getInt() & 0xffffffffL;
        return new Keys(Arrays.copyOf(material, 32), String.format("%04d", code % 10000L));
    }

    static final class Keys {
        final byte[] session;
        final String checkCode;

        Keys(byte[] session, String checkCode) {
            this.session = session;
            this.checkCode = checkCode;
        }
    }

    // The first nonce byte marks the sending direction, so the two directions
    // never reuse a nonce under the same key.
    static final class Channel {
        private final SecretKeySpec key;
        private final int sendDirection;
        private long sendCounter;
        private long receiveCounter;

        /**
         * The two peers must pass opposite sender values, so that one side's send direction is
         * the other side's receive direction.
         */
        Channel(byte[] sessionKey, boolean sender) {
            key = new SecretKeySpec(sessionKey, "AES");
            sendDirection = sender ? 0 : 1;
        }

        private static byte[] nonce(int direction, long counter) {
            // Nonce layout: the direction byte, three zero bytes, then the counter as 8 big-endian
            // bytes, 12 bytes in all.
            return ByteBuffer.allocate(12).put((byte) direction).put(new byte[3]).putLong(counter).array();
        }

        synchronized byte[] seal(byte[] plaintext) throws GeneralSecurityException {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The counter advances on every seal, so no nonce repeats within one direction. The
            // output is the ciphertext with a 16-byte tag appended.
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce(sendDirection, sendCounter++)));
            return c.doFinal(plaintext);
        }

        synchronized byte[] open(byte[] ciphertext) throws LanException {
            // Anything shorter than the 16-byte GCM tag cannot be valid.
            if (ciphertext.length < 16) throw new LanException("decryptFailed");
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128,
                        nonce(1 - sendDirection, receiveCounter)));
                byte[] plaintext = c.doFinal(ciphertext);
                // The counter advances only after a successful open. Messages must therefore be
                // opened in the order they were sealed, and a reordered or dropped message makes
                // every later open fail.
                receiveCounter++;
                return plaintext;
            } catch (GeneralSecurityException e) {
                throw new LanException("decryptFailed");
            }
        }
    }

    static final class LanException extends java.io.IOException {
        final String code;

        LanException(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * The 4-byte big-endian length counts the type byte plus the payload. For example, a 10-byte
     * payload gets a length of 11 and a 15-byte frame.
     */
    static byte[] encodeFrame(int type, byte[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate(5 + payload.length);
        buffer.putInt(1 + payload.length).put((byte) type).put(payload);
        return buffer.array();
    }

    /**
     * Buffers bytes from the stream until whole frames are available.
     */
    static final class Decoder {
        private byte[] buffer = new byte[0];
        private int length;

        /**
         * The buffer grows to at least double its size, and only the first count bytes of the
         * input are copied.
         */
        void feed(byte[] bytes, int count) {
            if (length + count > buffer.length) {
                buffer = Arrays.copyOf(buffer, Math.max(length + count, buffer.length * 2));
            }
            System.arraycopy(bytes, 0, buffer, length, count);
            length += count;
        }

        /**
         * Returns null until a full frame is buffered, and otherwise {Integer type, byte[]
         * payload}. Call it repeatedly after each feed, because one feed may complete several
         * frames.
         */
        Object[] next() throws LanException {
            if (length < 5) return null;
            long declared = ByteBuffer.wrap(buffer, 0, 4).getInt() & 0xffffffffL;
            // The length is checked as soon as the 4-byte header arrives, so an oversized frame is
            // rejected before its body is buffered.
            if (declared < 1 || declared > 1 + MAX_PAYLOAD) throw new LanException("oversize");
            if (length < 4 + declared) return null;
            int type = buffer[4] & 0xff;
            if (type < HELLO || type > CANCEL) throw new LanException("badFrame");
            byte[] payload = Arrays.copyOfRange(buffer, 5, 4 + (int) declared);
            // Shifts any bytes after this frame to the front of the buffer, ready for the next
            // call.
            System.arraycopy(buffer, 4 + (int) declared, buffer, 0, length - 4 - (int) declared);
            length -= 4 + (int) declared;
            return new Object[]{type, payload};
        }
    }
}
