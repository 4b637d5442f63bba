/*
 * Invoking it returns input minus its first three characters; input shorter than three characters
 * throws.
 */
package com.pelmelix.m2sdk

class PrefixStripper(private val input: String) : () -> String {
    override operator fun invoke(): String {
        return input.substring(3, input.length)
    }
}
