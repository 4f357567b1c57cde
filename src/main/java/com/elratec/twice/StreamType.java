package com.elratec.twice;

/**
 * How remote tracks are played. Only streaming is offered.
 */
public enum StreamType {
    STREAM
}
