/*
 * Tells whether an addon being requested or just created is a single item or a package.
 */
package com.pridaro.lothub.ui.printqueue

enum class NewAddonKind { Item, Package }
