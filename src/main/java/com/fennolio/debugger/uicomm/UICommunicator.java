/*
 * The link to the user interface; commands only declare a field of this type.
 */
package com.fennolio.debugger.uicomm;

public class UICommunicator
{
}
