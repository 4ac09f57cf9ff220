package belverix;

public final class BelveRixRunnable implements Runnable {
    public final int kind;
    public final HostActivity activity;

    public BelveRixRunnable(HostActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        HostActivity host = this.activity;
        // kind 0 refreshes the options menu. Every other kind, including the 1 used by
        // BackInvokeSupplier, runs the Activity's own back action (the dispatcher's fallback).
        switch (kind) {
            case 0: {
                host.invalidateOptionsMenu();
                break;
            }
            default: {
                HostActivity.onBackPressedFallback(host);
            }
        }
    }
}
