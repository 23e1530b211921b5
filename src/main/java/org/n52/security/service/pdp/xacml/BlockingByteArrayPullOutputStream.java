/*
 * Turns bytes written on one thread into byte-array chunks that another thread pulls through the
 * Iterator methods. Writes fill a buffer of chunkSize bytes. Each full buffer is put on a blocking
 * queue, and closing queues the partly filled remainder followed by an empty array that marks the
 * end. hasNext blocks on the queue and caches the taken chunk in m_nextOutChunk until next hands
 * it out. So one producer must write and then close, while one consumer loops hasNext/next until
 * it gets false.
 */
package org.n52.security.service.pdp.xacml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockingByteArrayPullOutputStream extends OutputStream implements Iterator {


    protected BlockingQueue m_queue;

    /**
     * Chunk taken from the queue but not yet returned by next; it stays as the empty end marker
     * once that is seen, so later hasNext calls return false without blocking.
     */
    protected volatile byte[] m_nextOutChunk;

    protected byte[] m_currentWritingChunk;

    protected int m_chunkSize;

    protected int m_currentWritingChunkPosition = 0;

    protected volatile boolean m_closed = false;

    /**
     * Create a new instance of this class.
     * 
     * @param maxBlockingSize the amount of maximum blocked chunks.
     * @param chunkSize the byte size of each generated chunk.
     * @throws IllegalArgumentException if the <code>maxBlockingSize</code> parameter is smaller than
     *         one or the passed <code>chunkSize</code> parameter is smaller than one.
     */
    public BlockingByteArrayPullOutputStream(int maxBlockingSize, int chunkSize) {
        // LinkedBlockingQueue itself rejects a capacity below one with IllegalArgumentException.
        this.m_queue = new LinkedBlockingQueue(maxBlockingSize);
        if (chunkSize < 1) {
            throw new IllegalArgumentException("<chunkSize> must be > 0!");
        }
        this.m_chunkSize = chunkSize;
        m_currentWritingChunk = new byte[m_chunkSize];
        m_currentWritingChunkPosition = 0;
    }

    public void write(int b) throws IOException {
        // After close m_currentWritingChunk is null, so this check must come before the array
        // write.
        if (this.m_closed) {
            throw new IllegalStateException("Stream closed!");
        }
        m_currentWritingChunk[m_currentWritingChunkPosition++] = (byte) b;
        // Example with chunkSize 512 and 1300 bytes written: full chunks are queued at the 512th
        // and 1024th byte, and close queues the remaining 276 bytes.
        if (m_currentWritingChunkPosition >= m_currentWritingChunk.length) {
            // A fresh buffer is allocated because the queued array is handed to the consumer as is
            // and must not be overwritten.
            byte[] lastChunk = m_currentWritingChunk;
            m_currentWritingChunk = new byte[m_chunkSize];
            m_currentWritingChunkPosition = 0;
            try {
                this.m_queue.put(lastChunk);
            } catch (InterruptedException e) {
                this.closeStream();
                throw new IllegalStateException("Thread interrupted! Stream now closed! Msg: " + e, e);
            }
        }
    }

    public void close() throws IOException {
        closeStream();
    }

    private void closeStream() {
        if (!this.m_closed) {
            // The flag is set before finishing so that a closeStream call from finishWriting's
            // interrupt handler returns at once instead of recursing.
            this.m_closed = true;
            if (!Thread.currentThread().isInterrupted()) {
                finishWriting();
            }
            else {
                // On an interrupted thread the non-blocking add is used instead of put; if the
                // queue is full, no end marker is queued.
                try {
                    this.m_queue.add(new byte[0]);
                } catch (IllegalStateException e) {
                    // ignore, queue full.
                }
            }
            m_currentWritingChunkPosition = 0;
            m_currentWritingChunk = null;
        }
    }

    /**
     * Very important method: Must always write a final empty byte array! Otherwise our Iterator
     * would block!
     */
    private void finishWriting() {
        if (m_currentWritingChunkPosition > 0) {
            // The partial chunk is copied to its exact length, so each chunk's length equals its
            // number of valid bytes.
            byte[] lastChunk = new byte[m_currentWritingChunkPosition];
            System.arraycopy(m_currentWritingChunk, 0, lastChunk, 0, m_currentWritingChunkPosition);
            m_currentWritingChunkPosition = 0;
            try {
                this.m_queue.put(lastChunk);
            } catch (InterruptedException e) {
                this.closeStream();
                throw new IllegalStateException("Thread interrupted! Stream now closed! Msg: " + e, e);
            }
        }
        try {
            this.m_queue.put(new byte[0]);
        } catch (InterruptedException e) {
            this.closeStream();
            throw new IllegalStateException("Thread interrupted! Stream now closed! Msg: " + e, e);
        }

    }

    public boolean hasNext() {
        byte[] nextChunk = this.m_nextOutChunk;
        // An empty array is the end marker, so an empty array from the queue always means end of
        // data.
        if ((nextChunk != null) && (nextChunk.length == 0)) {
            return false;
        }
        else {
            if (nextChunk != null) {
                return true;
            }
            else {
                try {
                    nextChunk = (byte[])this.m_queue.take();
                } catch (InterruptedException e) {
                    this.closeStream();
                    throw new IllegalStateException("Thread interrupted! Stream now closed! Msg: " + e, e);
                }
                this.m_nextOutChunk = nextChunk;
                // Caching the taken chunk makes repeated hasNext calls return the same answer
                // without consuming further chunks.
                return nextChunk.length > 0;
            }
        }
    }

    public Object next() {
        if (this.hasNext()) {
            byte[] result = this.m_nextOutChunk;
            // Clearing the cache makes the following hasNext take the next chunk from the queue.
            this.m_nextOutChunk = null;
            return result;
        }
        else {
            // After the end marker, next returns an empty array instead of throwing.
            return new byte[0];
        }
    }

    public void remove() {

    }

}
