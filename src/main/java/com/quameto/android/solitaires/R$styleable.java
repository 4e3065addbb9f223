/*
 * Holds arrays of attribute resource IDs for three styleable groups, each reached by its static
 * field name.
 */
package com.quameto.android.solitaires;

public final class R$styleable {
    public static final int[] ButtonVectorDrawableCompat = {2130968880, 2130968882, 2130968883, 2130968888};
    public static final int[] DynamicArrowView = {2130969027, 2130969028, 2130969253, 2130969254};
    public static final int[] SpinnerPreference = {2130968912, 2130968913};
}
