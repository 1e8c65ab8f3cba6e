/*
 * Orders AppInfo entries by comparing their name values in natural order.
 */
package com.alrevel.device_rental

import kotlin.comparisons.compareValues

class InstalledAppNameComparator : Comparator<AppInfo> {
    override fun compare(a: AppInfo, b: AppInfo): Int = compareValues(a.name, b.name)
}
