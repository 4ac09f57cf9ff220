// Stand-in for Crashlytics' CrashlyticsReport.Session.Event.Application.ProcessDetails (nested as the code names it).
package m4;

public final class E0_2 {
    public static final class e_2 {
        public static final class d_2 {
            public static final class a_2 {
                public static final class c_2 {
                    public final String processName;
                    public final int pid;
                    public final int importance;
                    public final boolean defaultProcess;

                    public c_2(String processName, int pid, int importance, boolean defaultProcess) {
                        this.processName = processName;
                        this.pid = pid;
                        this.importance = importance;
                        this.defaultProcess = defaultProcess;
                    }

                    public int b() {
                        return pid;
                    }
                }
            }
        }
    }
}
