/*
 * Captures the arguments of one Feedback.processPoll call in public final fields and passes them
 * back unchanged when run. The call can then be queued as a Runnable and executed later on
 * whichever thread runs it.
 */
package com.selraren.gtwall;

import java.util.List;

import org.json.JSONObject;

public final class FeedbackPollTask implements Runnable {
    public final Feedback feedback; public final JSONObject json; public final long seq; public final String ticket;
    public final List items; public final long since; public final boolean flag;
    public FeedbackPollTask(Feedback feedback, JSONObject json, long seq, String ticket,
                     List items, long since, boolean flag) {
        this.feedback = feedback; this.json = json; this.seq = seq; this.ticket = ticket;
        this.items = items; this.since = since; this.flag = flag;
    }
    @Override public final void run() {
        feedback.processPoll(json, seq, ticket, items, since, flag);
    }
}
