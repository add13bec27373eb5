package com.ixmelor.sdk;

/**
 * Console log in the platform's "level/tag: message" form: debug goes to standard output, errors
 * to standard error.
 */
final class Log {
    private Log() {
    }

    static void debug(String tag, String msg) {
        System.out.println("D/" + tag + ": " + msg);
    }

    static void error(String tag, String msg) {
        System.err.println("E/" + tag + ": " + msg);
    }

    static void error(String tag, String msg, Throwable throwable) {
        error(tag, msg);
        throwable.printStackTrace();
    }
}
