package com.cysadex.contacts;

import android.content.Context;

/**
 * Details of a contact, filled in by a contact lookup which then calls updateContactDetails.
 */
public abstract class AbstractContactDetails
{
    /**
     * The contact's name, or null if the lookup found none.
     */
    public String name;

    public abstract void updateContactDetails(Context context);
}
