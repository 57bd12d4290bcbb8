package com.solmevia.envelopes.io;

/**
 * Marks a class that works with the Envelopes options (the test harness implements it). It
 * declares nothing.
 */
public interface Options
{
}
