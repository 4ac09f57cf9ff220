// Stand-in for an obfuscated Flutter platform-views internal with a one-flag setter e(boolean); it keeps the flag.
package io.flutter.plugin.platform;

public class r_2 {
    public Boolean flag;

    public void e(boolean value) {
        flag = value;
    }
}
