package me.ele.lancet.base;

/**
 * Stand-in for Lancet's Scope (a build-time weaving tool, not served): a marker only.
 */
public enum Scope {
    SELF, DIRECT, ALL, LEAF
}
