/*
 * A FilterWalker whose only addition is to take a KeyCollector as the collector it passes to its
 * superclass.
 */
package com.apptimize;

/** The walk that hands the meta-data tree to a KeyCollector, behind the filters it is given. */
class KeyWalker extends FilterWalker {
    KeyWalker(KeyCollector collector) {
        super(collector);
    }
}
