/*
 * Orders inquiries by priority, highest first, breaking ties by trimmed name compared without
 * case.
 */
package com.quaralix.quaralix.comparators;

import android.util.Log;

import com.quaralix.quaralix.models.Inquiry;

import java.util.Comparator;

/**
 * Sorts the inquiries in the adapter in descend order according to Inquiry priority
 */
public class InquiryComparator implements Comparator<Inquiry> {
    private static final String LOG_TAG = InquiryComparator.class.getSimpleName();

    public InquiryComparator() {
    }

    @Override
    public int compare(Inquiry lhs, Inquiry rhs) {
        // Arguments are swapped for descending order: priorities 5 and 2 give 2 compared to 5, a
        // negative result, so priority 5 sorts first.
        int result = Integer.valueOf(rhs.getPriority()).compareTo(Integer.valueOf(lhs.getPriority()));
        if (result == 0) {
            try {
                result = lhs.getName().trim().compareToIgnoreCase(rhs.getName().trim());
            } catch (Exception e) {
                Log.e(LOG_TAG, "An error ocurred comparing inquiries: " + e);
            }
        }
        return result;
    }
}
