package com.pridaro.lothub.ui.keylist

/** A dealer that has at least one key-list item, with its item count. */
data class KeyListDealer(val dealerId: Long, val name: String, val count: Int)
