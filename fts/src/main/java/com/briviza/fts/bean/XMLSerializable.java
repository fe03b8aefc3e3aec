/*
 * Marker interface with no methods, implemented by the command response beans.
 */
package com.briviza.fts.bean;

public interface XMLSerializable
{
}
