/*
 * Mixes a string's hash into another hash, scaled by n.
 */
package com.ai.osmos.AdRenderSDK;

public abstract class HashMixer {

    public static int mixHash(String str, int originalHash, int n) {
        // Int overflow wraps silently; a null str throws NullPointerException.
        return (str.hashCode() + originalHash) * n;
    }
}
