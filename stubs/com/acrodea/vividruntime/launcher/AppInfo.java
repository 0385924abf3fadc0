/* Stand-in for Acrodea's runtime (outside code that can't be had): the installed game data's info. */
package com.acrodea.vividruntime.launcher;

public class AppInfo {
    public String versionCode;
}
