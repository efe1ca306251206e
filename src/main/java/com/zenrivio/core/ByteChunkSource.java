package com.zenrivio.core;

public interface ByteChunkSource {

    byte[] getHeader();

    /**
     * In MediaMetadataStream, null means no more chunks will come.
     */
    byte[] nextChunk();
}
