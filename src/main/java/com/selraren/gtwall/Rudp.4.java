package com.selraren.gtwall;

import java.io.Closeable;

/**
 * RUDP 可靠有序传输：帧协议与 Conn 状态机（拥塞控制/丢包恢复）。
 */
final class Rudp implements Closeable {

    /** 测试开关：强制启用 DGRAM（无视对端能力）。 */
    volatile boolean testForceDgram;
    /** 测试开关：关闭 DGRAM。 */
    volatile boolean testNoDgram;

    /**
     * send 环中的一个数据段：seq 为首字节序号，data 为负载（最多 1200 字节），
     * 同时挂在 flight 链表（next/prev）与丢失链表（lostNext/lostPrev）上。
     */
    static final class Seg {
        boolean appLimited;
        long dAtSend;
        long dTimeAtSend;
        long firstSentAtSend;
        boolean inFlight;
        boolean judged;
        int len;
        boolean lost;
        Seg lostNext;
        Seg lostPrev;
        Seg next;
        Seg prev;
        boolean sacked;
        long sentAt;
        long seq;
        int xmits;
        final byte[] data = new byte[1200];
    }

    // ===== Conn 状态机 =====
    /**
     * RUDP 连接：send 环（seg 切片队列，seq=首字节序号）、已 ACK 前移（sndUna）、
     * ACK 推进（onAck）、flight 链表（flightHead→flightTail）、重传定时器字段、
     * lastEchoT（最近回显时间）、nextRoundDelivered/roundCount（按 delivered 边界划分轮次）、
     * sndBufBytes（待发 + 在途且未 sacked）、writers（阻塞 send 数）。
     */
    final class Conn implements Closeable {

        int state = 0;                // 句柄状态
        int writers;                  // 等待 send 的阻塞写数
        int unackedPkts;              // 未确认数据包计数
        long sndUna;
        long sndEnd;
        long sndWndRight;
        long sndBufBytes;
        long rto = 500_000;
        int rtoBackoff = 1;
        long rtoAt;
        int rtoCount;
        long rtoSavedCwnd;
        long persistAt;
        long persistIv = 100_000;     // 持久闹钟间隔（微秒）
        long lastEchoT;

        long cwnd = 38_400;
        long ssthresh = Long.MAX_VALUE;
        long recoveryRound = -1;      // 最近一次进入恢复时的轮次
        long roundMaxPipe;            // 本轮最大 pipe
        long caAcc;                   // 拥塞避免累加器
        long pipe;

        int roundSamples;             // 本轮 RTT 样本数
        long roundMinRtt = Long.MAX_VALUE;
        long nextRoundDelivered;
        long roundCount;

        long delivered;
        long deliveredTime;
        long delayMutedUntil;

        final double[] bwRing = new double[10];
        int bwIdx;
        boolean bwRoundFull;

        boolean rsValid;
        boolean rsNewRound;
        boolean rsAppLimited;
        long rsPriorDelivered;
        long rsPriorTime;
        long rsSendElapsed;

        long srtt; long rttvar;
        long lastRtt;
        long minRtt;                  // 两个时间桶内的最小 RTT
        long minCur;
        long minPrev;
        long minBucketAt;
        double paceRate;              // 每 µs 字节
        double paceTokens = 19_200.0;
        long paceLast;
        long paceAt;

        long rackCover = Long.MAX_VALUE;
        long rackT;                   // 最新被确认段的发送时刻
        long rackRtt;
        int reoMult = 1;              // 重排窗口倍数
        long reoRaisedRound;
        long reoAt;

        long tlpAt;
        int tlpCount;

        final DgRing dgOut = new DgRing();
        long dgPipe;
        int dgRun;
        boolean peerDgram;

        final DgFlight dgFlight = new DgFlight();
        long dgStale;

        long lingerUntil;
        long lingerHardUntil;
        boolean appClosed;

        long firstSentTime;
        long appLimitedUntil;

        boolean ackNow;
        boolean ackPending;
        int rangeCount;

        long retxBytes;
        long retxPkts;
        long rtos;
        long tlps;
        long spurious;
        long lostPkts;
        long partialAcks;

        int segCount;
        int unsentIdx;

        Seg flightHead; Seg flightTail;
        Seg lostHead; Seg lostTail;
        int retxCredit;

        final byte[] tx = new byte[1248];
        final Object mu = new Object();

        void lostInsert(Seg s) {
            Seg c = lostTail;
            // The lost list is kept sorted by seq. The search starts from the tail because new
            // losses usually have the highest seq.
            while (c != null && c.seq > s.seq) {
                c = c.lostPrev;
            }
            s.lostPrev = c;
            s.lostNext = c != null ? c.lostNext : lostHead;
            if (s.lostNext != null) {
                s.lostNext.lostPrev = s;
            } else {
                lostTail = s;
            }
            if (c != null) {
                c.lostNext = s;
            } else {
                lostHead = s;
            }
        }

        void lostRemove(Seg s) {
            if (s.lostPrev != null) {
                s.lostPrev.lostNext = s.lostNext;
            } else {
                lostHead = s.lostNext;
            }
            if (s.lostNext != null) {
                s.lostNext.lostPrev = s.lostPrev;
            } else {
                lostTail = s.lostPrev;
            }
            s.lostPrev = s.lostNext = null;
        }

        /**
         * This binary search over [0, unsentIdx) requires seq to be ascending. It returns
         * unsentIdx when no segment qualifies.
         */
        int firstSegAtOrAfter(long seq) {
            int lo = 0;
            int hi = unsentIdx;
            while (lo < hi) {
                int m = (lo + hi) >>> 1;
                if (segAt(m).seq < seq) {
                    lo = m + 1;
                } else {
                    hi = m;
                }
            }
            return lo;
        }

        void paceRefill(long now) {
            if (srtt <= 0) {
                paceRate = 0;
                paceLast = now;
                return;
            }
            // Example: cwnd 38400 and srtt 40000 in slow start give 2 × 38400 / 40000 = 1.92
            // bytes/µs. The burst is then max(19200, 3840) = 19200 bytes.
            double ratio = cwnd < ssthresh ? 2.0 : 1.25;
            paceRate = ratio * cwnd / srtt;
            double burst = Math.max(19_200.0, paceRate * 2000.0);
            paceTokens = Math.min(burst, paceTokens + paceRate * (now - paceLast));
            paceLast = now;
        }

        void pump(long now) {
            if (state != 1) {
                return;
            }
            paceRefill(now);
            paceAt = 0;
            while (true) {
                Seg retx = null;
                boolean newOk = false;
                boolean dgOk = false;
                // Lost segments go before new data. retxCredit, set to at least 1 by detectLoss,
                // lets one retransmission out even when pipe has reached cwnd, and also past
                // pacing.
                if (lostHead != null && (pipe < cwnd || retxCredit > 0)) {
                    retx = lostHead;
                } else {
                    if (pipe >= cwnd) {
                        break;
                    }
                    Seg fresh = unsentIdx < segCount ? segAt(unsentIdx) : null;
                    if (fresh != null) {
                        if (fresh.seq + fresh.len <= sndWndRight) {
                            newOk = true;
                        } else if (pipe == dgPipe && lostHead == null && persistAt == 0) {
                            persistAt = now + persistIv;
                        }
                    }
                    dgDropStale(now);
                    // When new stream data is also ready, at most 4 DGRAMs go out in a row before
                    // a stream segment is sent.
                    if (!dgOut.empty() && dgFlight.count < 8192 && (!newOk || dgRun < 4)) {
                        dgOk = true;
                    } else if (!newOk) {
                        if (fresh == null && lostHead == null && dgOut.empty()) {
                            // 0 表示不受应用限制，故至少取 1
                            appLimitedUntil = delivered + pipe;
                            if (appLimitedUntil == 0) {
                                appLimitedUntil = 1;
                            }
                        }
                        break;
                    }
                }
                // 有重传额度的重传不受 pacing 限制
                if ((retx == null || retxCredit <= 0) && paceRate > 0 && paceTokens <= 0) {
                    // Example: tokens -300 at 1.92 bytes/µs gives about 781 µs, which is raised to
                    // the 1000 µs floor. The wait never exceeds 50 ms.
                    paceAt = now + Math.min(Math.max(
                            (long) ((1200.0 - paceTokens) / paceRate), 1000), 50_000);
                    break;
                }
                if (dgOk) {
                    if (newOk) {
                        dgRun++;
                    } else {
                        dgRun = 0;
                    }
                    transmitDgram(now);
                } else if (retx != null) {
                    if (retxCredit > 0) {
                        retxCredit--;
                    }
                    lostRemove(retx);
                    retx.lost = false;
                    retx.judged = true;
                    transmitSeg(retx, now, true);
                } else {
                    unsentIdx++;
                    dgRun = 0;
                    retx = segAt(unsentIdx - 1);
                    retx.judged = false;
                    transmitSeg(retx, now, false);
                }
            }
            if (pipe > roundMaxPipe) {
                roundMaxPipe = pipe;
            }
        }

        void transmitSeg(Seg s, long now, boolean retx) {
            byte[] o = tx;
            int p = putHead(o, 2, 0, now);
            put48(o, p, s.seq);
            p += 6;
            System.arraycopy(s.data, 0, o, p, s.len);
            p += s.len;
            sendPacket(o, p, now);
            // When nothing is in flight, the delivery clocks restart at this send, so a rate
            // sample does not span the idle gap.
            if (pipe == 0) {
                firstSentTime = now;
                deliveredTime = now;
            }
            s.sentAt = now;
            s.xmits++;
            s.dAtSend = delivered;
            s.dTimeAtSend = deliveredTime;
            s.firstSentAtSend = firstSentTime;
            s.appLimited = appLimitedUntil != 0;
            // A resend of a segment already in flight moves it to the tail without counting its
            // bytes in pipe twice.
            if (s.inFlight) {
                flightRemove(s);
            } else {
                s.inFlight = true;
                pipe += s.len;
            }
            flightPush(s);
            paceTokens -= s.len;
            if (retx) {
                retxPkts++;
                retxBytes += s.len;
            }
            // The RTO is armed only if it is not already running, and never for more than 4 s.
            if (rtoAt == 0) {
                long iv = Math.min(rto * rtoBackoff, 4_000_000);
                rtoAt = now + iv;
            }
            armTlp(now);
            if (rangeCount == 0) {
                ackNow = false;
                ackPending = false;
                unackedPkts = 0;
            }
        }

        void updateRtt(long r, long now) {
            lastRtt = r;
            if (srtt == 0) {
                srtt = r;
                rttvar = r / 2;
            } else {
                long dev = srtt > r ? srtt - r : r - srtt;
                rttvar = (3 * rttvar + dev) / 4;
                srtt = (7 * srtt + r) / 8;
            }
            long var = Math.max(4 * rttvar, 1000);
            // Example: a first sample of 40000 gives srtt 40000 and rttvar 20000. The rto is then
            // 40000 + 80000 + 10000 = 130000 µs, always clamped to 100 ms..4 s.
            rto = Math.min(4_000_000, Math.max(100_000,
                    srtt + var + 10_000));
            // minRtt is the lower of the current and the previous 5 s bucket, so an old minimum
            // ages out after at most two buckets.
            if (minCur == 0 || now - minBucketAt >= 5_000_000) {
                minPrev = minCur;
                minCur = r;
                minBucketAt = now;
            } else if (r < minCur) {
                minCur = r;
            }
            minRtt = minPrev > 0 ? Math.min(minCur, minPrev) : minCur;
            if (r < roundMinRtt) {
                roundMinRtt = r;
            }
            roundSamples++;
            // This is the delay-based slow start exit. After 8 samples in a round, a round minimum
            // above minRtt + eta ends slow start. Example: minRtt 40000 gives eta 10000, so a
            // round minimum above 50000 sets ssthresh.
            if (cwnd < ssthresh && roundSamples >= 8 && minRtt > 0 && now >= delayMutedUntil) {
                long eta = Math.min(30_000, Math.max(5000, minRtt / 4));
                if (roundMinRtt > minRtt + eta) {
                    ssthresh = cwnd;
                }
            }
        }

        long reoWnd() {
            // Example: with minRtt 40000 and reoMult 2 the window is 20000 µs. It is never below
            // 1000 and never above max(1000, srtt).
            long w = Math.min(Math.max(1000, minRtt / 4 * reoMult), Math.max(1000, srtt));
            return w;
        }

        long ackDelay() {
            if (srtt <= 0) {
                return 10_000;
            }
            return Math.min(10_000, Math.max(1000, srtt / 4));
        }

        void segDelivered(Seg s, long now) {
            delivered += s.len;
            deliveredTime = now;
            if (s.judged && minRtt > 0) {
                long usTx = now - s.sentAt;
                // A retransmitted segment acknowledged within half a minRtt means the first copy
                // arrived. So the reorder window widens (up to 8×) and a cwnd saved at the second
                // RTO is put back.
                if (usTx < minRtt / 2) {
                    spurious++;
                    if (reoMult < 8) {
                        reoMult++;
                    }
                    reoRaisedRound = roundCount;
                    if (rtoSavedCwnd > cwnd) {
                        cwnd = rtoSavedCwnd;
                        rtoSavedCwnd = 0;
                    }
                }
            }
            // The rate sample is taken from the delivered segment sent latest, meaning the one
            // with the highest delivered count at send.
            if (!rsValid || s.dAtSend > rsPriorDelivered) {
                rsValid = true;
                rsPriorDelivered = s.dAtSend;
                rsPriorTime = s.dTimeAtSend;
                rsSendElapsed = s.sentAt - s.firstSentAtSend;
                rsAppLimited = s.appLimited;
                firstSentTime = s.sentAt;
            }
            // A round ends once a segment sent after the previous round boundary is delivered.
            if (s.dAtSend >= nextRoundDelivered) {
                rsNewRound = true;
            }
        }

        void markLost(Seg s) {
            s.lost = true;
            s.inFlight = false;
            pipe -= s.len;
            flightRemove(s);
            lostInsert(s);
            lostPkts++;
        }

        void detectLoss(long now) {
            reoAt = 0;
            long wnd = reoWnd();
            boolean marked = false;
            // The walk relies on the flight list being in send order, because transmitSeg
            // re-pushes every sent segment after setting sentAt. It stops at the first segment not
            // sent before the newest acknowledged send time (rackT), or at the first one whose
            // deadline is still ahead; that deadline becomes reoAt.
            for (Seg s = flightHead; rackT != 0 && s != null && s.sentAt < rackT;) {
                Seg nx = s.next;
                // Example: sentAt 1000, rackRtt 40000 and a window of 10000 give a deadline of
                // 51000 µs.
                long deadline = s.sentAt + rackRtt + wnd;
                if (now < deadline) {
                    reoAt = deadline;
                    break;
                }
                // While the peer reports recovery, rackCover is the right edge of its last SACK
                // range, so segments at or beyond it are not yet judged lost. Otherwise it is
                // Long.MAX_VALUE and there is no limit.
                if (s.seq < rackCover) {
                    markLost(s);
                    marked = true;
                }
                s = nx;
            }
            if (marked) {
                if (retxCredit < 1) {
                    retxCredit = 1;
                }
                congestionEvent();
            }
            dgDetectLoss(now, wnd);
        }

        void onAck(long cum, long wnd, int flags, byte[] p, int srPos, int nSr,
                   int daPos, boolean echoPresent, long ecr, long t, long now) {
            long sndNext = unsentIdx < segCount ? segAt(unsentIdx).seq : sndEnd;
            // An ACK beyond anything sent is ignored entirely.
            if (cum > sndNext) {
                return;
            }
            long right = cum + wnd;
            // The right edge of the peer window only moves forward. Any growth cancels the persist
            // alarm and resets its interval.
            if (right > sndWndRight) {
                sndWndRight = right;
                persistAt = 0;
                persistIv = 100_000;
            }
            if ((flags & 0x10) != 0) {
                long t2e = restoreTime(now, ecr);
                // Only an echo newer than the last one gives an RTT sample. t is subtracted from
                // the measured time, and the result is at least 1.
                if (t2e > lastEchoT) {
                    lastEchoT = t2e;
                    updateRtt(Math.max(1, (now - t2e) - t), now);
                }
                if (t2e > rackT) {
                    rackT = t2e;
                    rackRtt = now - t2e;
                }
            }

            rsValid = false;
            rsNewRound = false;
            long priorDelivered = delivered;
            // Segments already SACKed were counted in delivered and sndBufBytes when they were
            // SACKed, so they are skipped here.
            while (unsentIdx > 0 && (segAt(0).seq + segAt(0).len) <= cum) {
                Seg s = segAt(0);
                if (!s.sacked) {
                    segDelivered(s, now);
                }
                if (s.inFlight) {
                    pipe -= s.len;
                    flightRemove(s);
                }
                if (s.lost) {
                    lostRemove(s);
                }
                if (!s.sacked) {
                    sndBufBytes -= s.len;
                }
                segPopFront();
                unsentIdx--;
                freeSeg(s);
            }

            if (cum > sndUna) {
                sndUna = cum;
            }
            boolean recovering = (flags & 0x20) != 0;
            if (recovering && nSr > 0) {
                partialAcks++;
            }
            long advRcv = recovering ? cum : Long.MAX_VALUE;
            int lp = srPos;
            for (int ri = 0; ri < nSr; ri++, lp += 8) {
                // Each SACK range is 8 bytes: a 32-bit offset and a 32-bit length, both relative
                // to cum. Example: cum 10000, offset 2400, length 1200 cover [12400, 13600).
                long es = cum + get32(p, lp);
                long ee = es + get32(p, lp + 4);
                if (recovering) {
                    advRcv = ee;
                }
                int i = firstSegAtOrAfter(es);
                for (; i < unsentIdx; i++) {
                    Seg s = segAt(i);
                    // Only segments lying wholly inside the range are marked.
                    if ((s.seq + s.len) > ee) {
                        break;
                    }
                    if (!s.sacked) {
                        s.sacked = true;
                        sndBufBytes -= s.len;
                        segDelivered(s, now);
                        if (s.inFlight) {
                            s.inFlight = false;
                            pipe -= s.len;
                            flightRemove(s);
                        }
                        if (s.lost) {
                            s.lost = false;
                            lostRemove(s);
                        }
                    }
                }
            }
            if (echoPresent) {
                rackCover = advRcv;
            }
            // This is read before onDack runs, so only stream segments count toward resetting the
            // timers. Whatever onDack adds to delivered shows up only in newlySacked.
            long dataDelivered = delivered - priorDelivered;
            if (daPos >= 0) {
                onDack(p, daPos, now);
            }
            long newlySacked = delivered - priorDelivered;
            if (appLimitedUntil != 0 && delivered > appLimitedUntil) {
                appLimitedUntil = 0;
            }

            if (rsValid) {
                long sampleInterval = Math.max(rsSendElapsed, now - rsPriorTime);
                // Samples shorter than minRtt are dropped. The rate is in bytes per second: 48000
                // bytes over 40000 µs gives 1.2e6. App-limited samples count only if they exceed
                // the current maximum.
                if (sampleInterval > 0 && (minRtt == 0 || sampleInterval >= minRtt)) {
                    double rate = (delivered - rsPriorDelivered) * 1e6 / sampleInterval;
                    if (!rsAppLimited || rate >= bwMax()) {
                        if (rate > bwRing[bwIdx]) {
                            bwRing[bwIdx] = rate;
                        }
                        if (!rsAppLimited) {
                            bwRoundFull = true;
                        }
                    }
                }
            }

            if (rsNewRound) {
                nextRoundDelivered = delivered;
                roundCount++;
                onRoundEnd(now);
            }

            detectLoss(now);
            if (dataDelivered > 0) {
                rtoBackoff = 1;
                rtoCount = 0;
                rtoSavedCwnd = 0;
                tlpCount = 0;
                armTlp(now);
                if (appClosed) {
                    // Each stream progress extends linger by 3 s, capped at the hard limit.
                    lingerUntil = Math.min(lingerHardUntil, now + 3_000_000);
                }
                // The RTO is cleared when only DGRAM bytes remain in flight and nothing is waiting
                // to be resent.
                if (pipe <= dgPipe && lostHead == null) {
                    rtoAt = 0;
                } else {
                    rtoAt = now + rto;
                }
            } else if (pipe == dgPipe && lostHead == null) {
                rtoAt = 0;
                tlpAt = 0;
            }
            if (newlySacked > 0) {
                growWindow(newlySacked);
                if (writers > 0 && worthWaking(sendRoom())) {
                    mu.notifyAll();
                }
            }
        }

        void armTlp(long now) {
            // At most 2 tail probes are sent per loss episode. They fire after max(10 ms, 2·srtt +
            // 10 ms), and only while stream bytes are in flight.
            if (srtt <= 0 || (pipe - dgPipe) <= 0 || tlpCount >= 2) {
                tlpAt = 0;
                return;
            }
            tlpAt = now + Math.max(10_000, 2 * srtt + 10_000);
        }

        void onTlp(long now) {
            tlpAt = 0;
            if (flightTail == null) {
                return;
            }
            tlpCount++;
            tlps++;
            // The probe is not judged, so a quick ACK of it is not counted as spurious.
            flightTail.judged = false;
            transmitSeg(flightTail, now, true);
        }

        void onRto(long now) {
            if (pipe == dgPipe && lostHead == null) {
                rtoAt = 0;
                return;
            }
            rtoCount++;
            rtos++;
            // The first RTO only resends one segment. From the second on, everything in flight is
            // marked lost and cwnd drops to 4800 (4 segments of 1200). cwnd is saved at the second
            // RTO so a spurious retransmission can undo the drop.
            if (rtoCount >= 2) {
                if (rtoCount == 2) {
                    if (cwnd > 4800) {
                        rtoSavedCwnd = cwnd;
                    }
                }
                while (flightHead != null) {
                    markLost(flightHead);
                }
                ssthresh = Math.max(cwnd / 2, 4800);
                cwnd = 4800;
                caAcc = 0;
                recoveryRound = roundCount;
            }
            anySack:
            for (int i = 0; i < unsentIdx; i++) {
                Seg s = segAt(i);
                if (s.sacked) {
                    continue;
                }
                if (s.lost) {
                    s.lost = false;
                    lostRemove(s);
                }
                // Only resends after the collapse are checked for spuriousness.
                s.judged = rtoCount >= 2;
                transmitSeg(s, now, true);
                break anySack;
            }
            if (rtoBackoff < 64) {
                rtoBackoff *= 2;
            }
            long iv = Math.min(rto * rtoBackoff, 4_000_000);
            rtoAt = now + iv;
        }

        /** 测试开关 testNoDgram 置位时关闭 DGRAM。 */
        boolean dgramOn() {
            return !testNoDgram;
        }

        /** 是否可发 DGRAM：已建立、应用未关闭、DGRAM 开启，且对端支持（或测试强制）。 */
        boolean canDgram() {
            return ((state == 1) && !appClosed && dgramOn()
                    && (peerDgram || testForceDgram));
        }

        /** 丢弃队头等待超过 100ms 的待发 DGRAM 并计数。 */
        void dgDropStale(long now) {
            // DGRAMs that have waited more than 100 ms are dropped before they are sent.
            while (!dgOut.empty() && (now - dgOut.at[dgOut.front()]) > 100_000) {
                dgOut.popFront();
                dgStale++;
            }
        }
    }
}
