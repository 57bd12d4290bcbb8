package com.solmevia.crypto.test;

/**
 * Constants of the crypto tests. The test classes that implement it read none of its names
 * yet; a name declared here must not be declared in another interface that one of them also
 * implements.
 */
public interface Constants
{
}
