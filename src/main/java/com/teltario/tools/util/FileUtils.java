/*
 * Computes SHA-256 based fingerprints of files and decodes hex text for the checksum verifier.
 * computeChecksum splits a file into 4 MiB chunks, hashes each with SHA-224 on a thread pool via
 * readChunk, then hashes the chunk digests in order with SHA-256. computeQuickSha256 hashes only
 * sampled 128 KiB blocks of large files. Both return lowercase hex from bytes2Hex, or null after a
 * caught exception.
 */
package com.teltario.tools.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * The chunk size sets how many chunk digests go into the final hash, so changing it changes
     * every full checksum result.
     */
    private static final int CHUNK_SIZE = 1024 * 1024 * 4;

    public static String computeQuickSha256(File file) {
        int bufferSize = 1024 * 128;
        int count = 100;
        try (var inputStream = new FileInputStream(file)) {
            var digest = MessageDigest.getInstance("SHA-256");
            long fileSize = file.length();
            // The threshold is 131,072 × 100 = 13,107,200 bytes; at or below it the whole file is
            // hashed from one read.
            if (fileSize <= bufferSize * count) {
                var buffer = new byte[(int) fileSize]; // < 12.5M
                inputStream.read(buffer);
                digest.update(buffer);
            } else {
                // The first block is read, then for each i from 1 to 99 the stream skips i ×
                // (fileSize/100 − 131,072) bytes before the next read; for a 20,000,000-byte file
                // the first skip is 200,000 − 131,072 = 68,928 bytes.
                long skipBytes = fileSize / count;
                var buffer = new byte[bufferSize];
                inputStream.read(buffer);
                digest.update(buffer);
                for (int i = 1; i < count; ++i) {
                    inputStream.skip(i * (skipBytes - bufferSize));
                    inputStream.read(buffer);
                    digest.update(buffer);
                }
            }
            return bytes2Hex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String computeChecksum(File file) {
        try {
            // A 10 MiB file gives ceil(2.5) = 3 chunks of 4, 4 and 2 MiB; an empty file gives 0
            // chunks and the SHA-256 of no input.
            int count = (int) Math.ceil(file.length() / (double) CHUNK_SIZE);
            ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            var outBuffer = new CompletableFuture[count];
            for (var i = 0; i < count; ++i) {
                int chunkIndex = i;
                outBuffer[i] = CompletableFuture.supplyAsync(() -> {
                    try {
                        var inBuffer = readChunk(file, chunkIndex);
                        return MessageDigest.getInstance("SHA-224").digest(inBuffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }, executor);
            }
            var digest = MessageDigest.getInstance("SHA-256");
            // Joining in index order feeds the chunk digests to SHA-256 in file order whatever
            // thread finished first; a failed chunk returns null and is left out.
            for (CompletableFuture future : outBuffer) {
                byte[] buffer = (byte[]) future.join();
                if (buffer != null) {
                    digest.update(buffer);
                }
            }
            executor.shutdown();
            System.gc();
            return bytes2Hex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] readChunk(File file, long chunkIndex) {
        try (var randomAccessFile = new RandomAccessFile(file, "r")) {
            // chunkIndex is a long, so the offset is computed in long arithmetic and does not
            // overflow past 2 GiB.
            long position = chunkIndex * CHUNK_SIZE;
            randomAccessFile.seek(position);
            long remainingBytes = randomAccessFile.length() - position;
            long bytesToRead = Math.min(CHUNK_SIZE, remainingBytes);
            // Clamped at zero so a position past the end gives an empty array instead of a
            // negative size.
            var buffer = new byte[(int) Math.max(0, bytesToRead)];
            randomAccessFile.readFully(buffer);
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String readFileToString(File file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())));
    }

    public static byte[] parse(String string) {
        // Byte i of the decoded input is XORed with key[i % key.length], cycling through the bytes
        // of TAG.
        byte[] key = TAG.getBytes();
        var byteArr = hexToBytes(string);
        for (int i = 0; i < byteArr.length; ++i) {
            byteArr[i] = (byte) (byteArr[i] ^ key[i % key.length]);
        }
        return byteArr;
    }

    private static String bytes2Hex(byte[] bytes) {
        var buffer = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; ++i) {
            int byte2 = bytes[i] & 0xFF;
            int c = (byte2 >> 4);
            // (9 − c) >> 31 is −1 only when c > 9, which adds 'a' − ':' = 39; so c = 10 gives 48 +
            // 10 + 39 = 97, 'a'.
            buffer[i << 1] = (char) (c + '0' + ((9 - c) >> 31 & ('a' - ':')));
            c = (byte2 & 0x0F);
            buffer[(i << 1) + 1] = (char) (c + '0' + ((9 - c) >> 31 & ('a' - ':')));
        }
        return new String(buffer);
    }

    private static byte[] hexToBytes(String string) {
        // Odd-length input gets a leading '0', so "abc" decodes as 0x0A 0xBC.
        if (string.length() % 2 != 0) {
            string = "0" + string.toUpperCase();
        } else {
            string = string.toUpperCase();
        }
        int len = string.length();
        var data = new byte[len >> 1];
        for (int i = 0; i < len; i += 2) {
            char a = string.charAt(i);
            char b = string.charAt(i + 1);
            // Branch-free digit value: below 'A' the mask keeps c − '0', otherwise c − '7', so 'F'
            // gives 70 − 55 = 15; the first char becomes the high nibble.
            data[i >> 1] = (byte) ((((a - '0' & ((a - 'A') >> 31)) + (a - '7' & ((~(a - 'A')) >> 31))) << 4)
                    + ((b - '0') & ((b - 'A') >> 31)) + ((b - '7') & ((~(b - 'A')) >> 31)));
        }
        return data;
    }
}
