/*
 * Declares the three fixed states a selection can hold: pending, synced, error.
 */
package com.pridaro.lothub.data.photolib

enum class SelectionStatus { PENDING, SYNCED, ERROR }
