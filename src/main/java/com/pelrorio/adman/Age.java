/*
 * Holds an age or an age range as two ints, where zero means unset, and converts between that pair
 * and its text form.
 */
package com.pelrorio.adman;

public final class Age {
    public final int from, to;

    public Age(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public Age(Integer age) {
        this(age.intValue(), 0);
    }

    public Age() {
        this(0, 0);
    }

    /**
     * With both ends set, "from-to" is returned only when from is below to, so (5,10) gives "5-10"
     * and (10,5) gives "10". With one end set, that number is returned; with neither, the result
     * is empty.
     */
    public String value() {
        if(from > 0 && to > 0) {
            return from < to ? from + "-" + to : String.valueOf(from);
        }

        return from > 0 ? String.valueOf(from) : to > 0 ? String.valueOf(to) : "";
    }

    /**
     * A bad number stops parsing but keeps what was already read, so "18-x" yields (18,0) and
     * "abc" yields (0,0). A null argument throws from split.
     */
    public static Age valueOf(String str) {
        int from = 0, to = 0;

        try {
            String[] parts = str.split("-");

            if (parts.length > 1) {
                from = Integer.parseInt(parts[0]);
                to = Integer.parseInt(parts[1]);
            } else {
                from = Integer.parseInt(str);
            }
        } catch (NumberFormatException ignored) {

        }

        return new Age(from, to);
    }
}
