/*
 * Static helpers that build record-style strings and hash codes, build a fixed-size map, and
 * release resources. toRecordString pairs semicolon-separated names with values by position. Each
 * hash helper folds its arguments left to right as h = h * 31 + fieldHash, starting from the first
 * field's hash, and int overflow wraps silently. closeResource picks a release action by runtime
 * type and hands executors to shutdownExecutor. It sends every failure through rethrow so it
 * leaves unchanged and unwrapped, including the IllegalArgumentException that rejectUnknown throws
 * for unmatched types.
 */
package com.garretro.takeandjam;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final /* synthetic */ class RecordMethods {
    public static String toRecordString(Object[] objArr, Class cls, String str) {
        // The empty-string guard is needed because "".split(";") returns one empty name, which
        // would print "Name[=...]" and read objArr[0]; split also drops trailing empty names, so
        // "a;" yields one name.
        String[] split = str.length() == 0 ? new String[0] : str.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getSimpleName()).append("[");
        for (int i = 0; i < split.length; i++) {
            // Names and values are matched by index, so objArr needs at least split.length entries
            // or this throws ArrayIndexOutOfBoundsException, and extra values are ignored; for
            // example Point.class, "x;y" and {3, 4} give "Point[x=3, y=4]".
            sb.append(split[i]).append("=").append(objArr[i]);
            if (i != split.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }

    public static void shutdownExecutor(ExecutorService executorService) {
        // The shared common pool is left running and returns at once.
        if (executorService != ForkJoinPool.commonPool()) {
            boolean terminated = executorService.isTerminated();
            if (!terminated) {
                // shutdown stops new submissions but lets queued tasks finish; the loop then waits
                // in one-day slices until termination is reported, so an already-terminated
                // executor skips all of this.
                executorService.shutdown();
                boolean interrupted = false;
                while (!terminated) {
                    try {
                        terminated = executorService.awaitTermination(1, TimeUnit.DAYS);
                    } catch (InterruptedException e) {
                        // Only the first interrupt escalates to shutdownNow, which tries to stop
                        // running tasks; later interrupts are swallowed and waiting continues, so
                        // this method never returns before the executor terminates.
                        if (!interrupted) {
                            executorService.shutdownNow();
                            interrupted = true;
                        }
                    }
                }
                if (interrupted) {
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // the caller can still see that an interrupt happened.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public static int hashInts(int i, int i2) {
        // Example: hashInts(1, 2) = 1 * 31 + 2 = 33.
        return (i * 31) + i2;
    }

    public static int hashIntsFloatDouble(int i, int i2, float f, double d) {
        // Float.hashCode and Double.hashCode hash the bit patterns, so 0.0 and -0.0 hash
        // differently while all NaN values hash alike.
        return ((((i * 31) + i2) * 31) + Float.hashCode(f)) * 31 + Double.hashCode(d);
    }

    public static int hashIntFloatDouble(int i, float f, double d) {
        return (((i * 31) + Float.hashCode(f)) * 31) + Double.hashCode(d);
    }

    public static int hashFloats(float f, float f2) {
        return (Float.hashCode(f) * 31) + Float.hashCode(f2);
    }

    public static int hashDoubleObject(double d, Object obj) {
        // Objects.hashCode maps null to 0, so hashDoubleObject(d, null) equals Double.hashCode(d)
        // * 31.
        return (Double.hashCode(d) * 31) + Objects.hashCode(obj);
    }

    public static int hashLongObject(long j, Object obj) {
        // Long.hashCode folds the high 32 bits into the low 32 with XOR before the value enters
        // the chain.
        return (Long.hashCode(j) * 31) + Objects.hashCode(obj);
    }

    public static int hashBooleanObjects2(boolean z, Object obj, Object obj2) {
        // Boolean.hashCode is 1231 for true and 1237 for false, so hashBooleanObjects2(true, null,
        // null) = 1231 * 31 * 31 = 1182991.
        return (((Boolean.hashCode(z) * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2);
    }

    public static int hashIntsLong(int i, int i2, long j) {
        return (((i * 31) + i2) * 31) + Long.hashCode(j);
    }

    public static int hashIntObjects(int i, Object obj, Object obj2) {
        return (((i * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2);
    }

    public static int hashIntDoubleObjects7(int i, double d, Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7) {
        // The nine fields are folded in order across several statements; splitting the chain does
        // not change the result, since each step still multiplies the running value by 31 before
        // adding the next field.
        int hashCode = ((((i * 31) + Double.hashCode(d)) * 31) + Objects.hashCode(obj)) * 31 + Objects.hashCode(obj2);
        hashCode = (((hashCode * 31) + Objects.hashCode(obj3)) * 31) + Objects.hashCode(obj4);
        hashCode = (((hashCode * 31) + Objects.hashCode(obj5)) * 31) + Objects.hashCode(obj6);
        return (hashCode * 31) + Objects.hashCode(obj7);
    }

    public static int hashIntsFloatDoublesObject(int i, int i2, int i3, float f, double d, double d2, Object obj) {
        int hashCode = (((i * 31) + i2) * 31) + i3;
        int hashCode2 = (((hashCode * 31) + Float.hashCode(f)) * 31) + Double.hashCode(d);
        return (((hashCode2 * 31) + Double.hashCode(d2)) * 31) + Objects.hashCode(obj);
    }

    public static void rejectUnknown(Object obj) {
        // The argument is ignored; this always throws an IllegalArgumentException with no message,
        // which closeResource uses for types it has no release action for.
        throw new IllegalArgumentException();
    }

    public static int hashLongs(long j, long j2) {
        return (Long.hashCode(j) * 31) + Long.hashCode(j2);
    }

    public static int hashLongs3(long j, long j2, long j3) {
        return (((Long.hashCode(j) * 31) + Long.hashCode(j2)) * 31) + Long.hashCode(j3);
    }

    public static int hashLongs4Objects3(long j, long j2, long j3, long j4, Object obj, Object obj2, Object obj3) {
        // Reuses hashLongs3 for the first three longs, giving the same value as folding them
        // inline, then continues the chain with j4 and the three objects.
        int hashCode = (hashLongs3(j, j2, j3) * 31) + Long.hashCode(j4);
        return (((((hashCode * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3);
    }

    public static int hashLongsObject(long j, long j2, Object obj) {
        return (((Long.hashCode(j) * 31) + Long.hashCode(j2)) * 31) + Objects.hashCode(obj);
    }

    public static Map entriesToMap(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6, Object obj7, Object obj8, Object obj9, Object obj10, Object obj11, Object obj12, Object obj13, Object obj14, Object obj15, Object obj16, Object obj17, Object obj18, Object obj19, Object obj20) {
        // Arguments alternate key then value, giving exactly ten entries; Map.ofEntries throws
        // NullPointerException for any null key or value and IllegalArgumentException for
        // duplicate keys, and the returned map cannot be modified.
        return Map.ofEntries(new AbstractMap.SimpleEntry<>(obj, obj2), new AbstractMap.SimpleEntry<>(obj3, obj4), new AbstractMap.SimpleEntry<>(obj5, obj6), new AbstractMap.SimpleEntry<>(obj7, obj8), new AbstractMap.SimpleEntry<>(obj9, obj10), new AbstractMap.SimpleEntry<>(obj11, obj12), new AbstractMap.SimpleEntry<>(obj13, obj14), new AbstractMap.SimpleEntry<>(obj15, obj16), new AbstractMap.SimpleEntry<>(obj17, obj18), new AbstractMap.SimpleEntry<>(obj19, obj20));
    }

    public static int hashIntDoubles3(int i, double d, double d2, double d3) {
        int hashCode = (((i * 31) + Double.hashCode(d)) * 31) + Double.hashCode(d2);
        return (hashCode * 31) + Double.hashCode(d3);
    }

    public static int hashIntLongsFloatObject(int i, long j, long j2, float f, Object obj) {
        int hashCode = (((i * 31) + Long.hashCode(j)) * 31) + Long.hashCode(j2);
        return (((hashCode * 31) + Float.hashCode(f)) * 31) + Objects.hashCode(obj);
    }

    public static int hashIntLongs(int i, long j, long j2) {
        return (((i * 31) + Long.hashCode(j)) * 31) + Long.hashCode(j2);
    }

    public static int hashIntLongDouble(int i, long j, double d) {
        return (((i * 31) + Long.hashCode(j)) * 31) + Double.hashCode(d);
    }

    public static int hashIntDoubleObject(int i, double d, Object obj) {
        return (((i * 31) + Double.hashCode(d)) * 31) + Objects.hashCode(obj);
    }

    public static int hashInts3Object(int i, int i2, int i3, Object obj) {
        int hashCode = i * 31;
        // hashCode already holds i * 31 here, so adding i2 continues the same fold as the other
        // helpers.
        int hashCode2 = ((hashCode + i2) * 31) + i3;
        return (hashCode2 * 31) + Objects.hashCode(obj);
    }

    public static int hashIntsLongs(int i, int i2, long j, long j2) {
        int hashCode = (((i * 31) + i2) * 31) + Long.hashCode(j);
        return (hashCode * 31) + Long.hashCode(j2);
    }

    public static int hashIntsObject(int i, int i2, Object obj) {
        return (((i * 31) + i2) * 31) + Objects.hashCode(obj);
    }

    public static int hashIntsObjects2(int i, int i2, Object obj, Object obj2) {
        int hashCode = (((i * 31) + i2) * 31) + Objects.hashCode(obj);
        return (hashCode * 31) + Objects.hashCode(obj2);
    }

    public static int hashIntsDoubles5(int i, int i2, double d, double d2, double d3, double d4, double d5) {
        int hashCode = (((i * 31) + i2) * 31) + Double.hashCode(d);
        hashCode = (((hashCode * 31) + Double.hashCode(d2)) * 31) + Double.hashCode(d3);
        return (((hashCode * 31) + Double.hashCode(d4)) * 31) + Double.hashCode(d5);
    }

    public static int hashBooleansFloatDoubles(boolean z, boolean z2, float f, double d, double d2) {
        int hashCode = Boolean.hashCode(z) * 31;
        // Both booleans enter the fold before the float and doubles, and when z and z2 differ,
        // swapping them changes the result.
        int hashCode2 = ((hashCode + Boolean.hashCode(z2)) * 31) + Float.hashCode(f);
        return (((hashCode2 * 31) + Double.hashCode(d)) * 31) + Double.hashCode(d2);
    }

    public static int hashBooleansLongsObjects2(boolean z, boolean z2, long j, long j2, Object obj, Object obj2) {
        int hashCode = Boolean.hashCode(z) * 31;
        int hashCode2 = ((((hashCode + Boolean.hashCode(z2)) * 31) + Long.hashCode(j)) * 31) + Long.hashCode(j2);
        return (((hashCode2 * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2);
    }

    public static int hashLongDoubleObject(long j, double d, Object obj) {
        int hashCode = (Long.hashCode(j) * 31) + Double.hashCode(d);
        return (hashCode * 31) + Objects.hashCode(obj);
    }

    public static int hashLongObjects3(long j, Object obj, Object obj2, Object obj3) {
        int hashCode = (((Long.hashCode(j) * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2);
        return (hashCode * 31) + Objects.hashCode(obj3);
    }

    public static int hashObjects(Object obj, Object obj2) {
        return (Objects.hashCode(obj) * 31) + Objects.hashCode(obj2);
    }

    public static int hashObjects3(Object obj, Object obj2, Object obj3) {
        return (((Objects.hashCode(obj) * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3);
    }

    public static int hashObjects4(Object obj, Object obj2, Object obj3, Object obj4) {
        int hashCode = (((Objects.hashCode(obj) * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3);
        return (hashCode * 31) + Objects.hashCode(obj4);
    }

    public static int hashObjects5(Object obj, Object obj2, Object obj3, Object obj4, Object obj5) {
        return ((((((((Objects.hashCode(obj) * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3)) * 31) + Objects.hashCode(obj4)) * 31) + Objects.hashCode(obj5));
    }

    public static int hashDoubles3(double d, double d2, double d3) {
        return (((Double.hashCode(d) * 31) + Double.hashCode(d2)) * 31) + Double.hashCode(d3);
    }

    public static int hashDoubles5Objects2(double d, double d2, double d3, double d4, double d5, Object obj, Object obj2) {
        int hashCode = (((Double.hashCode(d) * 31) + Double.hashCode(d2)) * 31) + Double.hashCode(d3);
        hashCode = (((hashCode * 31) + Double.hashCode(d4)) * 31) + Double.hashCode(d5);
        return (((hashCode * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2);
    }

    public static int hashDoubleObjects2(double d, Object obj, Object obj2) {
        return (((Double.hashCode(d) * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2);
    }

    public static int hashBooleanDoubleObjects3(boolean z, double d, Object obj, Object obj2, Object obj3) {
        int hashCode = (((Boolean.hashCode(z) * 31) + Double.hashCode(d)) * 31) + Objects.hashCode(obj);
        return (((hashCode * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3);
    }

    public static int hashBooleansLongsObjects3(boolean z, boolean z2, long j, long j2, Object obj, Object obj2, Object obj3) {
        int hashCode = Boolean.hashCode(z);
        // Seeds the fold with the bare Boolean.hashCode(z), not a multiple of 31, matching the
        // helpers where the first field's hash starts the chain.
        int hashCode2 = ((((((hashCode * 31) + Boolean.hashCode(z2)) * 31) + Long.hashCode(j)) * 31) + Long.hashCode(j2)) * 31 + Objects.hashCode(obj);
        return (((hashCode2 * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3);
    }

    public static int hashIntObjects4(int i, Object obj, Object obj2, Object obj3, Object obj4) {
        return ((((((((i * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3)) * 31) + Objects.hashCode(obj4));
    }

    public static int hashDoublesObject(double d, double d2, Object obj) {
        int hashCode = (Double.hashCode(d) * 31) + Double.hashCode(d2);
        return (hashCode * 31) + Objects.hashCode(obj);
    }

    public static int hashDoubles2Objects5(double d, double d2, Object obj, Object obj2, Object obj3, Object obj4, Object obj5) {
        int hashCode = (((Double.hashCode(d) * 31) + Double.hashCode(d2)) * 31) + Objects.hashCode(obj);
        hashCode = (((hashCode * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3);
        return (((hashCode * 31) + Objects.hashCode(obj4)) * 31) + Objects.hashCode(obj5);
    }

    public static int hashBooleanLongObject2(boolean z, long j, Object obj, Object obj2) {
        int hashCode = (((Boolean.hashCode(z) * 31) + Long.hashCode(j)) * 31) + Objects.hashCode(obj);
        return (hashCode * 31) + Objects.hashCode(obj2);
    }

    public static int hashBooleanObjects4(boolean z, Object obj, Object obj2, Object obj3, Object obj4) {
        int hashCode = (((Boolean.hashCode(z) * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2);
        return (((hashCode * 31) + Objects.hashCode(obj3)) * 31) + Objects.hashCode(obj4);
    }

    public static int hashBooleans3DoublesObjects2(boolean z, boolean z2, boolean z3, double d, double d2, Object obj, Object obj2) {
        int hashCode = Boolean.hashCode(z);
        int hashCode2 = (((hashCode * 31) + Boolean.hashCode(z2)) * 31) + Boolean.hashCode(z3);
        int hashCode3 = (((hashCode2 * 31) + Double.hashCode(d)) * 31) + Double.hashCode(d2);
        return (((hashCode3 * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2);
    }

    public static void closeResource(Object obj) throws IOException {
        try {
            // Checks run in this order, so anything that is AutoCloseable is closed through
            // close() even if it also matches a later type.
            if (obj instanceof AutoCloseable) {
                ((AutoCloseable) obj).close();
            } else if (obj instanceof ExecutorService) {
                // Blocks until the executor terminates; interrupts are handled inside
                // shutdownExecutor and not seen by the catch below.
                shutdownExecutor((ExecutorService) obj);
            } else if (obj instanceof TypedArray) {
                ((TypedArray) obj).recycle();
            } else if (obj instanceof MediaMetadataRetriever) {
                ((MediaMetadataRetriever) obj).release();
            } else if (obj instanceof MediaDrm) {
                ((MediaDrm) obj).release();
            } else {
                // Unmatched types, including null because instanceof is false for null, reach
                // here, and the resulting IllegalArgumentException is caught below and rethrown
                // unchanged.
                rejectUnknown(obj);
            }
        } catch (Throwable thrown) {
            // rethrow never returns normally, and the throw keyword only lets the compiler treat
            // this branch as ending; checked exceptions from close(), even ones that are not
            // IOException, leave this method as they are.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, and the cast to a type variable is
        // erased, so it performs no run-time check and the original throwable is thrown as it is.
        throw (T) thrown;
    }
}
