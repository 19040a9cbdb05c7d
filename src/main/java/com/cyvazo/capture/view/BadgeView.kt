/*
 * Declares an empty BadgeView class with no members or behavior.
 */
package com.cyvazo.capture.view

class BadgeView
