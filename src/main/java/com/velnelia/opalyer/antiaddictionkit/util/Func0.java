package com.velnelia.opalyer.antiaddictionkit.util;

/** A task or callback without arguments. */
public interface Func0 {
    void call();
}
