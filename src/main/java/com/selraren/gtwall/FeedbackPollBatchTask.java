/*
 * Captures the nine arguments of one Feedback.processPollBatch call in public final fields and
 * replays them unchanged when run. This lets the call be queued as a Runnable and executed later
 * on whichever thread runs it.
 */
package com.selraren.gtwall;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedbackPollBatchTask implements Runnable {
    public final Feedback feedback; public final JSONObject json; public final boolean flag;
    public final JSONArray first, second, third; public final boolean secondFlag, thirdFlag; public final long ticket;
    public FeedbackPollBatchTask(Feedback feedback, JSONObject json, boolean flag, JSONArray first,
                          JSONArray second, JSONArray third, boolean secondFlag,
                          boolean thirdFlag, long ticket) {
        this.feedback = feedback; this.json = json; this.flag = flag; this.first = first; this.second = second;
        this.third = third; this.secondFlag = secondFlag; this.thirdFlag = thirdFlag; this.ticket = ticket;
    }
    @Override public final void run() {
        // Passes the fields back in the constructor's order.
        feedback.processPollBatch(json, flag, first, second, third, secondFlag, thirdFlag, ticket);
    }
}
