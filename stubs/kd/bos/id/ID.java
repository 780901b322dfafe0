// Stand-in for the platform's id service (host program, not rebuilt): unique longs in one process,
// above the int range so that they stay Long through a JSON round trip.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(1_000_000_000_001L);

    public static long genLongId() {
        return NEXT.getAndIncrement();
    }
}
