/*
 * Holds a check's outcome; the defaults mean nothing updated and no APK URL.
 */
package com.norratro.ticket.rpkdata;

/**
 * 更新チェックの結果
 */
final class UpdateResult {
    boolean apkUpdated = false;
    String apkUrl = null;
    boolean rpkUpdated = false;
}
