/*
 * Kinds of synced media; only photos and videos are distinguished.
 */
package com.pridaro.lothub.ui.sync

enum class SyncMediaType {
    PHOTO,
    VIDEO,
}
