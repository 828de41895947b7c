package ru.fenmetia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
