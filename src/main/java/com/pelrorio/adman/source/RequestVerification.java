/*
 * Keeps two clocks: the time and count of recent request failures, used to hold back new requests,
 * and the time the last VAST arrived, used to judge whether it is still fresh. updateValues
 * applies a load result: a failure raises the count and clears the receive time, while a success
 * clears failures, stamps the receive time and sets the expiry from the ads. isAllowed and
 * hasValidVAST compare the current time with these stamps in milliseconds, against limits held in
 * seconds.
 */
package com.pelrorio.adman.source;

import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTInline;

import java.util.Date;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class RequestVerification {

    /**
     * Defaults in seconds, except the failure count.
     */
    public final static long DEFAULT_TIME_EXPIRATION_VAST_SEC = 300L;
    public final static int DEFAULT_MAX_FAIL = 2;
    public final static long DEFAULT_TIMEOUT_REQUEST_FAIL_SEC = 60L;


    /**
     * Set on success and cleared on failure.
     */
    private Date timeReceiveVAST;
    /**
     * Time of the latest failure; null after reset.
     */
    private Date timeRequestFail;

    private int countMaxFail = DEFAULT_MAX_FAIL;
    private long timeoutRequestFailSec = DEFAULT_TIMEOUT_REQUEST_FAIL_SEC;
    private long timeExpirationVastSec = DEFAULT_TIME_EXPIRATION_VAST_SEC;

    /**
     * Failures inside the current window; it drops back to 1 when failures are more than the
     * timeout apart.
     */
    private int countFail = 0;

	static void updateValues(RequestVerification requestVerification, boolean isFail, List<VASTAd> ads) {
		if (isFail) {
			requestVerification.incFail(new Date());
			requestVerification.setTimeReceiveVAST(null);
		} else {
			requestVerification.reset();
			requestVerification.setTimeReceiveVAST(new Date());
			requestVerification.setTimeExpirationVAST(ads);
		}
	}

	/**
	 * Refuses only when the count has reached the limit and the latest failure is no older than
	 * the timeout. With defaults, two failures 30 s apart block requests until 60 s after the
	 * second one.
	 */
	public boolean isAllowed() {
        boolean allow = true;
        if (countFail >= countMaxFail && timeRequestFail != null) {
            long interval = getIntervalRequestFail(new Date());
            // A timeout of zero or less turns the block off.
            if (timeoutRequestFailSec > 0 && interval <= timeoutRequestFailSec * 1000L) {
                allow = false;
            }
        }
        return allow;
    }

    /**
     * No receive time counts as valid. With the 300 s default, a VAST is valid up to 299,999 ms
     * after it arrives and not at 300,000 ms.
     */
    public boolean hasValidVAST() {
        long interval = getIntervalReceiveVAST(new Date());
        return timeReceiveVAST == null || interval < timeExpirationVastSec * 1000L;
    }

    public void incFail(final Date time) {
        countFail++;
        // With no earlier failure the interval is 0, so the first failure gives a count of 1. With
        // a 60 s timeout, failures at 0 s and 100 s each give a count of 1.
        if (getIntervalRequestFail(time) > timeoutRequestFailSec * 1000) {
            countFail = 1;
        }
        timeRequestFail = time;
    }

    public void reset() {
        timeRequestFail = null;
        countFail = 0;
    }

    public void setTimeReceiveVAST(Date timeReceiveVAST) {
        this.timeReceiveVAST = timeReceiveVAST;
    }

    public void setTimeoutRequestFail(final long seconds) {
        timeoutRequestFailSec = seconds;
    }

    public void setCountMaxFail(final int count) {
        countMaxFail = count;
    }

    public void setTimeExpirationVAST(final long seconds) {
        timeExpirationVastSec = seconds;
    }

    /**
     * Uses the smallest positive "Expires" value, in seconds, among inline ads. A missing,
     * empty or non-numeric value counts as 0 and is ignored. For example, ads with 120 and 600
     * give 120; no usable value gives the 300 s default. This replaces any value set through
     * setParameters.
     */
    public void setTimeExpirationVAST(final List<VASTAd> ads) {
        // Sentinel value: stays unchanged when no ad carries a positive "Expires" extension
        long expires = 1000000L;
        for (VASTAd ad : ads) {
            // Only inline ads can carry the extension; other ads are skipped.
            VASTInline inline = ad instanceof VASTInline ? (VASTInline) ad : null;
            if (inline == null) continue;

            String extExpires = "Expires";
            String v = "0";
            if (inline.extensions != null && inline.extensions.containsKey(extExpires)
                    && inline.extensions.get(extExpires).value != null) {
                v = inline.extensions.get(extExpires).value;
            }
            long exp;
            try {
                // Trimming lets a value padded with spaces still parse.
                exp = Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                exp = 0L;
            }
            if (exp > 0L && exp < expires) {
                expires = exp;
            }
        }
        setTimeExpirationVAST(expires == 1000000L ? DEFAULT_TIME_EXPIRATION_VAST_SEC : expires);
    }

    @Override
    public String toString() {
        // Shows each count or elapsed time in milliseconds next to its limit, for debug logs.
        return String.format("%s; %s; %s",
                "fail: " + countFail + " - " + countMaxFail,
                "intervalFail: " + getIntervalRequestFail(new Date()) + " - " + timeoutRequestFailSec * 1000L,
                "receiveVAST: " + getIntervalReceiveVAST(new Date()) + " - " + timeExpirationVastSec * 1000L);
    }

    private long getIntervalRequestFail(final Date time) {
        return timeRequestFail == null ? 0L : time.getTime() - timeRequestFail.getTime();
    }

    private long getIntervalReceiveVAST(final Date time) {
        return timeReceiveVAST == null ? 0L : time.getTime() - timeReceiveVAST.getTime();
    }
}
