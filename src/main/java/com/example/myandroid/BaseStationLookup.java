/*
 * Maps a flat table of fixed 20-byte records into memory once and answers position queries by
 * scanning it. open must run before lookup: it sets buffer and records, and lookup reads only the
 * first records entries. A failed open therefore leaves records 0, and every lookup is then a
 * miss.
 */
package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

// The base station table: records of five big-endian ints, SID, NID, BID, latitude and
// longitude, the position in quarter arc-seconds like CdmaCellLocation.
final class BaseStationLookup {
    static final int RECORD_BYTES = 5 * 4;

    MappedByteBuffer buffer;
    int records;

    // Maps the file read-only and returns its number of records, 0 when it is missing or empty.
    int open(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel channel = raf.getChannel()) {
            buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            // Integer division drops a trailing partial record, so a 45-byte file gives 2 records.
            records = (int) (channel.size() / RECORD_BYTES);
        } catch (IOException e) {
            Log.w(CellTracker.logTag, "no base station table " + e);
            records = 0;
        }
        return records;
    }

    // The position in degrees of the matching record, (0.0, 0.0) when there is none.
    Pair<Double, Double> lookup(int sid, int nid, int bid) {
        for (int i = 0; i < records; i++) {
            int at = i * RECORD_BYTES;
            if (buffer.getInt(at) == sid && buffer.getInt(at + 4) == nid && buffer.getInt(at + 8) == bid) {
                // Offsets 12 and 16 hold latitude and longitude, and the first matching record
                // wins; for example, 720000 becomes 50.0 degrees.
                return new Pair<>(CellTracker.rawToDegrees(buffer.getInt(at + 12)), CellTracker.rawToDegrees(buffer.getInt(at + 16)));
            }
        }
        return new Pair<>(0.0, 0.0);
    }
}
