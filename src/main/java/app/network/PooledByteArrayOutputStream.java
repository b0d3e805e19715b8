/*
 * ByteArrayOutputStream whose backing array is borrowed from a Volley ByteArrayPool. The
 * constructor borrows at least 256 bytes. Each write first grows the buffer if needed by borrowing
 * a larger array and returning the old one. close gives the current buffer back and clears the
 * reference, so the stream must not be written after close.
 */
package app.network;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Реализация ByteArrayOutputStream, которая берёт внутренний буфер
 * из пула и возвращает его туда
 * 
 * @see ByteArrayOutputStream
 */
public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
	
	private final ByteArrayPool pool;

	@Override
	synchronized public void write(byte[] buffer, int offset, int len) {
        // Capacity is ensured before the superclass write, so that write always finds room.
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }
	
	@Override
	synchronized public void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }
	
	public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        // Requests below 256 are raised: a size of 10 borrows at least 256 bytes.
        this.buf = pool.getBuf(Math.max(size, 256));
    }
	
	private void ensureCapacity(int count) {
        // Нужно ли увеличивать буфер?
        if (this.count + count <= buf.length) {
            return;
        }
        // берём из пула буфер двойного размера, старый возвращаем в пул
        byte[] newbuf = pool.getBuf((this.count + count) * 2);
     	System.arraycopy(buf, 0, newbuf, 0, this.count);
        pool.returnBuf(buf);
        buf = newbuf;
    }
	
	@Override
	public void close() throws IOException {
		pool.returnBuf(this.buf);
		this.buf = null;
		super.close();
	}

	@Override
	public void finalize() {
		pool.returnBuf(this.buf);
	}
	
}
