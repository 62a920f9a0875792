package com.selvetra.bignum;

/**
 * Filled by the Asn1Util parsers; fields a parser does not set keep Java defaults: 0, null and
 * false.
 */
public class TlvElement {
    /** bytes consumed from the buffer: the header, plus the content for primitive types */
    public int headerLength;
    /** length of the content */
    public int contentLength;
    /** for storing decoded INTEGER from TLV encoding */
    public int integerValue;
    /** tag number of a context-specific tag */
    public int tagNumber;
    /** number of unused bits at the rear of a BIT STRING */
    public int unusedBits;
    /** store a raw content from encoded element */
    public byte[] value;
    /** direct access storage for boolean TLV elements */
    public boolean booleanValue;
}
