package com.lanvilia.alone;

/**
 * Build flags. This is a CG build: the game starts through startEngine with the fixed game info.
 */
public final class GameFlags {
    public static final boolean IS_CG_GAME = true;

    private GameFlags() {
    }
}
