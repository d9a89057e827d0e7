/*
 * Parcelable base type for the XML item classes; it declares no members.
 */
package com.valteno.android.common.xml;

import android.os.Parcelable;

public abstract class WDTXmlItem implements Parcelable
{
}
