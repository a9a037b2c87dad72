package com.dx.mobile.risk.core;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The MD5 digest that StringUtils.toHex runs. */
public class ByteDecoder {
    private final MessageDigest digest;

    public ByteDecoder() throws NoSuchAlgorithmException {
        this.digest = MessageDigest.getInstance("MD5");
    }

    public void update(ByteBuffer data) {
        digest.update(data);
    }

    public byte[] digest() {
        return digest.digest();
    }
}
