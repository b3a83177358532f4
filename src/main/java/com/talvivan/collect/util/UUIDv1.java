/*
 * Builds a time-based UUID from the current local clock time and new random low bits.
 */
package com.talvivan.collect.util;

import java.time.Duration;
import java.time.LocalDateTime;

import java.util.Random;
import java.util.UUID;

/**
 * UUID v1 generator class
 */
public class UUIDv1 {

    /**
     * Masks a random long to its low 62 bits and then sets the top bit, so the two variant bits
     * read 10.
     */
    private static long get64LeastSignificantBitsForVersion1() {
        Random random = new Random();
        long random63BitLong = random.nextLong() & 0x3FFFFFFFFFFFFFFFL;
        long variant3BitFlag = 0x8000000000000000L;
        return random63BitLong + variant3BitFlag;
    }

    private static long get64MostSignificantBitsForVersion1() {
        LocalDateTime start = LocalDateTime.of(1582, 10, 15, 0, 0, 0);
        Duration duration = Duration.between(start, LocalDateTime.now());
        // Counts 100-nanosecond steps since the start date above, e.g. 1 s plus 500 ns gives
        // 10000005.
        long timestamp = duration.getSeconds() * 10000000 + duration.getNano() / 100L;
        // The high 48 bits stay in place. The low 16 bits are shifted right by 4 and added under
        // 0x1000, so 0xABCD becomes 0x1ABC, which puts a 1 in the version nibble.
        long timeLow = timestamp & 0xffffffffffff0000L;
        long timeMid = timestamp & 0xffff;
        // 4096 sets the version 1 bits
        return timeLow + 4096L + (timeMid >> 4);
    }


    public static UUID generateType1UUID() {

        long most64SigBits = get64MostSignificantBitsForVersion1();
        long least64SigBits = get64LeastSignificantBitsForVersion1();

        return new UUID(most64SigBits, least64SigBits);
    }
}
