// Stand-in for the tuner's checksum: the MD5 digest of a string, kept as two longs.
package marimba.castanet.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

public class Checksum {
    long checksum1;
    long checksum2;

    public Checksum(String str) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 8; i++) {
                checksum1 = (checksum1 << 8) | (md5[i] & 0xFF);
                checksum2 = (checksum2 << 8) | (md5[i + 8] & 0xFF);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public Checksum(FastInputStream in) throws IOException {
        checksum1 = ((long) in.readInt() << 32) | (in.readInt() & 0xFFFFFFFFL);
        checksum2 = ((long) in.readInt() << 32) | (in.readInt() & 0xFFFFFFFFL);
    }

    public long getChecksum1() {
        return checksum1;
    }

    public long getChecksum2() {
        return checksum2;
    }

    public void writeChecksum(FastOutputStream out) throws IOException {
        out.writeInt((int) (checksum1 >> 32));
        out.writeInt((int) checksum1);
        out.writeInt((int) (checksum2 >> 32));
        out.writeInt((int) checksum2);
    }
}
