// Stand-in for the platform's Tuple2 (host program, not rebuilt): a pair with public fields.
package kd.bos.algo.util;

import java.util.Objects;

public class Tuple2<A, B> {
    public final A t1;
    public final B t2;

    public Tuple2(A t1, B t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple2 && Objects.equals(t1, ((Tuple2<?, ?>) o).t1) && Objects.equals(t2, ((Tuple2<?, ?>) o).t2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(t1, t2);
    }

    @Override
    public String toString() {
        return "(" + t1 + "," + t2 + ")";
    }
}
