/*
 * Wraps a list of category name strings in one data holder.
 */
package com.alrevel.device_rental

data class CategoryList(val categories: List<String>)
