/*
 * Checks PooledByteArrayOutputStream against a ByteArrayPool subclass that records every buffer
 * taken and given back. The constructor takes one buffer, growing takes a larger one and returns
 * the old one, and close returns the current one, while toByteArray keeps all written bytes in
 * order.
 */
package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PooledByteArrayOutputStreamTest {
  @Test
  public void writesGrowTheBufferFromThePoolAndCloseReturnsIt() throws IOException {
    List<byte[]> taken = new ArrayList<>();
    List<byte[]> given = new ArrayList<>();
    ByteArrayPool pool = new ByteArrayPool(4096) {
      @Override
      public synchronized byte[] getBuf(int len) {
        byte[] buf = super.getBuf(len);
        taken.add(buf);
        return buf;
      }

      @Override
      public synchronized void returnBuf(byte[] buf) {
        given.add(buf);
        super.returnBuf(buf);
      }
    };

    PooledByteArrayOutputStream out = new PooledByteArrayOutputStream(pool, 16);
    assertEquals(1, taken.size());
    // Although 16 was asked for, the first buffer holds at least 256 bytes, so a minimum size
    // applies.
    assertTrue(taken.get(0).length >= 256);

    byte[] data = new byte[300];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    out.write(data, 0, data.length);
    out.write(7);
    // Both writes together caused exactly one growth: 300 bytes overflow the first buffer, and the
    // new one of at least 600 bytes, twice 300, still has room for the 301st byte.
    assertEquals(2, taken.size());
    assertTrue(taken.get(1).length >= 600);
    assertSame(taken.get(0), given.get(0));

    byte[] expected = new byte[301];
    System.arraycopy(data, 0, expected, 0, 300);
    expected[300] = 7;
    assertArrayEquals(expected, out.toByteArray());

    out.close();
    assertEquals(2, given.size());
    assertSame(taken.get(1), given.get(1));
  }
}
