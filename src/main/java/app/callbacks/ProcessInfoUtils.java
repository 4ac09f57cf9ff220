/*
 * Describes the running processes that share the app's uid, using ActivityManager's list, and
 * turns each into a k0_2 result. Each result holds the process name, pid, importance and whether
 * its name equals the application's processName. getCurrentProcess looks up the calling pid in
 * that list. When the pid is absent, it builds a fallback entry from the operating system's
 * process name, with importance 0 and the flag false.
 */
package app.callbacks;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import m4.E0_2;
import m4.k0_2;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ProcessInfoUtils {
    public static final ProcessInfoUtils INSTANCE;

    static {
        ProcessInfoUtils processInfoUtils = new ProcessInfoUtils();
        INSTANCE = processInfoUtils;
    }

    public static ArrayList getRunningProcesses(Context context) {
        // Only processes with this uid are kept, and only the one whose name equals this
        // processName gets d set to true.
        int uid = context.getApplicationInfo().uid;
        String processName = context.getApplicationInfo().processName;
        Object systemService = context.getSystemService("activity");
        ActivityManager activityManager = null;
        if (systemService instanceof ActivityManager) {
            activityManager = (ActivityManager) systemService;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = null;
        // A missing ActivityManager or a null process list yields an empty result instead of an
        // exception; null entries are dropped as well.
        if (activityManager != null) {
            processes = activityManager.getRunningAppProcesses();
        }
        List allProcesses = CollectionsKt.filterNotNull((Iterable) (processes == null ? CollectionsKt.emptyList() : processes));
        ArrayList arrayList = new ArrayList();
        Iterator it = allProcesses.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (((ActivityManager.RunningAppProcessInfo) next).uid == uid) {
                arrayList.add(next);
            }
        }
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            ActivityManager.RunningAppProcessInfo runningAppProcessInfo = (ActivityManager.RunningAppProcessInfo) it2.next();
            k0_2 builder = new k0_2();
            String name = runningAppProcessInfo.processName;
            if (name == null) {
                // A process without a name aborts the whole listing with a NullPointerException.
                throw new NullPointerException("Null processName");
            }
            builder.a = name;
            builder.b = runningAppProcessInfo.pid;
            // Bits 1, 2 and 4 of e are set as b, c and d are assigned, so all three are marked
            // before builder.a() builds the entry.
            byte b = (byte) (builder.e | 1);
            builder.c = runningAppProcessInfo.importance;
            builder.e = (byte) (b | 2);
            builder.d = Intrinsics.areEqual(name, processName);
            builder.e = (byte) (builder.e | 4);
            arrayList2.add(builder.a());
        }
        return arrayList2;
    }

    public final E0_2.e_2.d_2.a_2.c_2 getCurrentProcess(Context context) {
        String str;
        int myPid = android.os.Process.myPid();
        ArrayList list = getRunningProcesses(context);
        Object obj = null;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            // The first entry with a matching pid wins; when no entry matches, for example because
            // ActivityManager returned nothing, the fallback below is used.
            if (((E0_2.e_2.d_2.a_2.c_2) next).b() == myPid) {
                obj = next;
                break;
            }
        }
        E0_2.e_2.d_2.a_2.c_2 current = (E0_2.e_2.d_2.a_2.c_2) obj;
        if (current != null) {
            return current;
        }
        // Above API 33 the name comes from Process.myProcessName. From API 28 to 33 it comes from
        // Application.getProcessName, with null replaced by an empty string. Earlier versions
        // always get an empty string.
        if (Build.VERSION.SDK_INT > 33) {
            str = android.os.Process.myProcessName();
        } else if (Build.VERSION.SDK_INT >= 28) {
            str = Application.getProcessName();
            if (str == null) {
                str = "";
            }
        } else {
            str = "";
        }
        k0_2 builder = new k0_2();
        builder.a = str;
        builder.b = myPid;
        byte b = (byte) (builder.e | 1);
        builder.c = 0;
        builder.d = false;
        builder.e = (byte) ((byte) (b | 2) | 4);
        return builder.a();
    }
}
