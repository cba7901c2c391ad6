package com.cysadex.call;

/**
 * How an outgoing call is placed; sent as the Serializable extra "outgoing_call_type".
 */
public enum OutgoingType
{
  MOBILE,
  VOIP
}
