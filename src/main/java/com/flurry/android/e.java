/*
 * A Runnable that keeps an agent, a context and a flag, and when run calls two agent helpers in
 * order, skipping the first whenever agent.q_2 is true.
 */
package com.flurry.android;

import android.content.Context;

final class e implements Runnable {
    private FlurryAgent agent;
    private Context context;
    private boolean reportNow;

    e(FlurryAgent agent, Context context, boolean reportNow) {
        this.agent = agent;
        this.context = context;
        this.reportNow = reportNow;
    }

    public final void run() {
        if (!this.agent.q_2) {
            FlurryAgent.access$500(this.agent, this.context);
        }
        // This call runs every time, and reportNow is passed through unchanged.
        FlurryAgent.access$1000(this.agent, this.context, this.reportNow);
    }
}
