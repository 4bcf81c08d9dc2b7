/*
 * Orders organizations by priority, highest first, breaking ties by trimmed name compared without
 * case; the adapter sorts with it.
 */
package com.quaralix.quaralix.comparators;

import android.util.Log;

import com.quaralix.quaralix.models.Organization;

import java.util.Comparator;

/**
 * Sorts the organizations in the adapter in descend order according to Organization priority
 */
public class OrganizationComparator implements Comparator<Organization> {
    private static final String LOG_TAG = OrganizationComparator.class.getSimpleName();

    public OrganizationComparator() {
    }

    @Override
    public int compare(Organization lhs, Organization rhs) {
        // Arguments are swapped for descending order: priorities 5 and 2 give 2 compared to 5, a
        // negative result, so priority 5 comes first.
        int result = Integer.valueOf(rhs.getPriority()).compareTo(Integer.valueOf(lhs.getPriority()));
        if (result == 0) {
            try {
                result = lhs.getName().trim().compareToIgnoreCase(rhs.getName().trim());
            } catch (Exception e) {
                Log.e(LOG_TAG, "An error ocurred comparing organizations: " + e);
            }
        }
        return result;
    }
}
