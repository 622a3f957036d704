/*
 * Holds one store's dealer id, name, optional type and optional needsPhotos count.
 */
package com.pridaro.lothub.ui.stores

data class StoreUi(val dealerId: Long, val name: String, val type: String?, val needsPhotos: Int? = null)
