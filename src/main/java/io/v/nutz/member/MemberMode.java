/*
 * Enumerates member modes, each carrying a numeric code; NORMAL carries 1.
 */
package io.v.nutz.member;

public enum MemberMode {
    NORMAL(1);

    private final int code;

    MemberMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
