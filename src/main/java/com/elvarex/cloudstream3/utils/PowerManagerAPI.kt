/*
 * Defines file-private tag and package-name constants.
 */
package com.elvarex.cloudstream3.utils

private const val TAG = "PowerManagerAPI"
private const val PACKAGE_NAME = "app.tv.telinha"
