/*
 * Matches a winning variant id against alterations: equals accepts a VariantInfo with the same
 * variant id, or another WinnerReference with the same id.
 */
package com.apptimize;

/** A variant picked as an experiment's winner; equal to any VariantInfo from that variant. */
public class WinnerReference {
    private final long variantId;

    WinnerReference(long variantId) {
        this.variantId = variantId;
    }

    public long getVariantId() {
        return variantId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VariantInfo) {
            Long id = ((VariantInfo) obj).getVariantId();
            // An alteration without a variant id never matches.
            return id != null && id.longValue() == variantId;
        }
        return obj instanceof WinnerReference && ((WinnerReference) obj).variantId == variantId;
    }

    @Override
    public int hashCode() {
        // Same mix as Long.hashCode: id 4294967297 gives 4294967296 after the xor, which casts to
        // 0.
        return (int) (variantId ^ (variantId >>> 32));
    }
}
