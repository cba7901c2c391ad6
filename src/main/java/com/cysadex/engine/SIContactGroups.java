package com.cysadex.engine;

/**
 * The subscriber's contact groups as the call manager data refers to them; passed through to
 * SimpleICM.
 */
public class SIContactGroups
{
}
