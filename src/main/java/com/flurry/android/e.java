package com.flurry.android;

import android.content.Context;

final class e implements Runnable {
    private FlurryAgent c;
    private Context a;
    private boolean b;

    e(FlurryAgent agent, Context context, boolean reportNow) {
        this.c = agent;
        this.a = context;
        this.b = reportNow;
    }

    public final void run() {
        // access$500 runs only while q_2 is false, and always before access$1000.
        if (!this.c.q_2) {
            FlurryAgent.access$500(this.c, this.a);
        }
        FlurryAgent.access$1000(this.c, this.a, this.b);
    }
}
