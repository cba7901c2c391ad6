package com.cysadex.pjsip;

import java.io.Serializable;

/**
 * Media statistics of a call, filled in by the native stack (nativeGetCallStats) and sent as the
 * extra ".pjsip.CALL_STATS". The native side owns its content; nothing on the Java side reads it.
 */
public class CallMediaStats implements Serializable
{
}
