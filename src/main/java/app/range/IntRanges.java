/*
 * Makes RangesKt's static range helpers reachable through a public, final class name.
 */
package app.range;

public final class IntRanges extends RangesKt {}
