package com.ixbevia.knight.chess;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
