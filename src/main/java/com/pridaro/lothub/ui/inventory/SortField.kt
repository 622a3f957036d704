/*
 * Vehicle attributes that an inventory list can be sorted by.
 */
package com.pridaro.lothub.ui.inventory

enum class SortField { Stock, Year, Mileage, Price, PhotoCount, RecentlyPhotographed, DaysInStock }
