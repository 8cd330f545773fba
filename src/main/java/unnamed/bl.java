/*
 * Keeps an identity set of bf references in g, with h as the number of slots in use, plus several
 * scalar fields. a(bf) adds a reference only if it is absent, doubling g when full. b(bf) removes
 * one and shifts the later entries left. c(bf) calls each entry's d.a with the entry and the given
 * row, then empties the set. b() clears the scalar fields and h but leaves the contents of e and g
 * in place.
 */
package unnamed;

import java.util.Arrays;

public final class bl {
    private static int j = 1;
    private static int k = 1;
    private static int l = 1;
    private static int m = 1;
    private static int n = 1;
    public int a_3 = -1;
    private String o;
    int f;
    int b = -1;
    public int c = 0;
    public float d;
    public int i = 0;
    float[] e = new float[7];
    bf[] g = new bf[8];
    int h = 0;

    // resets every field to its initial state
    public final void b() {
        this.o = null;
        this.f = a.e;
        this.c = 0;
        this.a_3 = -1;
        this.b = -1;
        this.d = 0.0F;
        this.h = 0;
        this.i = 0;
    }

    public bl(int f) {
        this.f = f;
    }

    public final void a(int f) {
        this.f = f;
    }

    @Override
    public final String toString() {
        return "" + this.o;
    }

    static void a() {
        k++;
    }

    // adds the row once, growing the array when full
    public final void a(bf row) {
        for (int i = 0; i < this.h; i++) {
            if (this.g[i] == row) {
                return;
            }
        }
        if (this.h >= this.g.length) {
            // Example: with 8 of 8 slots used, g grows to 16 before the ninth entry is stored.
            this.g = Arrays.copyOf(this.g, this.g.length * 2);
        }
        this.g[this.h] = row;
        this.h++;
    }

    // removes the row and shifts the following entries left
    public final void b(bf row) {
        int count = this.h;
        for (int i = 0; i < count; i++) {
            if (this.g[i] == row) {
                // Example: with h at 3 and the match at index 0, g[1] and g[2] move to slots 0 and
                // 1, and the old reference stays in slot 2, beyond h.
                for (int j = 0; j < (count - i) - 1; j++) {
                    this.g[i + j] = this.g[(i + j) + 1];
                }
                this.h--;
                return;
            }
        }
    }

    public final void c(bf row) {
        int count = this.h;
        for (int i = 0; i < count; i++) {
            this.g[i].d.a(this.g[i], row);
        }
        this.h = 0;
    }

    public static final class a {
        public static final int a = 1;
        public static final int b = 2;
        public static final int c = 3;
        public static final int d = 4;
        public static final int e = 5;
        private static final int[] f = new int[]{a, b, c, d, e};

        protected a() {
        }
    }
}
