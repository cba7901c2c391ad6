package com.cysadex.vm.exceptions;

/**
 * The account's data could not be read, e.g. there is no current mailbox.
 */
public class AccountException extends Exception
{
}
